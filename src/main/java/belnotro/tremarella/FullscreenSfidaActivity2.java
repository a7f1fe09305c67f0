/*
 * Runs one timed round of challenge game 2: it asks the server whether the player may still play,
 * loads a question with seven answers, and counts down until time runs out or the won or lost flag
 * is set. onCreate reads the challenge id, game id and seconds from the Intent, and the player id
 * and played flag from the account_data preferences; CheckGioco then either shows a blocking
 * message or calls NewPartita. NewPartita fills the Risposte adapter, which also receives this
 * activity, and starts MyThread. MyThread lowers the shared time field every 20 ms and posts
 * progress to the main-thread MyHandler, then sends a message that makes FinePartita show the
 * result dialog. Closing that dialog, or confirming the back prompt, calls UpdateDati to post the
 * score and remaining seconds and, on success, store the played flag.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.Risposte;
import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;

public class FullscreenSfidaActivity2 extends AppCompatActivity implements CambioRisposte{

    /**
     * Timer bar; its value is kept on a 0 to 100 scale by progressStatus.
     */
    ProgressBar tempo;
    TextView messaggio;
    /**
     * Remaining time in milliseconds, written by the timer thread and read on the main thread by
     * UpdateDati. It starts at secondi * 1000 in NewPartita and drops by 20 per timer tick.
     */
    public int time;
    /**
     * Created while the activity is constructed on the main thread, so its no-argument Handler
     * binds to the main Looper and the timer thread can use it to reach the UI.
     */
    private Handler handler = new MyHandler();
    /**
     * Bar value computed against a fixed 120 s scale: 120000 ms gives 100 and 60000 ms gives 50,
     * whatever secondi is.
     */
    private float progressStatus;
    private ListView listView;
    /**
     * risposteList and risposteCheck are filled with the same seven Risposta objects, so a change
     * to one answer shows in both lists.
     */
    private List<Risposta> risposteList;
    private Risposte adapter;
    private List<Risposta> risposteCheck;
    /**
     * Points earned this round, reset to 0 by NewPartita and sent to the server by UpdateDati.
     */
    public long scoreValue;
    String id_sfida, guid, gioco_guid,secondi;
    /**
     * status_partita is true while a round is running; FinePartita clears it, which stops the
     * timer loop and makes UpdateScore add nothing more. vinto and perso are set by Vinto and
     * Perso and polled by the timer thread.
     */
    public boolean status_partita= true, vinto = false, perso = false;
    TextView domanda, score, current;
    /**
     * Position for the floating score label, stored by UpdateXY and read by PunteggioCorrente.
     */
    public int xtouch,ytouch;
    SharedPreferences settings;
    /**
     * giocato comes from a preference key built as id_sfida + "_" + guid + "_2". Example:
     * challenge "15" and user "abc" give "15_abc_2". UpdateDati writes this key once the server
     * has accepted the result.
     */
    Boolean giocato = false, deactive_audio = false, deactive_effetti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_sfida);

        getSupportActionBar().hide();

        /* recupero dati del giocatore */

        id_sfida    = getIntent().getStringExtra("id_sfida");
        // The values read here are never checked for null; secondi must be a decimal integer
        // string, because CheckGioco and onBackPressed parse it with Integer.valueOf.
        gioco_guid  = getIntent().getStringExtra("gioco_guid");
        secondi     = getIntent().getStringExtra("secondi");

        domanda = (TextView) findViewById(R.id.domanda);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        domanda.setTypeface(cronos);

        score = (TextView) findViewById(R.id.score);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        score.setTypeface(badaboom);

        current = (TextView) findViewById(R.id.cru);
        current.setTypeface(badaboom);

        listView = (ListView) findViewById(R.id.risposte);

        tempo = (ProgressBar) findViewById(R.id.tempo);
        // Stretches the bar vertically three times so it reads as a thick strip.
        tempo.setScaleY(3f);

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        guid = settings.getString("user_id", "");
        // A true value here means this device has already sent a result for this challenge and
        // user, so CheckGioco refuses to start.
        giocato = settings.getBoolean(id_sfida+"_"+guid+"_2",false);
        deactive_audio = settings.getBoolean("deactive_audio",false);
        deactive_effetti = settings.getBoolean("deactive_effetti",false);

        // All UI references are bound before this call, since the network callbacks and the round
        // setup use them.
        CheckGioco();

    }

    public void CheckGioco(){

        // The three overlays are hidden first, and exactly one outcome makes some of them visible:
        // r3 carries the blocking message, while r1 and r2 are shown only when a round starts.
        final RelativeLayout r1 = (RelativeLayout) findViewById(R.id.touchView);
        final RelativeLayout r2 = (RelativeLayout) findViewById(R.id.touchView2);
        final RelativeLayout r3 = (RelativeLayout) findViewById(R.id.touchView3);



        messaggio = (TextView) findViewById(R.id.messaggio);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        messaggio.setTypeface(badaboom);

        r1.setVisibility(View.GONE);
        r2.setVisibility(View.GONE);
        r3.setVisibility(View.GONE);

        // Order of checks: an expired challenge (0 seconds) wins over the local played flag, and
        // only when both pass is the server asked.
        if (Integer.valueOf(secondi) == 0) {
            messaggio.setText("Il tempo e' scaduto!!!");
            r3.setVisibility(View.VISIBLE);
        } else {
            if (giocato) {
                messaggio.setText("Hai gia' fatto questo gioco!!!");
                r3.setVisibility(View.VISIBLE);
            } else {
                final AsyncHttpClient client = new AsyncHttpClient();

                RequestParams params = new RequestParams();
                params.put("guid", guid);
                params.put("id_sfida", id_sfida);
                params.put("gioco", "2");

                // The server's esito decides whether the player may play. false means the game is
                // already done; true opens the play overlays and starts the round.
                client.post(Params.SERVER_URL + "check_gioco", params, new AsyncHttpResponseHandler() {

                    @Override
                    public void onStart() {
                        // called before request is started
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        String decodedDataUsingUTF8 = null;
                        try {
                            decodedDataUsingUTF8 = new String(response, "UTF-8");
                            try {
                                JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                                Boolean esito = jsonReturn.getBoolean("esito");
                                if (!esito) {
                                    messaggio.setText("Hai gia' fatto questo gioco!!!");
                                    r3.setVisibility(View.VISIBLE);
                                } else {
                                    r1.setVisibility(View.VISIBLE);
                                    r2.setVisibility(View.VISIBLE);
                                    r3.setVisibility(View.GONE);
                                    // Only reached when the server allows play, so the round
                                    // request runs after this check has succeeded.
                                    NewPartita(false);
                                }

                            } catch (JSONException e) {
                                // A reply that cannot be parsed, or that lacks esito, closes the
                                // activity instead of leaving the overlays hidden.
                                Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                                finish();
                                e.printStackTrace();
                            }
                        } catch (UnsupportedEncodingException e) {
                            Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        // Any HTTP failure also ends the activity, so the round never starts
                        // without server confirmation.
                        finish();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                        // called when request is retried
                    }
                });
            }
        }

    }

    public void FinePartita(int v){

        // Clearing this first stops the timer loop and freezes UpdateScore before the dialog
        // appears.
        status_partita = false;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity2.this, R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(FullscreenSfidaActivity2.this);
        View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
        dialogBuilder.setView(dialogView);

        final TextView message = (TextView) dialogView.findViewById(R.id.message);
        final TextView tscore = (TextView) dialogView.findViewById(R.id.score);
        final Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
        final Button esci = (Button) dialogView.findViewById(R.id.exit);

        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);

        // v comes from the timer thread through MyHandler: 1 means time ran out, 2 a win, and any
        // other value a loss. Only the win and loss branches also refresh the on-screen score.
        if (v == 1) { // fine del tempo
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            if (!deactive_effetti) {
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity2.this, R.raw.clock_tick5);
                mp.setLooping(false);
                // The player is released when playback completes, so these fire-and-forget sounds
                // need no further cleanup here.
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        } else if (v == 2) { //vincita

            message.setText("Hai Vinto!!!");
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if (!deactive_effetti) {
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity2.this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        } else { // perdita

            message.setText("Hai Sbagliato!!!");
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if (!deactive_effetti) {
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity2.this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }

        // The replay button in the shared finish layout is hidden, so the only exit is the close
        // button below.
        ripeti.setVisibility(View.GONE);

        final AlertDialog alertDialog = dialogBuilder.create();
        // Back cannot dismiss the result dialog, so the result is only sent through the close
        // button.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        esci.setText("Chiudi");

        esci.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View arg0) {
                alertDialog.dismiss();
                // The score is posted before finish(). UpdateDati's callbacks may still run after
                // the activity is closing.
                UpdateDati();
                finish();
            }
        });

    }

    public void NewPartita(boolean continua){

        final AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        // The question set is chosen by gioco_guid from the Intent. The response must carry esito,
        // plus domanda and risposte as JSON-encoded strings that are parsed a second time below.
        params.put("gioco_guid", gioco_guid);

        client.post(Params.SERVER_URL + "domanda/2", params, new AsyncHttpResponseHandler() {

            ProgressDialog pdia;

            @Override
            public void onStart() {
                // A non-cancelable progress dialog blocks input until the question is loaded;
                // every path in onSuccess and onFailure dismisses it.
                pdia = new ProgressDialog(FullscreenSfidaActivity2.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String decodedDataUsingUTF8 = null;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        final JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // esito false means no questions are left, and the activity closes without
                        // starting a timer.
                        if (!esito) {
                            pdia.dismiss();
                            Toast.makeText(FullscreenSfidaActivity2.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONArray jsonRisposte = new JSONArray(jsonReturn.getString("risposte"));

                        // Font size by question length: under 75 characters gives 22dp, 75 to 149
                        // gives 20dp, and 150 or more gives 18dp. A 100-character question
                        // therefore shows at 20dp.
                        if (jsonDomanda.getString("testo").length() < 75) domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                        else if (jsonDomanda.getString("testo").length() >= 75 && jsonDomanda.getString("testo").length() < 150) domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        else domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                        domanda.setText(jsonDomanda.getString("testo"));

                        risposteList = new ArrayList<>();
                        risposteCheck = new ArrayList<>();
                        // The adapter is built over the still-empty lists. The lists are filled
                        // afterwards, and notifyDataSetChanged below makes them appear.
                        adapter = new Risposte(FullscreenSfidaActivity2.this, risposteList, risposteCheck, FullscreenSfidaActivity2.this, jsonDomanda.getInt("modalita"));
                        listView.setAdapter(adapter);

                        // Reads exactly seven answers; a shorter array makes getJSONObject throw,
                        // and the catch below closes the activity. Every answer starts as not
                        // correct and of type 2.
                        for (int i = 0; i < 7; i++) {
                            JSONObject rispostaJson = jsonRisposte.getJSONObject(i);
                            Risposta r = new Risposta();
                            r.setTesto(rispostaJson.getString("description"));
                            r.setValore(rispostaJson.getInt("value"));
                            r.setCorretta(false);
                            r.setTipo(2);
                            r.setGuid(rispostaJson.getInt("guid"));
                            risposteList.add(r);
                            risposteCheck.add(r);
                        }

                        scoreValue = 0L;
                        // Since 1000 is a multiple of 20, the timer's 20 ms steps always land
                        // exactly on 0, which finePartita(1) relies on. Example: 30 s gives 30000
                        // ms and 1500 ticks.
                        time = Integer.valueOf(secondi)*1000;
                        // Integer division on the same 120 s scale as the thread: 30000 / 1200 =
                        // 25, so a 30-second round starts with the bar a quarter full.
                        progressStatus = time/1200;
                        perso = false;
                        vinto = false;
                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);
                        adapter.notifyDataSetChanged();
                        // The round state is reset before the thread starts, because the thread's
                        // loop condition reads these fields immediately.
                        status_partita = true;

                        /* avvio del thread del timer */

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
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                pdia.dismiss();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });


    }

    public void AggiungiRisposta(){}

    @Override
    public void SetRisposaData(int position, Risposta r) {}

    public void Vinto(){
        vinto = true;
    }

    public void Perso(){
        perso = true;
    }

    /**
     * Only correct answers score, and only while the round runs: a first answer is worth 50 and
     * later ones 10. Example: first correct, then two more correct gives 50 + 10 + 10 = 70. A
     * wrong answer adds 0 but still refreshes the label.
     */
    public void UpdateScore(boolean ok, boolean first, int add){

        long ptemp = 0;

        if (status_partita) {
            if (ok) {
                if (first) ptemp = 50;
                else ptemp = 10;
                PunteggioCorrente(ptemp, first);
            }
            scoreValue += ptemp;
        }
        score.setText("SCORE " + String.valueOf(scoreValue));

    }

    /**
     * Clamps the label so it starts at least 300 px from the right edge and sits 100 px above the
     * touch. Example on a 1080 px wide screen: x 900 becomes 780, and y 500 becomes 400.
     */
    public void UpdateXY(int x, int y){

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        if (x > (outMetrics.widthPixels - 300)) xtouch = outMetrics.widthPixels - 300;
        else xtouch = x;

        ytouch = y - 100;
    }

    public void PunteggioCorrente(long p, boolean first){
        final String v;
        RelativeLayout.LayoutParams lp =  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // The 64 px shift is written back to xtouch, so each call without a fresh UpdateXY moves
        // the label another 64 px left.
        xtouch = xtouch - 64;

        lp.setMargins(xtouch, ytouch, 0, 0);
        current.setLayoutParams(lp);
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        // Positive points show as "+ p" in the corretta2 color; a first answer switches to the
        // corretta color at 64sp and plays applause unless effects are off. A value of 0 or less
        // shows in the errata color.
        if (p > 0){
            v = "+ "+String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta2));
            if(first) {
                current.setTextColor(getResources().getColorStateList(R.color.corretta));
                current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
                if (!deactive_effetti) {
                    final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity2.this, R.raw.applause10);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }
            }
        }else{
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }

        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta;

        if (p > 0 && first) animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim_long);
        else animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim_long);

        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Transient state keeps the view from being recycled or reset while the animation
                // runs; the end callback clears it and hides the label.
                current.setHasTransientState(true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                current.setHasTransientState(false);
                current.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        current.startAnimation(animCorretta);

    }

    public boolean check_vittoria(){
        return vinto;
    }

    public boolean check_sconfitta(){
        return perso;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {

        // Setting killMe ends the timer loop on its next check and skips the end-of-round
        // messages. Quitting the looper releases the thread if it is already parked in
        // Looper.loop().
        if (thr != null) {
            handler.removeCallbacks(thr);
            thr.killRunnable();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Countdown worker that owns its own Looper so that, after reporting the outcome, it waits in
     * Looper.loop() until killRunnable quits it.
     */
    class MyThread extends Thread {

        private Handler handler; private boolean killMe = false;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {

            // Gives this thread its own Looper. When not killed, the thread ends up in
            // Looper.loop() after reporting the result, until killRunnable quits it.
            Looper.prepare();
            looper = Looper.myLooper();

            // Runs until time hits 0, the round is closed, a win or loss flag is set, or the
            // activity is destroyed, whichever happens first.
            while (time > 0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe) {

                // Computed before the sleep, so each posted bar value reflects the time before the
                // 20 ms decrement.
                progressStatus = time * 100 / 120000;

                try {
                    Thread.sleep(20);
                    time = time - 20;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Views may only be touched on the main thread, so each tick posts the bar update
                // through the main-looper handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tempo.setProgress((int) progressStatus);
                    }
                });

            }

            if (!killMe) {

                // time == 0 only after a natural countdown, and status_partita is still true only
                // if FinePartita has not already closed the round.
                if (time == 0 && status_partita) {
                    finePartita(1);
                }

                // Each flag is checked separately, so every set flag sends its own finePartita
                // message.
                if (check_vittoria()) finePartita(2);
                if (check_sconfitta()) finePartita(3);


                Looper.loop();
            }
        }

        private void killRunnable(){
            this.killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Sends the outcome code under the "fp" key, so FinePartita runs on the main thread where
         * MyHandler lives.
         */
        private void finePartita(int f){

            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }

    }

    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();

            if (bundle.containsKey("fp")){

                final int value = bundle.getInt("fp");

                // Messages without "fp", or with a code of 0 or less, are ignored.
                if (value > 0) FinePartita(value);

            }
        }
    }

    /**
     * Reference to the running timer; it stays null until NewPartita succeeds, and onDestroy
     * checks for that.
     */
    private MyThread thr;

    @Override
    public void onBackPressed() {

        // The confirmation prompt appears only while a playable round exists; for an expired
        // challenge or one already played, back behaves normally.
        if (Integer.valueOf(secondi) > 0 && !giocato) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity2.this);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage("Vuoi abbandonare il gioco 2?")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // All activities in this task are closed and SfidaActionActivity is
                            // opened fresh for the same challenge, after the current score has
                            // been posted.
                            finishAffinity();
                            Intent i = new Intent(FullscreenSfidaActivity2.this, SfidaActionActivity.class);
                            i.putExtra("id_sfida", id_sfida);
                            UpdateDati();
                            startActivity(i);

                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            super.onBackPressed();
        }
    }

    public void UpdateDati(){

        final AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("id_sfida", id_sfida);
        params.put("user_id", guid);
        params.put("gioco", "2");
        params.put("score", scoreValue);
        // Remaining seconds are rounded down by integer division: 7460 ms is sent as 7, and a
        // timed-out round sends 0.
        params.put("secondi", time/1000);

        client.post(Params.SERVER_URL + "update_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String decodedDataUsingUTF8 = null;
                try {
                    decodedDataUsingUTF8 = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // Only a confirmed esito writes the played flag, so after a failed update
                        // the game can still be opened again on this device.
                        if (!esito) {
                            Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        } else {

                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(id_sfida+"_"+guid+"_2", true);
                            // commit() writes synchronously, so the flag is stored before any
                            // later onCreate reads it.
                            editor.commit();

                        }

                    } catch (JSONException e) {
                        Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(FullscreenSfidaActivity2.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                // A network failure here also closes the activity, even when it was already
                // finishing after the result dialog.
                finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

}
