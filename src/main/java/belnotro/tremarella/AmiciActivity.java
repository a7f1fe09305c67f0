/*
 * Lists the other users returned by the server and lets the player challenge one of them. On
 * creation the activity reads user_id from the shared "account_data" preferences, binds an adapter
 * to an initially empty list, and calls CaricaUtenti. That method posts the id, fills the list
 * from the JSON reply, and toggles between the list and the empty message. Tapping a row records
 * the chosen user's id and asks for confirmation. A "Si" answer calls Sfida, which requests a new
 * challenge and opens SfidaActionActivity with the returned id_sfida. Every error path in both
 * requests shows "Errore di rete" and closes the activity.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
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

import belnotro.tremarella.adapters.Utenti;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Utente;

public class AmiciActivity extends AppCompatActivity {

    TextView titleView;
    TextView messaggio;
    ListView lista_utenti;

    SharedPreferences settings;
    String user_id;

    /**
     * Id of the user picked in the list; it is set on each row tap and read later by Sfida, so
     * Sfida must only run after a tap.
     */
    String user_sfidato;

    /**
     * The adapter wraps this same list instance, so items added to it appear once
     * notifyDataSetChanged is called.
     */
    List<Utente> utenti = new ArrayList<>();
    Utenti utenti_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amici);
        getSupportActionBar().hide();

        settings = getSharedPreferences("account_data",MODE_PRIVATE);

        Typeface myFont = Typeface.createFromAsset(this.getAssets(),  "badaboom.ttf");

        titleView = (TextView) findViewById(R.id.textView);
        messaggio = (TextView) findViewById(R.id.messaggio);
        lista_utenti = (ListView) findViewById(R.id.lista_utenti);

        titleView.setTypeface(myFont);
        messaggio.setTypeface(myFont);

        //Recupero l'id dell'utente
        user_id = settings.getString("user_id","");

        // Row positions index the adapter, which is backed by utenti, so the nickname and id come
        // from the tapped entry.
        lista_utenti.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick( AdapterView<?> a, View v, int position, long id) {

                        String username = utenti_adapter.getItem(position).getNickname();
                        // Stored in a field rather than passed along, because the confirmation
                        // callback runs later and calls Sfida with no arguments.
                        user_sfidato = utenti_adapter.getItem(position).getUser_id();

                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AmiciActivity.this);
                        alertDialogBuilder.setTitle(R.string.app_name);
                        alertDialogBuilder
                                .setMessage("Sei sicuro di voler sfidare "+username+"?")
                                .setCancelable(false)
                                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                                    // Only the positive button starts the challenge request; "No"
                                    // just cancels the dialog.
                                    public void onClick(DialogInterface dialog,int id) {
                                        //Gestisco la sfida a un amico
                                        Sfida();
                                    }
                                })
                                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
        );

        // The adapter is created before CaricaUtenti runs, so the asynchronous callback can call
        // notifyDataSetChanged on it.
        utenti_adapter = new Utenti(this, utenti);
        lista_utenti.setAdapter(utenti_adapter);

        CaricaUtenti();
    }

    /**
     * Posts the current user as challenger and the tapped user as challenged, and on success hands
     * the new challenge id to SfidaActionActivity.
     */
    public void Sfida(){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid_sfidante",user_id);
        params.put("guid_sfidato",user_sfidato);

        // The ProgressDialog field belongs to this handler instance, so each request has its own
        // dialog, created in onStart and dismissed on every exit path.
        client.post(Params.SERVER_URL + "sfida", params, new AsyncHttpResponseHandler() {

            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(AmiciActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        Boolean esito = jsonReturn.getBoolean("esito");
                        // A false esito, a parse error and a transport failure are all reported
                        // the same way: toast, then the activity closes.
                        if(!esito) {
                            pdia.dismiss();
                            Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        }else{//ID della sfida
                            // The challenge id is read as a string and passed as the id_sfida
                            // extra for the next screen to use.
                            String id_sfida = jsonReturn.getString("id_sfida");
                            Intent sf = new Intent(AmiciActivity.this,SfidaActionActivity.class);
                            sf.putExtra("id_sfida", id_sfida);
                            startActivity(sf);
                            finish();
                            pdia.dismiss();
                        }
                    } catch (JSONException e) {
                        // Covers a body that is not JSON or lacks esito or id_sfida; getBoolean
                        // and getString throw instead of returning defaults.
                        pdia.dismiss();
                        Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    pdia.dismiss();
                    Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pdia.dismiss();
                Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Downloads the users list for the current id and appends each entry to utenti; it is called
     * once from onCreate.
     */
    public void CaricaUtenti(){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // user_id falls back to "" when nothing was saved at login, and that empty value is sent
        // as is.
        params.put("guid",user_id);

        client.post(Params.SERVER_URL + "users_list", params, new AsyncHttpResponseHandler() {

            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(AmiciActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        Boolean esito = jsonReturn.getBoolean("esito");
                        // A false esito closes the screen instead of showing an empty list.
                        if(!esito) {
                            pdia.dismiss();
                            Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        }else {
                            //Recupero la lista degli utenti
                            JSONArray array_utenti = new JSONArray(jsonReturn.getString("utenti"));
                            // The utenti value is read with getString and re-parsed; this works
                            // both when the server sends a JSON array and when it sends a string
                            // containing one.
                            for (int j = 0; j < array_utenti.length(); j++) {
                                // Every field is read with getString, so one missing key in any
                                // entry throws and the whole load ends on the error path.
                                JSONObject u = array_utenti.getJSONObject(j);
                                Utente user = new Utente();
                                user.setBonus(u.getString("bonus"));
                                user.setMedia(u.getString("media"));
                                user.setNickname(u.getString("nickname"));
                                user.setScore(u.getString("score"));
                                user.setThumbnail(u.getString("thumbnail"));
                                user.setTotal_score(u.getString("total_score"));
                                user.setUser_id(u.getString("user_id"));
                                // Entries are appended, not replaced, so calling this method twice
                                // would list users twice.
                                utenti.add(user);
                            }

                            //Refresho la lista degli utenti
                            utenti_adapter.notifyDataSetChanged();

                            //Controllo che l'elenco sia pieno
                            if(utenti.size()>0) {
                                // A non-empty list is shown and the message hidden; with zero
                                // users the message shows instead, for example when the reply
                                // holds an empty array.
                                lista_utenti.setVisibility(View.VISIBLE);
                                messaggio.setVisibility(View.GONE);
                            }else{
                                lista_utenti.setVisibility(View.GONE);
                                messaggio.setVisibility(View.VISIBLE);
                            }

                            // The dialog is dismissed only after the list and visibility are
                            // updated.
                            pdia.dismiss();
                        }
                    } catch (JSONException e) {
                        // A parse failure can happen midway through the loop, leaving a partly
                        // filled list, but the activity closes anyway.
                        pdia.dismiss();
                        Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    pdia.dismiss();
                    Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP errors close the screen with the same toast as the other
                // failures.
                pdia.dismiss();
                Toast.makeText(AmiciActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }
}
