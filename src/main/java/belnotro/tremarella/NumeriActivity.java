/*
 * Loads a set of number pairs for the stored user from the server and shows them in a list, with
 * the returned "estrazione" text as the subtitle. onCreate applies the asset font, binds a
 * NumeriAdapter over lista_numeri, then calls CaricaNumeri. The asynchronous handler sets the
 * subtitle, appends one Numeri per array element and asks the adapter to redraw. Its progress
 * dialog is opened in onStart and dismissed in each success and failure branch. Parse errors and
 * failed requests show a toast and close the activity.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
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

import belnotro.tremarella.adapters.NumeriAdapter;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Numeri;

public class NumeriActivity extends AppCompatActivity {
    /**
     * Shared with the adapter created in onCreate, and filled in place by the response handler.
     */
    List<Numeri> lista_numeri = new ArrayList<Numeri>();
    NumeriAdapter numeri_adapter;
    SharedPreferences settings;
    String guid;
    ListView view_numeri;
    /**
     * Loaded from assets once and applied to both the title and the subtitle.
     */
    Typeface badaboom;
    TextView title_text, subtitle_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numeri);

        getSupportActionBar().hide();

        badaboom =Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        // Gives an empty string when no id has been stored, and that value is posted as it is.
        guid = settings.getString("user_id","");

        title_text =(TextView) findViewById(R.id.title_text);
        subtitle_text =(TextView) findViewById(R.id.subtitle_text);

        title_text.setTypeface(badaboom);
        subtitle_text.setTypeface(badaboom);

        view_numeri=(ListView) findViewById(R.id.lista_numeri);
        // The adapter receives guid along with the context and the shared list.
        numeri_adapter=new NumeriAdapter(NumeriActivity.this, lista_numeri, guid);
        view_numeri.setAdapter(numeri_adapter);

        CaricaNumeri();
    }

    /**
     * Posts user_id to the get_numeri endpoint and expects an object with a string "estrazione"
     * and a "numeri" array.
     */
    public void CaricaNumeri() {
        //INVIO DATI A SERVER
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", guid);
        client.post(Params.SERVER_URL + "get_numeri", params, new AsyncHttpResponseHandler() {
            // Belongs to this handler instance, so each call gets its own dialog. It is created in
            // onStart and closed by whichever later callback runs.
            ProgressDialog pdia;
            @Override
            public void onStart() {
                pdia = new ProgressDialog(NumeriActivity.this);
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
                        // The subtitle is set before the array is parsed. If parsing then fails,
                        // the text has already changed, but the activity finishes anyway.
                        String estrazione = jsonReturn.getString("estrazione");
                        subtitle_text.setText(estrazione);
                        JSONArray array_storico = new JSONArray(jsonReturn.getString("numeri"));
                        // Each element needs id, n1 and n2. Any missing key throws and sends the
                        // whole load into the JSONException branch.
                        for (int i = 0; i < array_storico.length(); i++) {
                            JSONObject s = array_storico.getJSONObject(i);
                            Numeri n = new Numeri();
                            n.setId(s.getString("id"));
                            n.setN1(s.getString("n1"));
                            n.setN2(s.getString("n2"));
                            lista_numeri.add(n);
                        }
                        // Called once after every element has been added, so the list redraws a
                        // single time.
                        numeri_adapter.notifyDataSetChanged();
                        pdia.dismiss();
                    } catch (JSONException e) {
                        pdia.dismiss();
                        Toast.makeText(NumeriActivity.this, "Errore di rete2", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 support is required on every Java platform, so this branch is not
                    // expected to run.
                    pdia.dismiss();
                    Toast.makeText(NumeriActivity.this, "Errore di rete3", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Reached on a non-2xx status or a connection error. The dialog is closed before
                // finish.
                pdia.dismiss();
                Toast.makeText(NumeriActivity.this, "Errore di rete4", Toast.LENGTH_SHORT).show();
                finish();
            }

            // Empty override, so retries happen with the dialog left showing.
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

}
