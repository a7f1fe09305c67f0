/*
 * Shows the rules screen: it loads the layout, hides the action bar and applies the badaboom font,
 * loaded from the app's assets, to the title and the rules text; it contains no other logic.
 */
package belnotro.tremarella;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class RegolamentoActivity extends AppCompatActivity{

    Typeface badaboom;
    TextView regolamento_text, title_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regolamento);
        getSupportActionBar().hide();

        badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        regolamento_text = (TextView) findViewById(R.id.regolamento_text);
        title_text = (TextView) findViewById(R.id.title_text);

        regolamento_text.setTypeface(badaboom);
        title_text.setTypeface(badaboom);

    }
}
