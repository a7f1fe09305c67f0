/*
 * The start: runs the app as its host does here. Robolectric launches the manifest's launcher
 * activity against the stand-in server from stubs/, follows the screens it opens, prints the texts
 * on the screen it reaches and saves a PNG of it as target/start.png.
 * Run: mvn -q test -Dtest=Start
 */
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import belnotro.tremarella.lib.Params;
import standin.StandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode makes drawing the decor view onto a Canvas render actual pixels for the
 * saved PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        StandIn server = StandIn.start();
        // The app's server address must be set before the first activity is built, since setup
        // runs onCreate, onStart and onResume at once.
        Params.SERVER_URL = server.url();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // Each screen that starts another is replaced by a newly built instance of the started
        // class, until a screen starts nothing; that last screen is the one printed and saved.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        View root = activity.getWindow().getDecorView();
        print(root);
        // createBitmap throws for a width or height of 0, so a view that was never laid out still
        // gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints every shown TextView with text, Buttons and
     * EditTexts included since they extend TextView.
     */
    private static void print(View v) {
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
