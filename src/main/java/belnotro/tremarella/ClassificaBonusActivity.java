/*
 * Shows the bonus leaderboard. On creation the activity reads the stored user id, binds a list
 * view to an adapter over a player list, and posts a request to the server. The response handler
 * parses the returned JSON into Utente objects, flags the first three as podium places, appends
 * them to that list and refreshes the adapter. Tapping a row opens that player's profile. A
 * network failure, a decoding or parsing error, or a false "esito" flag shows a toast and closes
 * the activity.
 */
package belnotro.tremarella;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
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
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.Giocatori;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Utente;

public class ClassificaBonusActivity extends AppCompatActivity {

    Typeface badaboom;
    TextView classifica_text;
    ProgressBar loading;
    ListView view_giocatori;
    /**
     * The same list instance is given to the adapter in onCreate and filled by the response
     * handler, so the adapter must be notified after each fill.
     */
    List<Utente> lista_giocatori = new ArrayList<>();
    Giocatori giocatori_adapter;

    SharedPreferences settings;
    String guid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Iconics factory must be set before super.onCreate, where AppCompat would otherwise
        // install its own factory. It must also be set before setContentView inflates the layout.
        // Because it wraps the AppCompat delegate, AppCompat widgets still inflate as usual.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classifica_bonus);
        getSupportActionBar().hide();

        badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        settings = getSharedPreferences("account_data", Context.MODE_PRIVATE);
        guid = settings.getString("user_id", "");

        classifica_text = (TextView) findViewById(R.id.classifica_text);
        classifica_text.setTypeface(badaboom);

        loading = (ProgressBar) findViewById(R.id.loading);

        view_giocatori = (ListView) findViewById(R.id.lista_giocatori);
        giocatori_adapter = new Giocatori(ClassificaBonusActivity.this, lista_giocatori);
        view_giocatori.setAdapter(giocatori_adapter);
        view_giocatori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final android.view.View view, int position, long id) {
                // open the profile of the selected player
                Utente u = giocatori_adapter.getItem(position);
                // The position indexes the adapter in server order, so the extra carries the id of
                // the tapped player.
                Intent intent = new Intent(ClassificaBonusActivity.this, ProfiloGiocatoreActivity.class);
                intent.putExtra("giocatore_id", u.getUser_id());
                startActivity(intent);
            }
        });


        // The ranking is fetched once per activity instance, so a recreated activity starts with
        // an empty list and fetches again.
        CaricaClassifica();
    }

    /**
     * The request is posted with empty parameters. Results are appended without clearing the list,
     * so each call adds another full copy of the ranking. Callbacks arrive on the thread that
     * created the handler, here the UI thread, so they can touch views directly.
     */
    public void CaricaClassifica() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        client.post(Params.SERVER_URL + "users_list_classifica_bonus", params,new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The spinner is swapped for the list before parsing, even when parsing later
                // fails and the activity finishes.
                loading.setVisibility(View.GONE);
                view_giocatori.setVisibility(View.VISIBLE);
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");

                    // JSON Object
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        // When the JSON response has status boolean value assigned with true
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // A missing "esito" key makes getBoolean throw JSONException, which is
                        // handled by the catch below.
                        if (!esito) {

                            Toast.makeText(ClassificaBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();

                        } else {
                            // Reading the field as a string and parsing it again accepts both a
                            // nested JSON array and a string that holds array text.
                            JSONArray array_utenti = new JSONArray(jsonReturn.getString("utenti"));

                            for (int i = 0; i < array_utenti.length(); i++) {
                                JSONObject us = array_utenti.getJSONObject(i);
                                Utente u = new Utente();
                                // A missing key in any entry throws and stops the loop. Entries
                                // added before it stay in the list without a refresh, and the
                                // activity finishes.
                                u.setUser_id(us.getString("user_id"));
                                u.setNickname(us.getString("nickname"));
                                u.setScore(us.getString("bonus"));
                                u.setThumbnail(us.getString("thumbnail"));
                                u.setMedia(us.getString("media"));
                                u.setTotal_score(us.getString("total_score"));

                                // Clearing all three flags first leaves at most one podium flag
                                // set per entry.
                                u.setFirst(false);
                                u.setSecond(false);
                                u.setThird(false);

                                // Rank comes from the server's order. With five entries, indices
                                // 0, 1 and 2 become first, second and third, and indices 3 and 4
                                // keep every flag false. An empty array adds nothing.
                                if (i == 0) {
                                    u.setFirst(true);
                                } else if (i == 1) {
                                    u.setSecond(true);
                                } else if (i == 2) {
                                    u.setThird(true);
                                }

                                lista_giocatori.add(u);
                            }

                            // One refresh after the loop redraws every entry added in it.
                            giocatori_adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ClassificaBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    // The String constructor requires this catch, although every Java platform
                    // supports UTF-8.
                    Toast.makeText(ClassificaBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // This covers error status codes and connection failures. The spinner is still
                // showing when the activity closes.
                Toast.makeText(ClassificaBonusActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

}
