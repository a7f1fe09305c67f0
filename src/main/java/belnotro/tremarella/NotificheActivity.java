/*
 * Fetches the stored user's notifications from the server and shows them in a list, or a message
 * view when none come back. onCreate reads the user id from the "account_data" preferences, binds
 * a Notifiche adapter over listaNotifiche, then calls CaricaNotifiche. The asynchronous response
 * handler appends parsed items to that same list and asks the adapter to redraw. A progress dialog
 * opened in onStart is dismissed in each success and failure branch, and again in onDestroy if it
 * is still showing. A server "esito" of false, a parse error or a failed request shows a toast and
 * closes the activity.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.Notifiche;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Notifica;

public class NotificheActivity extends AppCompatActivity {

    /**
     * The adapter is built over this list in onCreate, and the response handler appends to it, so
     * notifyDataSetChanged is enough to refresh the view.
     */
    List<Notifica> listaNotifiche = new ArrayList<Notifica>();
    ListView lista_notifiche;
    SharedPreferences settings;
    String guid;
    Notifiche notifiche_adapter;
    TextView messaggio;
    /**
     * Kept as a field, not a handler local, so onDestroy can close it if the activity ends while a
     * request is still running.
     */
    ProgressDialog pdia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifiche);
        getSupportActionBar().hide();

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        // Gives an empty string when no id has been saved, and that value is then posted to the
        // server unchanged.
        guid = settings.getString("user_id","");

        TextView titolo = (TextView) findViewById(R.id.titolo);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        titolo.setTypeface(cronos);

        messaggio = (TextView) findViewById(R.id.messaggio);
        messaggio.setTypeface(cronos);

        lista_notifiche = (ListView) findViewById(R.id.lista_notifiche);
        // The adapter receives guid as well as the context and the shared list.
        notifiche_adapter=new Notifiche(NotificheActivity.this, listaNotifiche, guid);
        lista_notifiche.setAdapter(notifiche_adapter);

        // Runs last because the callbacks write to messaggio, lista_notifiche and the adapter set
        // up above.
        CaricaNotifiche();
    }


    /**
     * Posts user_id to the get_notifiche endpoint and expects a JSON object with a boolean "esito"
     * and a "content" array of notifications.
     */
    public void CaricaNotifiche() {
        //INVIO DATI A SERVER
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", guid);
        client.post(Params.SERVER_URL + "get_notifiche", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // pdia is assigned only here, so it stays null until the request starts.
                // setCancelable(false) keeps the user from closing it before a callback does.
                pdia = new ProgressDialog(NotificheActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8 = null;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        // If "esito" is missing, getBoolean throws JSONException, which is handled
                        // by the catch below.
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (esito == false) {
                            pdia.dismiss();
                            Toast.makeText(NotificheActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            // Each element must carry id, quando, titolo and descrizione. A
                            // missing key throws and sends the whole load into the JSONException
                            // branch.
                            JSONArray array_storico = new JSONArray(jsonReturn.getString("content"));
                            for (int i = 0; i < array_storico.length(); i++) {
                                JSONObject s = array_storico.getJSONObject(i);
                                Notifica sf = new Notifica();
                                sf.setId(s.getString("id"));
                                sf.setQuando(s.getString("quando"));
                                sf.setTitolo(s.getString("titolo"));
                                sf.setDescrizione(s.getString("descrizione"));
                                listaNotifiche.add(sf);
                            }
                            // Called once after the loop, so the list redraws a single time for
                            // the whole batch.
                            notifiche_adapter.notifyDataSetChanged();
                            // For example, a "content" of [] leaves the size at 0, so the list is
                            // hidden and messaggio is shown instead.
                            if (listaNotifiche.size() > 0) {
                                lista_notifiche.setVisibility(View.VISIBLE);
                                messaggio.setVisibility(View.GONE);
                            } else {
                                lista_notifiche.setVisibility(View.GONE);
                                messaggio.setVisibility(View.VISIBLE);
                            }
                            pdia.dismiss();
                        }
                    } catch (JSONException e) {
                        // Covers malformed JSON and missing keys. The dialog is closed before
                        // finish so it does not outlive the activity.
                        pdia.dismiss();
                        Toast.makeText(NotificheActivity.this, "Errore di rete2", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    pdia.dismiss();
                    Toast.makeText(NotificheActivity.this, "Errore di rete3", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Reached on a non-2xx status or a connection error.
                pdia.dismiss();
                Toast.makeText(NotificheActivity.this, "Errore di rete4", Toast.LENGTH_SHORT).show();
                finish();
            }

            // Empty override, so the dialog simply stays open while the library retries.
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Checks for null because the activity can be destroyed before onStart has created the
        // dialog.
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
        super.onDestroy();
    }

}
