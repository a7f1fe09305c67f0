/*
 * Runs one timed round of the third game of a challenge. It checks locally and with the server
 * whether the player may still play, loads a question and its answers from the server, and lets
 * the player build a list of picks through the CambioRisposte callbacks; it then reveals the picks
 * one by one and scores them. A worker thread counts down the time field in 20 ms steps and
 * reports progress and the end of the round to the main thread through MyHandler. Fields such as
 * time, status_partita and vinto are shared between that thread and the UI callbacks, and
 * FinePartita clears status_partita to stop both the countdown and further scoring. Closing the
 * end dialog, or leaving through the back dialog, sends the score and remaining seconds to the
 * server with UpdateDati.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class FullscreenSfidaActivity3 extends AppCompatActivity implements CambioRisposte {

    /**
     * Holds the "account_data" preferences: onCreate reads the user id and flags from them, and
     * UpdateDati writes the played flag back.
     */
    SharedPreferences settings;

    TextView domanda, score, messaggio, current;
    Button conferma;
    ProgressBar tempo;
    private MyThread thr;


    private ListView listView;

    /**
     * Remaining time in milliseconds. NewPartita sets it to secondi times 1000, MyThread lowers it
     * by 20 on each step, and UpdateDati reports it divided by 1000.
     */
    public int time; // tempo di gioco
    /**
     * id_sfida, gioco_guid and secondi come from the launching intent. CheckGioco, NewPartita and
     * onBackPressed parse secondi, the allowed time in whole seconds, with Integer.valueOf.
     */
    String  id_sfida, guid, gioco_guid, secondi;
    public int xtouch,ytouch;

    private RisposteDateList risposteDateAdapter;
    private RisposteDateDropdown adapter;

    /**
     * risposteGiuste holds the answers offered for picking, with a placeholder first; risposteDate
     * holds the player's picks by position.
     */
    private ArrayList<Risposta> risposteGiuste, risposteDate;

    /**
     * Value for the progress bar on a 0 to 100 scale, where 100 stands for 120 seconds left.
     */
    private float progressStatus;

    /**
     * It is created along with the activity on the main thread, so runnables and messages that
     * MyThread posts to it run on the UI thread.
     */
    private Handler handler = new MyHandler();

    public long scoreValue;

    /**
     * Stays true while the round accepts points and the countdown runs; FinePartita sets it to
     * false.
     */
    public boolean status_partita = true;
    public boolean vinto = false;
    public boolean continua_partita = false;

    /**
     * h drives the reveal sequence started by conferma. delay is the gap between reveals in
     * milliseconds, counter_runnable is the index of the next pick to reveal, and beccato records
     * that a pick has already scored.
     */
    Handler h = new Handler();
    Runnable  runnable;
    int delay = 600;
    int counter_runnable = 0;
    Boolean beccato = false;
    /**
     * giocato is the local flag saying the game was already played, stored under id_sfida + "_" +
     * guid + "_3".
     */
    Boolean giocato = false;
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_sfida);



        // get appbar
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.hide();

        id_sfida = getIntent().getStringExtra("id_sfida");
        gioco_guid = getIntent().getStringExtra("gioco_guid");
        secondi  =  getIntent().getStringExtra("secondi");

        domanda = (TextView)findViewById(R.id.domanda);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        domanda.setTypeface(cronos);

        score = (TextView)findViewById(R.id.score);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        score.setTypeface(badaboom);

        current = (TextView)findViewById(R.id.cru);
        current.setTypeface(badaboom);

        listView = (ListView)findViewById(R.id.risposte);

        tempo = (ProgressBar)findViewById(R.id.tempo);
        tempo.setScaleY(3f);

        conferma = (Button)findViewById(R.id.conferma);
        conferma.setVisibility(View.VISIBLE);
        conferma.setTypeface(badaboom);

        risposteDate = new ArrayList<>();
        risposteDateAdapter = new RisposteDateList(this,risposteDate);

        // Checks the picks, then reveals them one after another 600 ms apart, scoring only the
        // first pick whose value equals the list maximum.
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean procedi = true;
                // The reveal starts only if at least one pick exists, none is still a placeholder
                // with guid 0, and there are no fewer picks than the dropdown adapter's count.
                if(risposteDateAdapter.getCount() > 0){
                    for (int i = 0; i < risposteDateAdapter.getCount(); i++){
                        if(risposteDateAdapter.getItem(i).getGuid() == 0 || risposteDateAdapter.getCount() < adapter.getCount()){
                            procedi = false;
                            break;
                        }
                    }
                } else{
                    procedi = false;
                }
                if(procedi){
                    // Collects the pick guids in order for UpdateValueRisposteDate. Disabling
                    // conferma stops a second tap from starting another sequence.
                    final int[] risposte_date_guid = new int[risposteDateAdapter.getCount()];
                    conferma.setEnabled(false);
                    h.postDelayed(
                            new Runnable() {
                        @Override
                        public void run() {

                            // Points depend on where the top-valued pick sits: first gives 150,
                            // second 100, third 50. For example, values 40, 90, 90 with a maximum
                            // of 90 score 0, then 100, then 0, because beccato is already set.
                            // Picks after the third always score 0.
                            if(counter_runnable == 0 && (risposteDateAdapter.getItem(counter_runnable).getValore() == risposteDateAdapter.getMax()) && !beccato) {
                                UpdateScore2(true,false,false);
                                beccato = true;
                            } else if(counter_runnable == 1 && (risposteDateAdapter.getItem(counter_runnable).getValore() == risposteDateAdapter.getMax()) && !beccato) {
                                UpdateScore2(false,true,false);
                                beccato = true;
                            } else if(counter_runnable == 2 && (risposteDateAdapter.getItem(counter_runnable).getValore() == risposteDateAdapter.getMax()) && !beccato) {
                                UpdateScore2(false,false,true);
                                beccato = true;
                            } else{
                                UpdateScore2(false,false,false);
                            }

                            risposte_date_guid[counter_runnable] = risposteDateAdapter.getItem(counter_runnable).getGuid();

                            counter_runnable++;
                            // Keeps a reference to this runnable so it can post itself again and
                            // later be removed.
                            runnable = this;
                            // After the last pick the counter is reset for a later run, the guids
                            // go to the server, and the end dialog opens with type 2.
                            if(counter_runnable < risposteDateAdapter.getCount()) {

                                if(counter_runnable == 0){
                                    h.postDelayed(runnable, 0);
                                }else{
                                    h.postDelayed(runnable, delay);
                                }

                            } else{
                                h.removeCallbacks(runnable);
                                counter_runnable = 0;
                                UpdateValueRisposteDate(risposte_date_guid);
                                FinePartita(2);
                            }
                        }
                    }, delay);
                } else{
                    Toast.makeText(FullscreenSfidaActivity3.this, "Dai tutte le risposte!!!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        guid = settings.getString("user_id","");
        giocato = settings.getBoolean(id_sfida+"_"+guid+"_3",false);
        deactive_audio = settings.getBoolean("deactive_audio", false);
        deactive_effetti = settings.getBoolean("deactive_effetti", false);
        // The preferences must be read before CheckGioco, because it uses giocato and guid.
        CheckGioco();

    }
        /**
         * Chooses which panel to show. The message panel r3 appears when no seconds remain or the
         * local flag is set; otherwise the server decides. Only an esito of true shows the game
         * panels and starts NewPartita, and any network or parse failure closes the activity.
         */
        public void CheckGioco(){

            final RelativeLayout r1 = (RelativeLayout)findViewById(R.id.touchView);
            final RelativeLayout r2 = (RelativeLayout)findViewById(R.id.touchView2);
            final RelativeLayout r3 = (RelativeLayout)findViewById(R.id.touchView3);
            messaggio = (TextView)findViewById(R.id.messaggio);
            Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
            messaggio.setTypeface(badaboom);
            r1.setVisibility(View.GONE);
            r2.setVisibility(View.GONE);
            r3.setVisibility(View.GONE);
            if(Integer.valueOf(secondi) == 0){
                messaggio.setText("Il tempo e' scaduto!!!");
                r3.setVisibility(View.VISIBLE);
            }else if(giocato){
                messaggio.setText("Hai gia' fatto questo gioco!!!");
                r3.setVisibility(View.VISIBLE);
            }
            else{
                // controllo da server se il gioco e' stato fatto
                AsyncHttpClient client = new AsyncHttpClient();
                RequestParams params = new RequestParams();
                params.put("guid",guid);
                params.put("id_sfida",id_sfida);
                params.put("gioco","3");
                client.post(Params.SERVER_URL + "check_gioco", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {  }

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] response) {
                        try {
                            // JSON Object
                            String decodedDataUsingUTF8 = new String(response, "UTF-8");
                            try {
                                JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                                Boolean esito = jsonReturn.getBoolean("esito");
                                // An esito of false from check_gioco means the server already has
                                // this game recorded for the user.
                                if(!esito){
                                    messaggio.setText("Hai gia' fatto questo gioco!!!");
                                    r3.setVisibility(View.VISIBLE);
                                } else{
                                    r1.setVisibility(View.VISIBLE);
                                    r2.setVisibility(View.VISIBLE);
                                    r3.setVisibility(View.GONE);
                                    NewPartita(false);
                                }
                            } catch (JSONException e) {
                                Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                                finish();
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                        Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onRetry(int i) {
                    }
                });
            }
        }
        /**
         * Sends the chosen guids as one comma-separated string, so {12, 7, 30} becomes "12,7,30".
         */
        public void UpdateValueRisposteDate(int[] risposte_date_guid){

            StringBuilder sb = new StringBuilder();
            for (int element : risposte_date_guid) {
                sb.append(String.valueOf(element));
                sb.append(",");
            }

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Cutting the last character drops the trailing comma; this needs at least one guid,
            // which the check in conferma ensures.
            params.put("id", sb.toString().substring(0, sb.toString().length()-1));
            client.post(Params.SERVER_URL + "update_value_risposte_date", params, new AsyncHttpResponseHandler() {

                // The progress dialog is created in onStart and dismissed on success or failure,
                // so it covers the screen only while the request runs.
                ProgressDialog pdia;

                @Override
                public void onStart() {
                    pdia = new ProgressDialog(FullscreenSfidaActivity3.this);
                    pdia.setMessage("Aggiornamento in corso...");
                    pdia.setCancelable(false);
                    pdia.show();
                }
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    pdia.dismiss();
                }
                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    pdia.dismiss();
                }
                @Override
                public void onRetry(int i) {
                }
            });
        }

        /*  INTERFACCIA FINE PARTITA */

        public void FinePartita(int tipo){

            // Type 1 means time ran out and type 2 that the picks were revealed or the round was
            // won. Clearing status_partita first ends MyThread's loop and makes later score calls
            // add nothing.
            status_partita = false;

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.myDialog);
            LayoutInflater inflater = LayoutInflater.from(this);
            final View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
            dialogBuilder.setView(dialogView);

            TextView message = (TextView) dialogView.findViewById(R.id.message);
            TextView tscore = (TextView) dialogView.findViewById(R.id.score);
            Button ripeti = (Button)dialogView.findViewById(R.id.ripeti);
            Button esci = (Button)dialogView.findViewById(R.id.exit);

            Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
            message.setTypeface(badaboom);
            tscore.setTypeface(badaboom);
            ripeti.setTypeface(badaboom);
            esci.setTypeface(badaboom);

            // Type 1 plays a clock sound and type 2 plays applause, unless effects are turned off
            // in the preferences.
            if(tipo == 1){
                tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));
                message.setText("Tempo Scaduto!!!");
                if(!deactive_effetti) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }

            } else if(tipo == 2){
                message.setText("Grazie!!!");
                score.setText("SCORE "+ String.valueOf(scoreValue));
                tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));
                if(!deactive_effetti) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }

            }

            // The repeat button is hidden and the dialog cannot be cancelled, so the only way out
            // is Chiudi, which submits the score through UpdateDati and closes the activity.
            ripeti.setVisibility(View.GONE);
            final AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.setCancelable(false);
            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            alertDialog.show();

            esci.setText("Chiudi");
            esci.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    UpdateDati();
                    FullscreenSfidaActivity3.this.finish();
                }
            });
        }
        /* FINE INTERFACCIA FINE PARTITA */
                              /* INTERFACCIA NUOVO GIOCATORE */
    @Override
    public void NewPartita(boolean continua){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("gioco_guid", gioco_guid);

        // Requests a question for gioco_guid. An esito of false means no question is left, and the
        // activity closes.
        client.post(Params.SERVER_URL + "domanda/3", params, new AsyncHttpResponseHandler() {

            ProgressDialog pdia;
            JSONObject jsonDomanda;
            JSONArray jsonRisposte;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenSfidaActivity3.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                try {
                    // JSON Object
                    String decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            pdia.dismiss();
                            Toast.makeText(FullscreenSfidaActivity3.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        jsonRisposte = new JSONArray(jsonReturn.getString("risposte"));

                        // Sizes the question by its length: under 75 characters gets 22dip, 75 to
                        // 149 gets 20dip, and 150 or more gets 18dip.
                        if(jsonDomanda.getString("testo").length() < 75){
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
                        } else if(jsonDomanda.getString("testo").length() >= 75 && jsonDomanda.getString("testo").length() < 150){
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                        }else{
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                        }
                        domanda.setText("Hai 3 chances per indovinare il più votato:\n\n"+ jsonDomanda.getString("testo"));

                        // One list backs both adapters: risposteDateAdapter gets it through
                        // setTutte, and the dropdown shows it.
                        risposteGiuste = new ArrayList<>();
                        risposteDateAdapter.setTutte(risposteGiuste);


                        adapter = new RisposteDateDropdown(FullscreenSfidaActivity3.this, risposteGiuste, jsonDomanda.getInt("nrisposte"), FullscreenSfidaActivity3.this);

                        listView.setAdapter(adapter);


                        // The first entry is a placeholder with guid 0 and value 0. Guid 0 means
                        // "no choice" both in SetRisposaData and in the conferma check.
                        Risposta r0 = new Risposta();
                        r0.setTesto("Scegli una risposta");
                        r0.setValore(0);
                        r0.setCorretta(true);
                        r0.setTipo(3);
                        r0.setGuid(0);
                        risposteGiuste.add(r0);

                        for(int  i2 = 0; i2<  jsonRisposte.length();i2++ ){

                            JSONObject rispostaJson = jsonRisposte.getJSONObject(i2);
                            Risposta r = new Risposta();
                            r.setTesto(rispostaJson.getString("description"));
                            r.setValore(rispostaJson.getInt("value"));
                            r.setGuid(rispostaJson.getInt("guid"));
                            r.setCorretta(true);
                            r.setTipo(3);
                            risposteGiuste.add(r);

                        }

                        adapter.notifyDataSetChanged();

                        scoreValue = 0;
                        // For 120 seconds, time becomes 120000 ms and progressStatus becomes
                        // 120000 / 1200 = 100, a full bar. The integer division drops any fraction
                        // before the value is stored as a float.
                        time = Integer.valueOf(secondi) * 1000;
                        progressStatus = (time/1200);
                        vinto = false;
                        score.setText("SCORE "+String.valueOf(scoreValue));
                        tempo.setProgress((int)progressStatus);
                        adapter.notifyDataSetChanged();

                        // status_partita must be true before the thread starts, or its loop exits
                        // at once.
                        status_partita = true;
                        thr = new MyThread(handler);
                        thr.start();

                        pdia.dismiss();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        pdia.dismiss();
                        finish();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    pdia.dismiss();
                    finish();
                }
            }
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.hide();
                finish();
            }
            @Override
            public void onRetry(int i) {
            }
        });
    }

    @Override
    public void AggiungiRisposta() {

    }


    /**
     * Records a pick for a row. A non-null pick with a nonzero guid is stored at that position,
     * with placeholders filling any gap first: with an empty list and position 2, placeholders go
     * to 0 and 1 and the pick to 2. A null or guid-0 pick leaves the list as it is.
     */
    @Override
    public void SetRisposaData(int position, Risposta r) {
        if(r != null && r.getGuid() != 0){
            if(position >= risposteDate.size()){
                for(int i = risposteDate.size(); i< position; i++){
                    Risposta r0 = new Risposta();
                    r0.setTesto("Scegli una risposta");
                    r0.setValore(0);
                    r0.setCorretta(true);
                    r0.setTipo(3);
                    r0.setGuid(0);
                    risposteDate.add(r0);
                }
                risposteDate.add(r);
            } else{
                risposteDate.set(position,r);
            }
        }
        risposteDateAdapter.notifyDataSetChanged();
    }



    @Override
    public void Vinto() {

        // Setting vinto ends MyThread's loop, which then sends end type 2.
        vinto = true;
    }

    @Override
    public void Perso() {
    }

    /**
     * Awards 50 when ok and first are both true, 10 when only ok is true, and 0 otherwise, and
     * only while status_partita is true. The label is refreshed either way.
     */
    @Override
    public void UpdateScore(boolean ok, boolean first, int add) {

        long ptemp = 0;

        if(status_partita) {

            if (ok && !first) {
                ptemp = 10;
            } else if (ok && first) {
                ptemp = 50;
            }

            scoreValue = scoreValue + ptemp;
            PunteggioCorrente(ptemp, true, add);
        }

        score.setText("SCORE "+String.valueOf(scoreValue));
    }

    /**
     * Awards 150, 100 or 50 for the first true flag in that order, or 0 if none is true. first
     * also selects the large label and applause in PunteggioCorrente, and a zero award still shows
     * "0" in the wrong-answer colour.
     */
    public void UpdateScore2(boolean first, boolean second, boolean third) {

        long ptemp = 0;

        if(status_partita) {
            if (first) {
                ptemp = 150;
            } else if (second) {
                ptemp = 100;
            } else if(third){
                ptemp = 50;
            }

            scoreValue = scoreValue + ptemp;
            PunteggioCorrente(ptemp, first, 1);
        }

        score.setText("SCORE "+String.valueOf(scoreValue));
    }

    @Override
    public void UpdateXY(int x, int y) {

        // Keeps x at least 300 px from the right edge, so on a 1080 px wide screen x 900 becomes
        // 780; y is moved up by 100 px.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        if(x > (outMetrics.widthPixels - 300)){
            xtouch = outMetrics.widthPixels - 300;
        }  else{
            xtouch = x;
        }
        ytouch = (y - 100);


    }


    /**
     * Shows the points just gained as a label near the middle of the screen, then animates it
     * away.
     */
    public void PunteggioCorrente(long p, boolean first, int add){ // mostro a video il punteggio corrente

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight = getResources().getDisplayMetrics().heightPixels;
        // The margins centre a 64 px box: on a 1080 by 1920 screen they are 508 on the left and
        // 928 on top.
        mWidth = (mWidth - 64)/2;
        mHeight = (mHeight - 64)/2;

        lp.setMargins(mWidth, mHeight, 0, 0);

        current.setLayoutParams(lp);

        String v;
        // A positive value shows as "+ p"; zero or less shows the bare number in the wrong-answer
        // colour.
        if(p > 0){
            v = "+ "+String.valueOf(p);
            if(first) {
                current.setTextColor(getResources().getColorStateList(R.color.corretta));
                if(!deactive_effetti) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }
            } else{
                current.setTextColor(getResources().getColorStateList(R.color.corretta2));
            }

        }else{
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }
        // A first-place award uses 64sp text; anything else uses 36sp.
        if(first) {
            current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        }else{
            current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        }
        current.setText(v);
//        campo corretta visibile
        current.setVisibility(View.VISIBLE);
//      animazione
        Animation animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim);
        animCorretta.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
                // The label is marked with transient state only while the animation runs, and it
                // is hidden when the animation ends.
                current.setHasTransientState(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                current.setHasTransientState(false);

                current.setVisibility(View.GONE);
            }
        });
        current.startAnimation(animCorretta);
    }

    public boolean check_vittoria(){
        return vinto;
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // killRunnable ends the countdown loop and quits the thread's looper so the thread does
        // not outlive the activity. Removing h's callbacks stops any reveal step still pending.
        if (thr != null) {
            handler.removeCallbacks(thr);
            thr.killRunnable();
        }
        h.removeCallbacksAndMessages(null);
        super.onDestroy();

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onBackPressed()
    {

        // The confirmation appears only when time was granted and the local flag is not set;
        // otherwise back works as usual.
        if((Integer.valueOf(secondi) > 0) && !giocato){// solo se ci sono secondi a disposizione
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            // set title
            alertDialogBuilder.setTitle(R.string.app_name);

            // set dialog message
            alertDialogBuilder
                    .setMessage("Vuoi abbandonare il gioco 3?")
                    .setCancelable(false)
                    .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                        // Closes the task's activities, submits the current score and remaining
                        // seconds, and opens the challenge screen for the same id_sfida.
                        public void onClick(DialogInterface dialog, int id) {
                            finishAffinity();
                            Intent i = new Intent(FullscreenSfidaActivity3.this,SfidaActionActivity.class);
                            i.putExtra("id_sfida",id_sfida);
                            UpdateDati();
                            startActivity(i);

                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // if this button is clicked, just close
                            // the dialog box and do nothing
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

        } else {
            super.onBackPressed();
        }
    }
        /**
         * Reports the score and the whole seconds left, so 37460 ms left sends 37. Only an esito
         * of true sets the local flag that CheckGioco reads to block another attempt.
         */
        public void UpdateDati(){

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id_sfida",id_sfida);
        params.put("user_id",guid);
        params.put("gioco","3");
        params.put("score",scoreValue);

        int tsecondi = time/1000;
        params.put("secondi",tsecondi);
        client.post(Params.SERVER_URL + "update_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {  }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                try {
                    // JSON Object
                    String decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        Boolean esito = jsonReturn.getBoolean("esito");

                        if(!esito){
                            Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();


                        } else{
                            // commit writes the flag synchronously, before the callback returns.
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(id_sfida+"_"+guid+"_3",true); // dico che ho fatto il gioco 3 in questa partita
                            editor.commit();

                        }
                    } catch (JSONException e) {
                        Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(FullscreenSfidaActivity3.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRetry(int i) {
            }
        });

    }


    /**
     * A message whose "fp" entry is above 0 opens the end dialog with that type, on the main
     * thread.
     */
    private class MyHandler extends Handler {


        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle.containsKey("fp")){
                int value = bundle.getInt("fp");
                if (value > 0){
                    FinePartita(value);
                }

            }
        }
    }

    /**
     * Countdown thread. Every 20 ms it lowers time and posts a progress update, and it stops when
     * time runs out, the round ends, vinto is set, or killRunnable is called.
     */
    class MyThread extends Thread {

        private boolean killMe = false;
        private Looper looper;

        private Handler handler;

        public MyThread(Handler handler){this.handler = handler;}

        public void run(){
            // The thread prepares its own Looper so that, after the countdown, it waits in
            // Looper.loop until killRunnable quits it.
            Looper.prepare();
            looper = Looper.myLooper();


            while(((time > 0) && status_partita && !check_vittoria() && !killMe)){
                // Uses the same scale as NewPartita: 120000 ms maps to 100 and 60000 ms to 50.
                progressStatus = ((time * 100)/120000);
                try {
                    Thread.sleep(20);

                    time = time -20;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    public void run() {
                        tempo.setProgress((int)progressStatus);
                    }
                });
            }


            if(!killMe){
                // time starts as whole seconds in milliseconds and drops by 20, so it reaches
                // exactly 0. The time-out end is sent only if nothing else ended the round first.
                if((time == 0) && status_partita){
                    finePartita(1);
                }

                if(check_vittoria()) {
                    finePartita(2);
                }

                // Skipped when the thread was killed, so a quit looper is never entered.
                Looper.loop();
            }

        }

        private void killRunnable(){
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Passes the end type to the main thread in an "fp" bundle entry, because FinePartita
         * builds a dialog and must run there.
         */
        private void finePartita(int f){
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }
}
