/*
 * Stand-in for the video ad network, which is not rebuilt: no video is played, the button reports
 * it as watched through VideoInterface, and BonusActivity then credits the "video" bonus.
 */
package belnotro.tremarella;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import belnotro.tremarella.interfacce.VideoInterface;

public class AdsActivity extends AppCompatActivity implements VideoInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ads);
        getSupportActionBar().hide();
        findViewById(R.id.video_guardato).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDataPass(true);
            }
        });
    }

    // true: result 1 with tipo "video"; false or null: RESULT_CANCELED, no bonus.
    @Override
    public void onDataPass(Boolean dato) {
        if (dato != null && dato) {
            Intent data = new Intent();
            data.putExtra("tipo", "video");
            setResult(1, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
