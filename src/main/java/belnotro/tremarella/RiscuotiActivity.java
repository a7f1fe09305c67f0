/*
 * Redeems a top-up: the user picks a carrier from a spinner and types an email, and InviaRicarica
 * posts user_id, tipo_ricarica and email to "invia_ricarica". onCreate fills the spinner through
 * the TipoRicariche adapter from a fixed three-entry array and hooks the confirm button to
 * InviaRicarica. On an accepted reply the task's activities are closed and MainActivity starts
 * fresh. Otherwise the user stays here and sees either the server's "msg" or a generic retry
 * toast.
 */
package belnotro.tremarella;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.TipoRicariche;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.TipoRicarica;

public class RiscuotiActivity extends AppCompatActivity {

    Button conferma;
    EditText email;
    Spinner tipo_ricarica;
    TipoRicariche t;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_riscuoti);
        getSupportActionBar().hide();

        settings = getSharedPreferences("account_data", MODE_PRIVATE);

        TextView titolo = (TextView) findViewById(R.id.titolo);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        titolo.setTypeface(badaboom);

        tipo_ricarica = (Spinner) findViewById(R.id.tipo_ricarica);

        email = (EditText) findViewById(R.id.email);
        conferma = (Button) findViewById(R.id.conferma);

        email.setTypeface(cronos);
        conferma.setTypeface(badaboom);

        // A fixed list of three carrier names. The array order is the spinner order, and the
        // spinner starts on the first entry.
        TipoRicarica ricariche[] = new TipoRicarica[3];

        ricariche[0] = new TipoRicarica();
        ricariche[0].setName("Tim");
        ricariche[1] = new TipoRicarica();
        ricariche[1].setName("Vodafone");
        ricariche[2] = new TipoRicarica();
        ricariche[2].setName("Wind");

        t = new TipoRicariche(RiscuotiActivity.this, R.layout.ricarica_tipo, ricariche);

        tipo_ricarica.setAdapter(t);

        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InviaRicarica();

            }
        });

    }

    /**
     * Reads the spinner and the email at tap time. The email has no local check, so an empty field
     * is sent as "".
     */
    public void InviaRicarica() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        // The cast relies on TipoRicariche holding TipoRicarica items, which onCreate ensures by
        // building it from the array above.
        TipoRicarica tr = (TipoRicarica) tipo_ricarica.getSelectedItem();
        // This local String shadows the Spinner field of the same name for the rest of the method.
        String tipo_ricarica = tr.getName();
        String email_string = email.getText().toString();

        // The stored user_id, or "" when none has been saved.
        params.put("user_id", settings.getString("user_id", ""));
        params.put("tipo_ricarica", tipo_ricarica);
        params.put("email", email_string);

        client.post(Params.SERVER_URL + "invia_ricarica", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                String decodedDataUsingUTF8 = null;
                try {
                    decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // This endpoint's reply uses the key "msg". Both "esito" and "msg" must be
                        // present even on success; otherwise the catch shows the generic failure
                        // toast.
                        String msg = jsonReturn.getString("msg");
                        if (esito) {

                            // finishAffinity closes this activity and the ones below it in the
                            // same task, so the newly started MainActivity becomes the only screen
                            // and Back leaves the app.
                            finishAffinity();
                            Intent sf = new Intent(RiscuotiActivity.this, MainActivity.class);
                            RiscuotiActivity.this.startActivity(sf);
                            // The email is read again from the field rather than from
                            // email_string. It is the same text unless the user edited it while
                            // the request was in flight.
                            Toast.makeText(RiscuotiActivity.this, "Ricarica inviata a " + email.getText().toString(), Toast.LENGTH_SHORT).show();

                        }else{

                            Toast.makeText(RiscuotiActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(RiscuotiActivity.this, "Ricarica non inviata...riprova pi\u00f9 tardi", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();

                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(RiscuotiActivity.this, "Ricarica non inviata...riprova pi\u00f9 tardi", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }


            }

            // A network or HTTP error says the top-up was not sent, and the user stays on this
            // screen.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(RiscuotiActivity.this, "Ricarica non inviata...riprova pi\u00f9 tardi", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
