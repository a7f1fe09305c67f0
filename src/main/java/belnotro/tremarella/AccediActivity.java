/*
 * Shows the login screen and exchanges the typed username and password with the server's login
 * endpoint. Each tap of the button posts the credentials asynchronously, with a non-cancelable
 * progress dialog shown for the duration of the request. A JSON reply with a true esito has its
 * user_id and nickname saved in the "account_data" preferences, where the other screens read them,
 * and then MainActivity replaces this screen. A false esito shows a toast and leaves the form in
 * place. A transport failure closes the screen.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.lib.Params;

public class AccediActivity extends AppCompatActivity {

    Button accedi;
    EditText username;
    EditText password;
    SharedPreferences settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accedi);
        getSupportActionBar().hide();

        // Private preferences file shared with the other activities; the login result is written
        // here so later screens can read user_id.
        settings = getSharedPreferences("account_data",MODE_PRIVATE);

        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);

        Typeface myFont = Typeface.createFromAsset(this.getAssets(),  "badaboom.ttf");
        username.setTypeface(myFont);
        password.setTypeface(myFont);

        username.setHintTextColor(Color.WHITE);
        password.setHintTextColor(Color.WHITE);

        // Colours the focused field with the errata colour resource and returns it to white on
        // blur, so only the active field stands out.
        username.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    username.setTextColor(getResources().getColor(R.color.errata));
                    username.setHintTextColor(getResources().getColor(R.color.errata));
                }
                else{
                    username.setTextColor(Color.WHITE);
                    username.setHintTextColor(Color.WHITE);
                }
            }
        });

        password.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    password.setTextColor(getResources().getColor(R.color.errata));
                    password.setHintTextColor(getResources().getColor(R.color.errata));
                }
                else{
                    password.setTextColor(Color.WHITE);
                    password.setHintTextColor(Color.WHITE);
                }
            }
        });

        accedi = (Button) findViewById(R.id.accedi_button);
        accedi.setTypeface(myFont);
        accedi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new client and parameter set are built on every tap, so repeated taps send
                // independent requests.
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();

                // The facebook flag is always sent as "0" from this form, next to the credentials
                // read from the two fields at tap time.
                params.put("facebook","0");
                params.put("username",username.getText());
                params.put("password",password.getText());

                client.post(Params.SERVER_URL + "login", params, new AsyncHttpResponseHandler() {

                    ProgressDialog pdia;

                    @Override
                    public void onStart() {
                        // The dialog is created in onStart because the handler calls it before the
                        // request runs, and it is stored so both the success and failure callbacks
                        // can dismiss it.
                        pdia = new ProgressDialog(AccediActivity.this);
                        pdia.setMessage("Login in corso");
                        pdia.setCancelable(false);
                        pdia.show();
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        pdia.dismiss();
                        String decodedDataUsingUTF8;
                        try {
                            // The raw body is decoded as UTF-8 before JSON parsing; a body that is
                            // not a JSON object, or that lacks esito, only prints a stack trace
                            // and leaves the screen open.
                            decodedDataUsingUTF8 = new String(response, "UTF-8");
                            try {
                                JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                                Boolean esito = jsonReturn.getBoolean("esito");
                                // A false esito keeps the user on the form so they can correct the
                                // credentials.
                                if(!esito) {
                                    Toast.makeText(AccediActivity.this, "Username o password errate!!!", Toast.LENGTH_SHORT).show();
                                }else{
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("user_id",jsonReturn.getString("user_id"));
                                    editor.putString("nickname",jsonReturn.getString("nickname"));
                                    // commit writes synchronously, so the saved user_id and
                                    // nickname are already on disk when MainActivity starts.
                                    editor.commit();
                                    Intent intent = new Intent(AccediActivity.this, MainActivity.class);
                                    startActivity(intent);
                                    // Finishing removes the login screen from the back stack, so
                                    // Back from MainActivity does not return here.
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Any HTTP or network failure closes the screen without a message.
                        pdia.dismiss();
                        finish();
                    }

                    @Override
                    public void onRetry(int retryNo) {

                    }
                });
            }
        });
    }
}
