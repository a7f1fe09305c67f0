/*
 * Shows the user's challenge history. It reads the user id saved under account_data, posts it to
 * the storico_sfide endpoint, and turns each entry of the returned sfide array into a Sfida
 * appended to lista_sfide, the list the StoricoSfide adapter displays. When that list ends up
 * empty, a message view replaces it. Tapping a row opens SfidaActionActivity with that challenge's
 * id. A failed request, esito false or bad JSON each show a network-error toast and close the
 * screen.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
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

import belnotro.tremarella.adapters.StoricoSfide;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Sfida;

public class StoricoSfideActivity extends AppCompatActivity {


    StoricoSfide storico_adapter;
    String guid;
    SharedPreferences settings;
    ListView lista_storico;
    /**
     * Shared with the adapter: CaricaStorico appends to it, and notifyDataSetChanged refreshes the
     * rows.
     */
    List<Sfida> lista_sfide = new ArrayList<Sfida>();
    TextView titolo, messaggio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storico_sfide);
        getSupportActionBar().hide();
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        // An empty string is used when no user id is stored, and it is sent as-is.
        guid = settings.getString("user_id", "");
        titolo = (TextView) findViewById(R.id.titolo);
        messaggio = (TextView) findViewById(R.id.messaggio);
        titolo.setTypeface(badaboom);
        messaggio.setTypeface(badaboom);
        lista_storico = (ListView) findViewById(R.id.lista_storico);
        // The adapter also gets guid, the current user's id.
        storico_adapter = new StoricoSfide(StoricoSfideActivity.this, lista_sfide, guid);
        lista_storico.setAdapter(storico_adapter);

        lista_storico.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

                // Rows map one-to-one to lista_sfide, so position selects the tapped challenge and
                // its id_sfida is passed on as an extra.
                String id_sfida = storico_adapter.getItem(position).getId_sfida();
                Intent sf = new Intent(StoricoSfideActivity.this,SfidaActionActivity.class);
                sf.putExtra("id_sfida",id_sfida);
                startActivity(sf);

            }
        });

        // Runs once per creation, so entries are appended to a list that starts empty.
        CaricaStorico();
    }


    /**
     * Posts guid and expects JSON with a boolean esito and, when true, an sfide field holding an
     * array encoded as a string that is parsed again.
     */
    public void CaricaStorico() {

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid", guid);
        client.post(Params.SERVER_URL + "storico_sfide", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {


                pdia = new ProgressDialog(StoricoSfideActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();


            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    JSONObject jsonReturn;
                    try {
                        jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        // esito false is reported with the same network-error toast as a failed
                        // request, and the screen closes.
                        if (!esito) {



                            pdia.dismiss();
                            Toast.makeText(StoricoSfideActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            StoricoSfideActivity.this.finish();

                        } else {
                            JSONArray array_storico = new JSONArray(jsonReturn.getString("sfide"));

                            // Every field is read with getString, so a missing key in any entry
                            // throws JSONException. The catch below then closes the screen, even
                            // if earlier entries were already added.
                            for(int j = 0; j<array_storico.length(); j++ ) {
                                JSONObject s = array_storico.getJSONObject(j);
                                Sfida sf = new Sfida();
                                sf.setId_sfida(s.getString("id_sfida"));
                                sf.setGuid_sfidante(s.getString("guid_sfidante"));
                                sf.setGuid_sfidato(s.getString("guid_sfidato"));
                                sf.setImg_sfidante(s.getString("img_sfidante"));
                                sf.setImg_sfidato(s.getString("img_sfidato"));
                                sf.setSfidante(s.getString("sfidante"));
                                sf.setSfidato(s.getString("sfidato"));
                                sf.setStato(s.getString("stato"));
                                sf.setP_sfidante(s.getString("p_sfidante"));
                                sf.setP_sfidato(s.getString("p_sfidato"));
                                sf.setData_ora(s.getString("data_ora"));

                                lista_sfide.add(sf);

                            }
                            storico_adapter.notifyDataSetChanged();
                            // Example: an empty sfide array leaves the size at 0, so the list is
                            // hidden and the message shown.
                            if(lista_sfide.size()>0){
                                lista_storico.setVisibility(View.VISIBLE);
                                messaggio.setVisibility(View.GONE);
                            }else{
                                lista_storico.setVisibility(View.GONE);
                                messaggio.setVisibility(View.VISIBLE);
                            }
                            pdia.dismiss();
                        }
                    } catch (JSONException e) {
                        // The dialog is dismissed before finishing in every exit path, because it
                        // was made non-cancelable in onStart.
                        pdia.dismiss();
                        Toast.makeText(StoricoSfideActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        StoricoSfideActivity.this.finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    pdia.dismiss();
                    Toast.makeText(StoricoSfideActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    StoricoSfideActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                Toast.makeText(StoricoSfideActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                StoricoSfideActivity.this.finish();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });

    }


}
