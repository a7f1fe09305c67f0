/*
 * Shows a ranking of players by top-ups won, fetched from "ricariche_vinte" with an empty
 * parameter set. onCreate binds the GiocatoriRicariche adapter over lista_giocatori and adds a
 * click listener that opens a player's profile. It then calls CaricaRicariche. The response
 * handler swaps the progress bar for the list and parses the "utenti" array into UtenteRicarica
 * entries, marking the first three by position. It appends them to the shared list and notifies
 * the adapter. Any error shows "Errore di rete" and closes the screen.
 */
package belnotro.tremarella;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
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

import belnotro.tremarella.adapters.GiocatoriRicariche;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.UtenteRicarica;

public class RicaricheVinteActivity extends AppCompatActivity {


    SharedPreferences settings;
    GiocatoriRicariche giocatori_adapter;
    String guid;
    List<UtenteRicarica> lista_giocatori = new ArrayList<>();
    ListView view_giocatori;
    TextView classifica_text;
    /**
     * Hidden only in onSuccess; the failure paths close the activity instead.
     */
    ProgressBar loading;
    Typeface badaboom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ricariche_vinte);
        getSupportActionBar().hide();

        badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        // impostiamo le shared preferences
        settings = getSharedPreferences("account_data", MODE_PRIVATE);

        // identifichiamo l'utente
        guid = settings.getString("user_id", "");

        classifica_text = (TextView) findViewById(R.id.classifica_text);
        classifica_text.setTypeface(badaboom);

        // impostiamo progress-bar
        loading = (ProgressBar) findViewById(R.id.loading);

        view_giocatori = (ListView) findViewById(R.id.lista_giocatori);

        giocatori_adapter = new GiocatoriRicariche(RicaricheVinteActivity.this, lista_giocatori);

        view_giocatori.setAdapter(giocatori_adapter);

        view_giocatori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The adapter item at the tapped position supplies the player's user_id. It is
                // passed to ProfiloGiocatoreActivity under the extra key "giocatore_id".
                UtenteRicarica u = RicaricheVinteActivity.this.giocatori_adapter.getItem(position);

                Intent intent = new Intent(RicaricheVinteActivity.this, ProfiloGiocatoreActivity.class);
                intent.putExtra("giocatore_id", u.getUser_id());
                RicaricheVinteActivity.this.startActivity(intent);
            }
        });

        CaricaRicariche();

    }


    public void CaricaRicariche() {

        AsyncHttpClient client = new AsyncHttpClient();
        // No parameters are added, so the request is the same for every user.
        RequestParams params = new RequestParams();

        client.post(Params.SERVER_URL + "ricariche_vinte", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                // Switched before parsing, so the list becomes visible even when the parse below
                // fails and the screen then closes.
                loading.setVisibility(View.GONE);
                view_giocatori.setVisibility(View.VISIBLE);

                String decodedDataUsingUTF8 = null;
                try {
                    decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (!esito) {

                            Toast.makeText(RicaricheVinteActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            RicaricheVinteActivity.this.finish();

                        } else {

                            // As with the top-ups list, "utenti" is read with getString and parsed
                            // again, which accepts both a JSON array and a string containing one.
                            JSONArray array_utenti = new JSONArray(jsonReturn.getString("utenti"));

                            for (int j = 0; j < array_utenti.length(); j++) {

                                JSONObject us = array_utenti.getJSONObject(j);
                                UtenteRicarica u = new UtenteRicarica();

                                // Each entry needs the string keys user_id, nickname, thumbnail
                                // and ricariche; a missing key closes the screen through the catch
                                // below.
                                u.setUser_id(us.getString("user_id"));
                                u.setNickname(us.getString("nickname"));
                                u.setThumbnail(us.getString("thumbnail"));
                                u.setRicariche(us.getString("ricariche"));

                                // All three flags are cleared, and then at most one is set from
                                // the array index: j=0 sets first, j=1 sets second, j=2 sets
                                // third, and j of 3 or more sets none. The server's order is taken
                                // as the rank.
                                u.setFirst(false);
                                u.setSecond(false);
                                u.setThird(false);

                                if (j == 0) {

                                    u.setFirst(true);

                                } else if (j == 1) {

                                    u.setSecond(true);

                                } else if (j == 2) {

                                    u.setThird(true);
                                }


                                lista_giocatori.add(u);

                            }

                            // An empty array only shows this toast; the empty list stays visible
                            // and the screen stays open.
                            if(lista_giocatori.size() == 0){

                                Toast.makeText(RicaricheVinteActivity.this, "Nessuna ricarica vinta!!!", Toast.LENGTH_SHORT).show();
                            }

                            // Called once, after every row has been added.
                            giocatori_adapter.notifyDataSetChanged();
                        }


                    } catch (JSONException e) {

                        Toast.makeText(RicaricheVinteActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        RicaricheVinteActivity.this.finish();
                        e.printStackTrace();

                    }

                } catch (UnsupportedEncodingException e) {

                    Toast.makeText(RicaricheVinteActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    RicaricheVinteActivity.this.finish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                Toast.makeText(RicaricheVinteActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                RicaricheVinteActivity.this.finish();
            }
        });
    }
}
