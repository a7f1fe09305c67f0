/*
 * Shows whether the stored user has reached 30 bonus points, and opens one of two follow-up
 * screens. onCreate hides and disables the play button, applies the font, wires both buttons, then
 * calls CheckBonus. CheckBonus posts the user id and, from the reply's bonus value, sets the
 * title, the message and whether play is enabled. A failed request, a false esito or an unreadable
 * reply shows a toast and closes the screen.
 */
package belnotro.tremarella;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.lib.Params;

public class CheckBonusActivity extends AppCompatActivity {
    SharedPreferences settings;
    Button playButton, rechargeButton;
    TextView titleText, messageText;
    String user_id, bonus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_bonus);
        this.getSupportActionBar().hide();
        titleText = (TextView) findViewById(R.id.textView);
        messageText = (TextView) findViewById(R.id.textView2);
        playButton = (Button) findViewById(R.id.button3);
        rechargeButton = (Button) findViewById(R.id.button5);
        // Hidden and disabled until the server answers, so play can't be pressed before the bonus
        // is known; the recharge button works at once.
        playButton.setVisibility(View.GONE);
        playButton.setEnabled(false);
        // Loaded from the assets folder; if the file is missing, createFromAsset throws and
        // onCreate fails.
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        titleText.setTypeface(badaboom);
        messageText.setTypeface(badaboom);
        playButton.setTypeface(badaboom);
        rechargeButton.setTypeface(badaboom);

        settings = getSharedPreferences("account_data",MODE_PRIVATE);
        // Empty string when no id is stored; it is still sent as guid.
        user_id = settings.getString("user_id","");

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This button is usable only after CheckBonus enabled it for a bonus of 30 or
                // more.
                Intent i = new Intent(v.getContext(), FullscreenActivity6.class);
                startActivity(i);
            }
        });

        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), RicaricheVinteActivity.class);
                startActivity(i);
            }
        });

        CheckBonus();

    }

    public void CheckBonus(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid",user_id);

        // The reply must carry esito and bonus. bonus is used twice: as text inside the message
        // and as a number for the threshold.
        client.post(Params.SERVER_URL + "user_exist", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            Toast.makeText(CheckBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            CheckBonusActivity.this.finish();
                        } else {

                            // Shown before bonus is parsed; if parsing then fails, the catch
                            // closes the screen anyway.
                            playButton.setVisibility(View.VISIBLE);
                            // bonus arrives as a string and is read as a number; for example "30"
                            // enables play and "29" leaves it disabled, and one that is no number
                            // goes to the JSONException catch below.
                            bonus = jsonReturn.getString("bonus");
                            // Exactly 30 counts as reached; the title, the message wording and the
                            // button state all follow this one branch.
                            if(jsonReturn.getInt("bonus") >= 30){
                                titleText.setText("Complimenti!!!");
                                messageText.setText("Hai piu' di 30 punti bonus("+bonus+")\n\npartecipa subito al gioco che puo' farti vincere una ricarica da 5 EURO.");
                                playButton.setEnabled(true);
                            } else {
                                titleText.setText("Spiacente!!!");
                                messageText.setText("Non hai ancora raggiunto i 30 punti di bonus ("+bonus+")\n\nRaccogline piu' che puoi e partecipa al gioco che puo' farti vincere una ricarica da 5 EURO.");
                                playButton.setEnabled(false);
                            }
                        }
                    } catch (JSONException e) {
                        Toast.makeText(CheckBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        CheckBonusActivity.this.finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(CheckBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    CheckBonusActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // A network failure closes the screen before the play button was ever shown.
                Toast.makeText(CheckBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                CheckBonusActivity.this.finish();
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
}
