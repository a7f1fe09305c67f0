/*
 * Registers a new account: it collects a nickname, an email, a password and a phone number, checks
 * them on the device, and posts them to the server's "register" endpoint. onCreate sets fonts and
 * hint colours, adds focus listeners that recolour each field, and wires the button handler that
 * validates the input and sends the request. Nothing is sent unless every check passes. The
 * response handler shows a non-cancelable wait dialog in onStart, which onSuccess and onFailure
 * both dismiss. On an accepted reply it stores the returned account data in the "account_data"
 * preferences and moves on to MainActivity.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class RegistrazioneActivity extends AppCompatActivity {

    EditText nickname, email, password, telefono;
    Button registrati;
    SharedPreferences settings;
    TextView t1, t2;
    String emailPattern = "[a-zA-Z0-9._-]+@([a-zA-Z0-9-]+\\.)+[a-zA-Z]+";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registrazione);
        // Requires the activity theme to supply a support action bar, because getSupportActionBar
        // returns null when there is none.
        getSupportActionBar().hide();

        // impostiamo le shared preferences
        settings = getSharedPreferences("account_data", MODE_PRIVATE);

        t1 = (TextView) findViewById(R.id.t1);
        t2 = (TextView) findViewById(R.id.t2);

        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        t2.setTypeface(cronos);

        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        t1.setTypeface(badaboom);

        nickname = (EditText) findViewById(R.id.nickname);
        email = (EditText) findViewById(R.id.email);
        password = (EditText) findViewById(R.id.password);
        telefono = (EditText) findViewById(R.id.telefono);

        nickname.setTypeface(badaboom);
        email.setTypeface(badaboom);
        password.setTypeface(badaboom);
        telefono.setTypeface(badaboom);

        nickname.setHintTextColor(Color.WHITE);
        email.setHintTextColor(Color.WHITE);
        password.setHintTextColor(Color.WHITE);
        telefono.setHintTextColor(Color.WHITE);


        // quando il text box ha il focus cambia il colore del testo e dell'hint


        nickname.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    nickname.setTextColor(getResources().getColor(R.color.errata));
                    nickname.setHintTextColor(getResources().getColor(R.color.errata));
                }else{
                    nickname.setTextColor(Color.WHITE);
                    nickname.setHintTextColor(Color.WHITE);
                }
            }
        });

        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    email.setTextColor(getResources().getColor(R.color.errata));
                    email.setHintTextColor(getResources().getColor(R.color.errata));
                }else{
                    email.setTextColor(Color.WHITE);
                    email.setHintTextColor(Color.WHITE);
                }
            }
        });


        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    password.setTextColor(getResources().getColor(R.color.errata));
                    password.setHintTextColor(getResources().getColor(R.color.errata));
                }else{
                    password.setTextColor(Color.WHITE);
                    password.setHintTextColor(Color.WHITE);
                }
            }
        });

        telefono.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    telefono.setTextColor(getResources().getColor(R.color.errata));
                    telefono.setHintTextColor(getResources().getColor(R.color.errata));
                }else{
                    telefono.setTextColor(Color.WHITE);
                    telefono.setHintTextColor(Color.WHITE);
                }
            }
        });

        registrati = (Button) findViewById(R.id.registra_button);
        registrati.setTypeface(badaboom);

        registrati.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Starts true, and any failed check clears it. Every check still runs, so several
                // toasts can appear for a single tap.
                Boolean prosegui = true;

                // trim drops leading and trailing whitespace, then every inner space is removed.
                // For example " ab c " becomes "abc" (length 3) and fails the nickname check,
                // while "ab cd" becomes "abcd" and passes. These stripped values, not the typed
                // ones, are what get sent.
                String nickname_text = nickname.getText().toString().trim().replace(" ", "");
                String email_text = email.getText().toString().trim().replace(" ", "");
                String password_text = password.getText().toString().trim().replace(" ", "");
                String telefono_text = telefono.getText().toString().trim().replace(" ", "");

                if (nickname_text.length() < 4) {
                    prosegui = false;
                    Toast.makeText(RegistrazioneActivity.this, "Il nickname deve essere almeno di 4 caratteri! Non sono ammessi spazi...", Toast.LENGTH_SHORT).show();
                }

                if (!email_text.matches(emailPattern)) {
                    prosegui = false;
                    Toast.makeText(RegistrazioneActivity.this, "Inserisci una e-mail valida!", Toast.LENGTH_SHORT).show();
                }

                // The length is measured after spaces are removed, so "abc def" counts as "abcdef"
                // and passes. The phone number has no check and is sent even when empty.
                if (password_text.length() < 6) {
                    prosegui = false;
                    Toast.makeText(RegistrazioneActivity.this, "La password deve essere almeno di 6 caratteri! Non sono ammessi spazi...", Toast.LENGTH_SHORT).show();
                }

                if(prosegui) {


                    AsyncHttpClient client = new AsyncHttpClient();
                    RequestParams params = new RequestParams();

                    String uniqueId = Build.SERIAL;

                    params.put("username", nickname_text);
                    params.put("email", email_text);
                    params.put("password", password_text);
                    params.put("telefono", telefono_text );
                    // Build.SERIAL is the platform's device serial string, sent alongside the form
                    // fields.
                    params.put("uniqueId", uniqueId);

                    // The post is asynchronous: the callbacks below run after onClick has
                    // returned.
                    client.post(Params.SERVER_URL + "register", params, new AsyncHttpResponseHandler() {

                        // One dialog per request. It is created in onStart and dismissed in both
                        // onSuccess and onFailure.
                        ProgressDialog pdia;

                        @Override
                        public void onStart() {
                            pdia = new ProgressDialog(RegistrazioneActivity.this);
                            pdia.setMessage("Verifica in corso...");
                            // Non-cancelable, so the user cannot dismiss it and tap the button
                            // again while the request is pending.
                            pdia.setCancelable(false);
                            pdia.show();
                        }

                        @Override
                        public void onRetry(int retryNo) {
                        }

                        @Override
                        public void onSuccess(int i, Header[] headers, byte[] bytes) {

                            // Dismissed before parsing, so the dialog also goes away when decoding
                            // or JSON parsing fails below.
                            pdia.dismiss();

                            String decodedDataUsingUTF8 = null;
                            try {
                                decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                                try {
                                    JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                                    // The reply must be a JSON object with boolean "esito" and
                                    // string "message". A missing key throws JSONException, which
                                    // is only printed: no toast appears and the form stays open.
                                    Boolean esito = jsonReturn.getBoolean("esito");
                                    String msg = jsonReturn.getString("message");

                                    // On a refusal the server's message is shown and the user
                                    // stays on the form to correct it.
                                    if (!esito) {

                                        Toast.makeText(RegistrazioneActivity.this, msg, Toast.LENGTH_SHORT).show();

                                    } else {


                                        // If user_id, nickname or bonus (read as an int) is
                                        // missing, the getter throws before commit, so nothing is
                                        // stored and no navigation happens.
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putString("user_id", jsonReturn.getString("user_id"));
                                        editor.putString("nickname", jsonReturn.getString("nickname"));
                                        editor.putInt("bonus", jsonReturn.getInt("bonus"));
                                        // commit writes synchronously, so the values are saved
                                        // before MainActivity starts and reads them.
                                        editor.commit(); // Commit changes



                                        Intent intent = new Intent(RegistrazioneActivity.this, MainActivity.class);
                                        RegistrazioneActivity.this.startActivity(intent);
                                        // Finishing removes registration from the back stack, so
                                        // Back from MainActivity does not return here.
                                        RegistrazioneActivity.this.finish();


                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                            pdia.dismiss();
                            // A network or HTTP error closes the screen without any message.
                            RegistrazioneActivity.this.finish();
                        }
                    });
                }
            }
        });

    }
}
