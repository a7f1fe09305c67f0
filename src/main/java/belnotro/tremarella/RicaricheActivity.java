/*
 * Lists the signed-in user's top-ups. onCreate reads user_id from the "account_data" preferences
 * and binds the Ricariche adapter to listaRicariche. It then calls CaricaRicariche, which posts
 * that id to "get_ricariche". The response handler appends the parsed entries to the same list and
 * notifies the adapter. A wait dialog held in pdia covers the request. A refused reply, bad JSON
 * or a network error shows "Errore di rete" and closes the screen.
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

import belnotro.tremarella.adapters.Ricariche;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Ricarica;

public class RicaricheActivity extends AppCompatActivity {

    Ricariche ricariche_adapter;
    /**
     * Handed to the adapter in onCreate. The response handler only adds to this same instance and
     * then calls notifyDataSetChanged.
     */
    List<Ricarica> listaRicariche = new ArrayList<>();
    ListView lista_ricariche;
    SharedPreferences settings;
    TextView messaggio;
    String guid;
    // The top-ups request's wait dialog, dismissed in onDestroy if the screen goes first.
    ProgressDialog pdia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricariche);
        getSupportActionBar().hide();

        // impostiamo le shared preferences
        settings = getSharedPreferences("account_data", MODE_PRIVATE);

        // Falls back to "" when no user_id has been stored, and that value is still sent to the
        // server.
        guid = settings.getString("user_id", "");

        TextView titolo = (TextView) findViewById(R.id.titolo);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        titolo.setTypeface(cronos);

        messaggio = (TextView) findViewById(R.id.messaggio);
        messaggio.setTypeface(cronos);

        lista_ricariche = (ListView) findViewById(R.id.lista_ricariche);

        ricariche_adapter = new Ricariche(RicaricheActivity.this, listaRicariche, guid);

        lista_ricariche.setAdapter(ricariche_adapter);

        // Called last, after the adapter is attached, so the response always has the list and
        // adapter ready to fill.
        CaricaRicariche();

    }


    /**
     * Appends to listaRicariche without clearing it first; onCreate calls it once per activity
     * instance.
     */
    public void CaricaRicariche() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("user_id", guid);

        client.post(Params.SERVER_URL + "get_ricariche", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                pdia = new ProgressDialog(RicaricheActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();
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
                        if (!esito) {

                            // Each failure path dismisses the dialog before finish, because the
                            // dialog belongs to this activity's window.
                            pdia.dismiss();
                            Toast.makeText(RicaricheActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            RicaricheActivity.this.finish();

                        } else {

                            // "content" is read with getString and parsed again. This works both
                            // when the server sends a real JSON array, which getString returns as
                            // its JSON text, and when it sends a string holding one.
                            JSONArray array_storico = new JSONArray(jsonReturn.getString("content"));

                            for (int j = 0; j < array_storico.length(); j++) {

                                // Every element needs the string keys id, quando, ricarica and
                                // tipo. A missing key throws, and the catch below closes the
                                // screen.
                                JSONObject s = array_storico.getJSONObject(j);
                                Ricarica sf = new Ricarica();

                                sf.setId(s.getString("id"));
                                sf.setQuando(s.getString("quando"));
                                sf.setRicarica(s.getString("ricarica"));
                                sf.setTipo(s.getString("tipo"));

                                listaRicariche.add(sf);
                            }

                            ricariche_adapter.notifyDataSetChanged();

                            // With zero elements the list is hidden and the messaggio text is
                            // shown instead.
                            if(listaRicariche.size() > 0) {

                                lista_ricariche.setVisibility(View.VISIBLE);
                                messaggio.setVisibility(View.GONE);

                            }else{

                                lista_ricariche.setVisibility(View.GONE);
                                messaggio.setVisibility(View.VISIBLE);
                            }

                            pdia.dismiss();
                        }


                    } catch (JSONException e) {
                        pdia.dismiss();
                        Toast.makeText(RicaricheActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        RicaricheActivity.this.finish();
                        e.printStackTrace();

                    }

                } catch (UnsupportedEncodingException e) {
                    pdia.dismiss();
                    Toast.makeText(RicaricheActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    RicaricheActivity.this.finish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                Toast.makeText(RicaricheActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                RicaricheActivity.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The null check covers destruction before onStart has created the dialog. isShowing
        // avoids dismissing one that a handler path has already closed.
        if (pdia != null && pdia.isShowing()) {
            pdia.dismiss();
        }
        super.onDestroy();
    }
}
