/*
 * Runs a single survey round. On start it clears the stored exclusion list, asks the server for
 * question 4, and fills a dropdown adapter with a placeholder entry plus the server's answers. The
 * dropdown adapter is given this activity as its CambioRisposte callback, and SetRisposaData
 * stores each pick in risposteDate by position. The confirm button checks that every slot holds a
 * real answer. It then steps through the answers one per 600 ms on the Handler, collecting their
 * guids, and posts them to the server. Whatever the server replies, FinePartita returns result
 * code 1 with a tipo extra and closes the screen.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.RisposteDateDropdown;
import belnotro.tremarella.adapters.RisposteDateList;
import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;

public class SondaggioActivity extends AppCompatActivity implements CambioRisposte {

    TextView domanda, title;
    private ListView listView;
    Button conferma;
    /**
     * Options shown in the dropdowns. Index 0 is always the guid-0 placeholder, followed by the
     * server's answers in response order. It is rebuilt on each successful NewPartita.
     */
    private ArrayList<Risposta> risposteGiuste;
    private RisposteDateDropdown adapter;
    /**
     * Chosen answers indexed by dropdown position, with unfilled gaps holding guid-0 placeholders.
     * The confirm check and the sending sequence read it through risposteDateAdapter.
     */
    private ArrayList<Risposta> risposteDate;
    private RisposteDateList risposteDateAdapter;
    SharedPreferences settings;
    /**
     * Handler, delay, counter_runnable and runnable together drive the confirm sequence.
     * counter_runnable is the index of the next answer to process, and runnable keeps the running
     * step so it can be removed from the Handler.
     */
    Handler h = new Handler();
    int delay = 600; //milliseconds
    int counter_runnable = 0;
    Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sondaggio);
        getSupportActionBar().hide();

        // The exclusion list is reset to an empty string on every start. NewPartita is called only
        // after this, so the request from this screen always sends an empty escluse value.
        settings = getSharedPreferences("escluse", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("escluse","");
        editor.commit();
        domanda = (TextView) findViewById(R.id.domanda);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        domanda.setTypeface(cronos);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        title = (TextView )findViewById(R.id.title);
        title.setTypeface(badaboom);
        listView = (ListView)findViewById(R.id.risposte);
        conferma = (Button) findViewById(R.id.conferma);
        conferma.setVisibility(View.VISIBLE);
        conferma.setTypeface(badaboom);
        risposteDate = new ArrayList<Risposta>();
        risposteDateAdapter = new RisposteDateList(this, risposteDate);
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answers count as complete only when the list is non-empty, no entry is a
                // guid-0 placeholder, and it has at least as many entries as the dropdown adapter
                // reports. Otherwise a toast asks for all answers. Example: picks only at
                // positions 0 and 2 leave a placeholder at position 1, so procedi becomes false.
                Boolean procedi = true;
                if(risposteDateAdapter.getCount()>0) {
                    for (int i = 0; i < risposteDateAdapter.getCount(); i++) {
                        if(risposteDateAdapter.getItem(i).getGuid()==0 || risposteDateAdapter.getCount()<adapter.getCount()) {
                            procedi = false;
                            break;
                        }
                    }
                }else
                    procedi = false;

                if(procedi){
                    final int[] risposte_date_guid = new int[risposteDateAdapter.getCount()];
                    // Disabling the button stops a second click from starting another chain that
                    // would share counter_runnable and the guid array.
                    conferma.setEnabled(false);
                    // The first step runs after delay, and each step handles the answer at
                    // counter_runnable and then reschedules itself. Example with three answers:
                    // steps run at 600, 1200 and 1800 ms after the click, and the third step sends
                    // the guids.
                    h.postDelayed(new Runnable(){
                        public void run(){

                            // Only the first answer is compared with the adapter's getMax, and
                            // when it matches it is reported with first set to true. Every call
                            // lands in the empty UpdateScore on this screen.
                            if(counter_runnable==0 && risposteDateAdapter.getItem(counter_runnable).getValore()== risposteDateAdapter.getMax())
                                UpdateScore(true,true,0);
                            else
                                UpdateScore(true,false,0);

                            // Guids are collected in list order, so the array sent matches the
                            // dropdown positions.
                            risposte_date_guid[counter_runnable] = risposteDateAdapter.getItem(counter_runnable).getGuid();
                            counter_runnable++;
                            // Keeps a reference to this step so removeCallbacks can target it.
                            runnable=this;
                            if (counter_runnable < risposteDateAdapter.getCount()) {
                                if(counter_runnable==0)
                                    h.postDelayed(runnable, 0);
                                else
                                    h.postDelayed(runnable, delay);
                            } else {
                                // The last step removes pending posts and resets the counter
                                // before sending. The screen closes once the send is answered.
                                h.removeCallbacks(runnable);
                                counter_runnable = 0;
                                UpdateValueRisposteDate(risposte_date_guid);
                            }
                        }
                    },delay);


                }else{
                    Toast.makeText(SondaggioActivity.this,"Dai tutte le risposte!!!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Starts the question request. The dropdown adapter is created only in its success
        // callback.
        NewPartita(false);
    }

    /**
     * Joins the guids in order with commas and posts them as id. Example: {12, 7, 30} builds
     * "12,7,30," and the substring drops the trailing comma to give "12,7,30". The array must hold
     * at least one guid, which the confirm check ensures, because an empty builder would make the
     * substring end at -1.
     */
    public void UpdateValueRisposteDate(final int[] risposte_date_guid){
        StringBuilder id = new StringBuilder();
        for(int k:risposte_date_guid){
            id.append(String.valueOf(k));
            id.append(",");

        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id",id.toString().substring(0,id.toString().length()-1));
        client.post(Params.SERVER_URL + "update_value_risposte_date", params, new AsyncHttpResponseHandler() {
            // Created in onStart. Both success and failure dismiss it, then close the screen.
            ProgressDialog pdia;
            @Override
            public void onStart() {
                pdia = new ProgressDialog(SondaggioActivity.this);
                pdia.setMessage("Aggiornamento in corso...");
                pdia.setCancelable(false);
                pdia.show();
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                pdia.dismiss();
                FinePartita(2);
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                FinePartita(2);
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * UpdateScore, UpdateXY, AggiungiRisposta, Vinto and Perso are CambioRisposte callbacks with
     * empty bodies on this screen.
     */
    @Override
    public void UpdateScore(boolean ok, boolean first, int add){

    }

    @Override
    public void UpdateXY(int x,int y){

    }

    /**
     * Requests question 4 with the stored exclusion list. A successful reply is JSON with a
     * boolean esito and, when that is true, string-encoded domanda and risposte fields that are
     * parsed again as an object and an array.
     */
    @Override
    public void NewPartita(boolean continua) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("escluse",settings.getString("escluse",""));
        client.post(Params.SERVER_URL + "domanda/"+4, params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;
            @Override
            public void onStart() {
                pdia = new ProgressDialog(SondaggioActivity.this);
                pdia.setMessage("Avvio sondaggio in corso");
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
                        // esito false means no question is available, so the screen shows a toast
                        // and closes.
                        if(!esito){
                            pdia.dismiss();
                            Toast.makeText(SondaggioActivity.this,"Domande finite!!!",Toast.LENGTH_SHORT).show();
                            SondaggioActivity.this.finish();
                            return;
                        }
                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONArray jsonRisposte = new JSONArray(jsonReturn.getString("risposte"));

                        // Shorter questions get larger text: 22 dip under 75 characters, 20 dip
                        // from 75 to 149, and 18 dip from 150 up. Example: a 100-character
                        // question falls in the middle band and gets 20 dip.
                        if(jsonDomanda.getString("testo").length()<75)
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22.0f);
                        else if(jsonDomanda.getString("testo").length()>=75 && jsonDomanda.getString("testo").length()< 150)
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0f);
                        else
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18.0f);
                        domanda.setText(jsonDomanda.getString("testo"));

                        risposteGiuste = new ArrayList<Risposta>();
                        // The adapter receives the option list, the question's nrisposte value and
                        // this activity as its callback. Items are added after setAdapter, so the
                        // notifyDataSetChanged call below is what makes them appear.
                        adapter = new RisposteDateDropdown(SondaggioActivity.this, risposteGiuste,jsonDomanda.getInt("nrisposte"),SondaggioActivity.this);
                        listView.setAdapter(adapter);

                        // The confirm check treats any guid-0 entry as unanswered, so this first
                        // option counts as no choice.
                        Risposta rispostaVuota;
                        rispostaVuota = new Risposta();
                        rispostaVuota.setTesto("Scegli una risposta");
                        rispostaVuota.setValore(0);
                        rispostaVuota.setCorretta(true);
                        rispostaVuota.setTipo(3);
                        rispostaVuota.setGuid(0);
                        risposteGiuste.add(rispostaVuota);
                        for (int index = 0; index < jsonRisposte.length(); index++) {
                            JSONObject rispostaJson = jsonRisposte.getJSONObject(index);
                            Risposta r = new Risposta();
                            r.setTesto(rispostaJson.getString("description"));
                            r.setValore(rispostaJson.getInt("value"));
                            r.setGuid(rispostaJson.getInt("guid"));
                            r.setCorretta(true);
                            r.setTipo(3);
                            risposteGiuste.add(r);
                        }
                        adapter.notifyDataSetChanged();
                        pdia.dismiss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        pdia.dismiss();
                        SondaggioActivity.this.finish();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.hide();
                SondaggioActivity.this.finish();
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    @Override
    public void AggiungiRisposta(){

    }

    @Override
    public void Vinto(){

    }

    @Override
    public void Perso(){

    }

    /**
     * Returns result code 1 with tipo set to sondaggio to the starting activity, then closes.
     */
    public void FinePartita(int v) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("tipo", "sondaggio");
        setResult(1,resultIntent);
        finish();
    }

    /**
     * Stores the answer picked at position, padding with placeholders when the position is past
     * the end. Example: with an empty list and position 2, two placeholders fill indexes 0 and 1
     * and r goes to index 2; a later pick at position 1 replaces that placeholder. A null r or a
     * guid-0 pick leaves the list unchanged, so choosing the placeholder again does not clear an
     * earlier answer. The adapter is notified in every case.
     */
    @Override
    public void SetRisposaData(int position, Risposta r) {

        if (r != null) {
            if(r.getGuid()!=0) {
                if (position >= risposteDate.size()) {
                    for (int i = risposteDate.size(); i < position; i++) {
                        Risposta rispostaVuota = new Risposta();
                        rispostaVuota.setTesto("Scegli una risposta");
                        rispostaVuota.setValore(0);
                        rispostaVuota.setCorretta(true);
                        rispostaVuota.setTipo(3);
                        rispostaVuota.setGuid(0);
                        risposteDate.add(rispostaVuota);
                    }
                    risposteDate.add(r);
                } else {
                    risposteDate.set(position, r);
                }
            }
        }
        risposteDateAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending confirm step so it cannot run after the screen is destroyed.
        h.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Back asks for confirmation instead of closing. Si finishes this activity and those below it
     * in the task, then starts MainActivity; No only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder
                .setMessage(R.string.messaggio_sondaggio)
                .setCancelable(false)
                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // close the activity stack and go back to the main screen
                        finishAffinity();
                        Intent i = new Intent(SondaggioActivity.this, MainActivity.class);
                        startActivity(i);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }
}
