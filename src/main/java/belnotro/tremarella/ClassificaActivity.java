/*
 * Shows the player ranking and opens a player's profile on tap. onCreate installs the Iconics
 * inflater factory, styles the two headings, binds the Giocatori adapter to lista_giocatori and
 * calls CaricaClassifica. That request's reply fills the list in server order, flags the first
 * three entries and swaps the progress bar for the list. A failed request, a false esito or bad
 * JSON shows a toast and closes the screen.
 */
package belnotro.tremarella;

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

public class ClassificaActivity extends AppCompatActivity {
    TextView classifica_text, classifica_text2;
    ListView view_giocatori;
    List<Utente> lista_giocatori = new ArrayList<>();
    String guid;
    SharedPreferences settings;
    Typeface badaboom;
    Giocatori giocatori_adapter;
    ProgressBar loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A LayoutInflater accepts a factory only once, so this must come before super.onCreate,
        // where AppCompat would install its own. Passing getDelegate() keeps AppCompat's view
        // creation inside the Iconics factory.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_classifica);
        this.getSupportActionBar().hide();

        badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        /* apro l'accesso alle shared preferences */
        settings = getSharedPreferences("account_data",MODE_PRIVATE);
        guid = settings.getString("user_id","");

        classifica_text = (TextView) findViewById(R.id.classifica_text);
        classifica_text2 = (TextView) findViewById(R.id.classifica_text2);

        classifica_text.setTypeface(badaboom);
        classifica_text2.setTypeface(badaboom);

        loading = (ProgressBar) findViewById(R.id.loading);
        view_giocatori = (ListView) findViewById(R.id.lista_giocatori);
        // The adapter wraps lista_giocatori, which stays empty until CaricaClassifica's reply
        // arrives.
        giocatori_adapter = new Giocatori(ClassificaActivity.this, lista_giocatori);
        view_giocatori.setAdapter(giocatori_adapter);
        view_giocatori.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row's user_id is passed to the profile screen as giocatore_id.
                Utente u = giocatori_adapter.getItem(position);
                Intent intent = new Intent(ClassificaActivity.this, ProfiloGiocatoreActivity.class);
                intent.putExtra("giocatore_id",u.getUser_id());
                startActivity(intent);
            }
        });

        CaricaClassifica();
    }

    public void CaricaClassifica(){
        AsyncHttpClient client = new AsyncHttpClient();
        // Sent with no parameters, so the request doesn't depend on the stored user.
        RequestParams params = new RequestParams();

        client.post(Params.SERVER_URL + "users_list_classifica", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // The progress bar is swapped for the list on any success response, before
                // parsing. After onFailure it stays visible until the screen closes.
                loading.setVisibility(View.GONE);
                view_giocatori.setVisibility(View.VISIBLE);

                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            Toast.makeText(ClassificaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            ClassificaActivity.this.finish();
                        } else {
                            JSONArray array_utenti = new JSONArray(jsonReturn.getString("utenti"));
                            for(int j = 0; j < array_utenti.length(); j++){
                                JSONObject us = array_utenti.getJSONObject(j);
                                Utente u = new Utente();
                                u.setUser_id(us.getString("user_id"));
                                u.setNickname(us.getString("nickname"));
                                u.setScore(us.getString("score"));
                                u.setThumbnail(us.getString("thumbnail"));
                                u.setMedia(us.getString("media"));
                                u.setTotal_score(us.getString("total_score"));
                                // All three flags are reset and then at most one is set, by array
                                // position, so the server's order is the ranking. With five
                                // entries, index 0 is first, 1 second and 2 third, while 3 and 4
                                // carry no flag.
                                u.setFirst(false);
                                u.setSecond(false);
                                u.setThird(false);
                                if(j == 0) u.setFirst(true);
                                else if(j == 1) u.setSecond(true);
                                else if(j == 2) u.setThird(true);
                                // Appended without clearing, so each call adds to whatever the
                                // list already holds.
                                lista_giocatori.add(u);
                            }
                            // One notify after the loop rather than one per entry.
                            giocatori_adapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ClassificaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        ClassificaActivity.this.finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(ClassificaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    ClassificaActivity.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(ClassificaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                ClassificaActivity.this.finish();
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }
}
