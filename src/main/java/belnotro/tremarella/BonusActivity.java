/*
 * Offers two ways to earn a bonus, watching a video or answering a survey, and disables each one
 * the server says is already used. On creation the activity asks the server for both states and
 * reveals the layout once the reply is parsed. Each button opens its own activity for a result. A
 * returned result code of 1 carrying a "tipo" extra triggers UpdateBonus with that type, disables
 * the matching button, and shows a thank-you dialog. The user id for both requests comes from the
 * shared "account_data" preferences.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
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

public class BonusActivity extends AppCompatActivity {

    Button videoButton;
    Button sondaggioButton;
    SharedPreferences settings;
    /**
     * Root view of the screen; it is made visible only after the check request returns a parsed
     * reply.
     */
    RelativeLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bonus);
        rootLayout = (RelativeLayout) findViewById(R.id.activity_bonus);
        getSupportActionBar().hide();

        settings = getSharedPreferences("account_data",MODE_PRIVATE);

        //Controllo se il video e il sondaggio sono stati fatti disattivare i bottoni
        CheckVideoAndSondaggio();

        //Effettuo le varie impostazioni sui componenti grafici

        Typeface myFont = Typeface.createFromAsset(this.getAssets(),  "badaboom.ttf");

        // These views are looked up after CheckVideoAndSondaggio has been called, which works
        // because its callbacks run later, once onCreate has assigned the buttons.
        final TextView titleText = (TextView) findViewById(R.id.textView);
        final TextView subtitleText = (TextView) findViewById(R.id.textView5);

        videoButton = (Button) findViewById(R.id.button2);
        sondaggioButton = (Button) findViewById(R.id.button3);

        // The explanatory texts are set in code here rather than taken from the layout.
        titleText.setText("Ogni video pubblicitario che avrai la pazienza di vedere ti fara' acquisire un bonus che sommato ai 10 di dotazione ti porteranno al traguardo dei 30.");
        subtitleText.setText("30 bonus ti consentono di partecipare al gioco 6 che ti puo' far vincere una ricarica telefonica da 5 EURO\nIn caso di vittoria, riceverai un SMS o una E-Mail con il codice numerico della ricarica.");

        titleText.setTypeface(myFont);
        subtitleText.setTypeface(myFont);
        videoButton.setTypeface(myFont);
        sondaggioButton.setTypeface(myFont);

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons use request code 1; onActivityResult tells them apart by the tipo
                // extra, not by the request code.
                Intent intent = new Intent(v.getContext(), AdsActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        sondaggioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), SondaggioActivity.class);
                startActivityForResult(intent, 1);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 1 counts as a completed task; any other code, including RESULT_OK (-1)
        // or a cancel, leaves the screen unchanged. The returned Intent must carry a tipo extra.
        if(resultCode == 1) {
            // The server update is sent first and runs in the background while the dialog below is
            // shown.
            UpdateBonus(data.getStringExtra("tipo"));

            //Controllo quale bottone disattivare
            if(data.getStringExtra("tipo").equals("video"))
                videoButton.setEnabled(false);

            if(data.getStringExtra("tipo").equals("sondaggio"))
                sondaggioButton.setEnabled(false);

            // A custom layout is inflated into the dialog; its score view and retry button are
            // hidden because this dialog only confirms the bonus.
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.myDialog);
            View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_layout_finish, null);
            dialogBuilder.setView(dialogView);

            TextView message = (TextView) dialogView.findViewById(R.id.message);
            TextView tscore = (TextView) dialogView.findViewById(R.id.score);
            Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
            Button esci = (Button) dialogView.findViewById(R.id.exit);

            Typeface myFont = Typeface.createFromAsset(this.getAssets(),  "badaboom.ttf");
            message.setTypeface(myFont);
            tscore.setTypeface(myFont);
            ripeti.setTypeface(myFont);
            esci.setTypeface(myFont);

            tscore.setVisibility(View.GONE);
            ripeti.setVisibility(View.GONE);

            message.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);

            // The message depends on the tipo value; a value other than "video" or "sondaggio"
            // keeps the layout's default text.
            if(data.getStringExtra("tipo").equals("video"))
                message.setText("Grazie per aver visto il video promozionale!!!\nHai acquisito un bonus!!!\n\nTorna domani per un nuovo video.");

            if(data.getStringExtra("tipo").equals("sondaggio"))
                message.setText("Grazie per aver risposto al nostro sondaggio!!!\nHai acquisito un bonus!!!\n\nTorna domani per un nuovo sondaggio.");

            final AlertDialog alertDialog = dialogBuilder.create();
            // The dialog cannot be cancelled with Back or an outside tap, so the esci button is
            // the only way to close it.
            alertDialog.setCancelable(false);

            // The transparent window background lets the custom layout's own shape show without
            // the default dialog frame.
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            alertDialog.show();

            // The listener is attached after show, which still works because the button is part of
            // the inflated view held by the dialog.
            esci.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        }
    }

    //Controllo se il video e il sondaggio sono stati fatti disattivare i bottoni
    public void CheckVideoAndSondaggio(){

        // user_id falls back to "" when the preferences hold none.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));

        client.post(Params.SERVER_URL + "check_video_sondaggio", params, new AsyncHttpResponseHandler() {

            ProgressDialog progress;

            @Override
            public void onStart() {
                // Non-cancelable progress dialog, held by this handler so onSuccess and onFailure
                // can dismiss it.
                progress = new ProgressDialog(BonusActivity.this);
                progress.setTitle("Caricamento in corso...");
                progress.setCancelable(false);
                progress.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                progress.dismiss();
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // All three flags must be present; a missing one throws JSONException,
                        // which closes the screen.
                        Boolean esitoVideo = jsonReturn.getBoolean("esitoVideo");
                        Boolean esitoSondaggio = jsonReturn.getBoolean("esitoSondaggio");

                        // A false esito shows a toast and calls finish, but the method goes on and
                        // still applies the two flags below.
                        if(!esito) {
                            Toast.makeText(BonusActivity.this, "Errore di comunicazione", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                        // A false esitoVideo disables the video button; a true one leaves it
                        // enabled.
                        if(!esitoVideo)
                            videoButton.setEnabled(false);

                        if(!esitoSondaggio)
                            sondaggioButton.setEnabled(false);

                        // Reached only after a successful parse, so the content appears once the
                        // button states are known.
                        rootLayout.setVisibility(View.VISIBLE);

                    } catch (JSONException e) {
                        // Parse errors close the screen without a message.
                        e.printStackTrace();
                        finish();
                    }

                } catch (UnsupportedEncodingException e) {
                    // A decoding error only prints the stack trace and leaves the layout in its
                    // initial state.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed check closes the screen without showing it.
                progress.dismiss();
               finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    //Aggiorno il bonus
    public void UpdateBonus(String tipo){

        // Sends the current user id and the completed task type, either "video" or "sondaggio", to
        // the server.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        params.put("tipo", tipo);

        // No progress dialog is shown here because the thank-you dialog is already on screen.
        client.post(Params.SERVER_URL + "bonus_update", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        // A false esito only shows a toast; the button stays disabled and the
                        // dialog stays open.
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if(!esito)
                            Toast.makeText(BonusActivity.this, "Errore di comunicazione", Toast.LENGTH_SHORT).show();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // A transport failure closes the bonus screen, which also removes the thank-you
                // dialog.
                finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }
}
