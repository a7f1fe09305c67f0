package belnotro.tremarella;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;
import standin.StandIn;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: a stand-in server for each test, and helpers to run the app against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StandIn server;
    /** The screens that poll the server or run a timer, closed after each test. */
    protected final List<ActivityController<?>> aperte = new ArrayList<ActivityController<?>>();

    @Before
    public void startServer() throws Exception {
        server = StandIn.start();
        Params.SERVER_URL = server.url();
        // The host's audio: MediaPlayer.create gives a player only for media it knows.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void stopServer() {
        chiudiSchermate();
        server.stop();
    }

    /** Closes the screens in aperte, as leaving them would. */
    protected void chiudiSchermate() {
        for (ActivityController<?> c : aperte) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        aperte.clear();
    }

    /** A copy of the requests the stand-in has received, taken while none is being recorded. */
    protected List<Map.Entry<String, Map<String, String>>> ricevute() {
        synchronized (server) {
            return new ArrayList<Map.Entry<String, Map<String, String>>>(server.received);
        }
    }

    /** Waits for a request to an endpoint and gives the parameters of the last one. */
    protected Map<String, String> richiesta(final String endpoint) throws Exception {
        final Map<String, String>[] ultima = new Map[1];
        waitFor(() -> {
            for (Map.Entry<String, Map<String, String>> e : ricevute()) {
                if (e.getKey().equals(endpoint)) {
                    ultima[0] = e.getValue();
                }
            }
            return ultima[0] != null;
        });
        return ultima[0];
    }

    /** Runs the main looper until the condition holds, failing after about ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", condition.call());
    }

    /** Registers a user in the stand-in, as the app's registration would, and returns its id. */
    protected String registra(String nickname, String password) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("username", nickname);
        p.put("email", nickname + "@example.com");
        p.put("password", password);
        p.put("telefono", "");
        return server.call("register", p).getString("user_id");
    }

    /** Calls a stand-in endpoint directly with these keys and values, as another user's app would. */
    protected JSONObject chiama(String endpoint, String... chiaviValori) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < chiaviValori.length; i += 2) {
            p.put(chiaviValori[i], chiaviValori[i + 1]);
        }
        return server.call(endpoint, p);
    }

    /** Writes account_data as a login does. */
    protected static void accedi(String userId, String nickname) {
        RuntimeEnvironment.getApplication().getSharedPreferences("account_data", 0).edit()
                .putString("user_id", userId).putString("nickname", nickname).commit();
    }

    /** Checks that the timer thread, thr, of a screen already destroyed has ended. */
    protected static void timerFinito(Activity gioco) throws InterruptedException {
        Thread timer = ReflectionHelpers.getField(gioco, "thr");
        timer.join(2000);
        assertFalse(timer.isAlive());
    }

    /** Waits until the activity starts another one, and returns that intent. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Taps the answer row with this text. */
    protected static void tocca(ListView lista, String risposta) {
        Adapter a = lista.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((Risposta) a.getItem(i)).getTesto().equals(risposta)) {
                a.getView(i, null, lista).performClick();
                return;
            }
        }
        throw new AssertionError("no answer " + risposta);
    }

    /** Taps the letter key with this text. */
    protected static void tasto(GridView tasti, String t) {
        Adapter a = tasti.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (a.getItem(i).equals(t)) {
                a.getView(i, null, tasti).findViewById(R.id.letterabtn).performClick();
                return;
            }
        }
        throw new AssertionError("no key " + t);
    }
}
