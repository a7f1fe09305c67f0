/*
 * Runs one timed word-guessing round of a challenge: the player sees two hints and the answer's
 * first letter, and must type the whole word. onCreate reads the challenge id, game guid and
 * seconds from the Intent. CheckGioco then decides whether the round may be played, using the
 * seconds, a local played flag and the server's check_gioco reply; if it may, NewPartita fetches
 * the question and starts MyThread. MyThread counts down in 20 ms steps and posts progress to the
 * UI through the main-thread handler. When the time runs out or vinto/perso is set, it sends an
 * end code that MyHandler turns into a FinePartita call. FinePartita shows the result dialog, and
 * closing it calls UpdateDati, which reports the score and remaining seconds and sets the local
 * played flag.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;

/**
 * Besides the game screen, it implements CambioRisposte, but only NewPartita, UpdateScore and
 * UpdateXY do anything here.
 */
public class FullscreenSfidaActivity7 extends AppCompatActivity implements CambioRisposte {

    /**
     * Cleared by FinePartita. MyThread stops its countdown loop once this is false, and
     * UpdateScore stops adding points.
     */
    public boolean status_partita=true;
    /**
     * Built by the field initializer while the activity is constructed on the main thread, so it
     * is bound to the main looper; MyThread uses it to run UI updates there.
     */
    private Handler handler = new MyHandler();
    private MyThread thr;
    /**
     * Progress bar value derived from time as time*100/120000, so it reaches 100 only with 120000
     * ms (120 s) left.
     */
    private float progressStatus;
    ProgressBar tempo;
    TextView score,current,aiuto1,aiuto2,testo,suggerimento;
    Button conferma,rinuncia;
    String id_sfida,gioco_guid,secondi;
    TextView messaggio;
    SharedPreferences settings;
    String guid;
    EditText risposta;
    public long scoreValue;
    /**
     * Remaining time in milliseconds. NewPartita sets it to secondi*1000, and MyThread lowers it
     * by 20 each tick.
     */
    public int time;
    public int xtouch,ytouch;

    /**
     * Lower-cased correct answer from the server; the confirm button compares the typed text
     * against it.
     */
    String risposta_text="";
    /**
     * Read from preferences under id_sfida_guid_6; UpdateDati sets that key to true after a
     * successful report.
     */
    Boolean giocato=false;

    Boolean deactive_audio=false;
    Boolean deactive_effetti=false;
    /**
     * Upper-case first letter of the answer. The text watcher keeps it as the fixed start of the
     * input field.
     */
    String first_letter="";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen_sfida7);
        getSupportActionBar().hide();

        // The three extras arrive as strings; secondi is later parsed with Integer.valueOf in
        // CheckGioco, NewPartita and onBackPressed.
        id_sfida = getIntent().getStringExtra("id_sfida");
        gioco_guid = getIntent().getStringExtra("gioco_guid");
        secondi = getIntent().getStringExtra("secondi");

        tempo=(ProgressBar)findViewById(R.id.tempo);
        // Scales the bar three times taller without changing its width.
        tempo.setScaleY(3f);

        score=(TextView)findViewById(R.id.score);

        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");
        score.setTypeface(badaboom);

        aiuto1=(TextView) findViewById(R.id.aiuto1);
        aiuto2=(TextView) findViewById(R.id.aiuto2);
        testo = (TextView)findViewById(R.id.testo);
        risposta = (EditText) findViewById(R.id.risposta);
        suggerimento = (TextView)findViewById(R.id.suggerimento);

        //solo caratteri maiuscoli
        risposta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        conferma = (Button)findViewById(R.id.conferma);

        Typeface cronos = Typeface.createFromAsset(getAssets(),"cronospro.ttf");
        aiuto1.setTypeface(cronos);
        aiuto2.setTypeface(cronos);
        risposta.setTypeface(cronos);
        testo.setTypeface(cronos);
        suggerimento.setTypeface(cronos);

        conferma.setTypeface(badaboom);
        conferma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The AllCaps filter makes the typed text upper case, so it is lowered before
                // comparing with risposta_text. For example, the answer "Casa" is stored as
                // "casa", the field shows "CASA", and "CASA".toLowerCase() matches.
                if(risposta_text.equals(risposta.getText().toString().toLowerCase())){
                    // UpdateScore runs before the flag is set. MyThread polls vinto within about
                    // 20 ms, leaves its loop and sends end code 2.
                    UpdateScore(true,false,1);vinto=true;
                }else{
                    // A wrong answer adds no points. Setting perso makes MyThread end with code 3,
                    // so there is only one attempt.
                    UpdateScore(false,false,0);perso=true;
                }
            }
        });

        rinuncia = (Button)findViewById(R.id.rinuncia);
        rinuncia.setTypeface(badaboom);
        rinuncia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity7.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder
                        .setMessage(R.string.messaggio_rinuncia)
                        .setCancelable(false)
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Ends directly with code 4, which falls into FinePartita's last
                                // branch ("Hai Rinunciato"). Clearing status_partita there also
                                // stops MyThread's loop without another end message, because
                                // neither vinto nor perso is set.
                                FinePartita(4);
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        current = (TextView)findViewById(R.id.cru);current.setTypeface(badaboom);

        settings = this.getSharedPreferences("account_data", MODE_PRIVATE);
        guid = settings.getString("user_id","");
        // The key combines challenge, user and the literal game number 6, matching what UpdateDati
        // writes.
        giocato=settings.getBoolean(id_sfida+"_"+guid+"_6",false);

        deactive_audio = settings.getBoolean("deactive_audio",false);
        deactive_effetti = settings.getBoolean("deactive_effetti", false);



        // Decides whether the round may start; all gameplay begins from here.
        CheckGioco();
    }

    /**
     * Hides all three panels, then shows either touchView3 with a message or, after a positive
     * server check, the two play panels. A network, encoding or JSON error shows a toast and
     * closes the activity.
     */
    public void CheckGioco(){
        final RelativeLayout touchView = (RelativeLayout)findViewById(R.id.touchView);
        final RelativeLayout touchView2 = (RelativeLayout)findViewById(R.id.touchView2);
        final RelativeLayout touchView3 = (RelativeLayout)findViewById(R.id.touchView3);
        messaggio = (TextView)findViewById(R.id.messaggio);
        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");
        messaggio.setTypeface(badaboom);

        touchView.setVisibility(View.GONE);
        touchView2.setVisibility(View.GONE);
        touchView3.setVisibility(View.GONE);


        // se il tempo è scaduto
        if(Integer.valueOf(secondi)==0){
            messaggio.setText("Il tempo e' scaduto!!!");touchView3.setVisibility(View.VISIBLE);
        }else if(giocato){
            messaggio.setText("Hai gia' fatto questo gioco!!!");touchView3.setVisibility(View.VISIBLE);
        }else{

            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();

            params.put("guid", guid);
            params.put("id_sfida", id_sfida);
            // The server is asked about game number 6 for this user and challenge.
            params.put("gioco","6");

            client.post(Params.SERVER_URL+"check_gioco", params, new AsyncHttpResponseHandler() {
                @Override
                public void onStart() {
                    // called before request is started
                }

                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
                    try {
                        String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                        try {
                            JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                            Boolean esito = jsonReturn.getBoolean("esito");

                            // A false esito is treated like an already played game: only the
                            // message panel stays visible.
                            if(!esito){
                                messaggio.setText("Hai gia' fatto questo gioco!!!");
                                touchView3.setVisibility(View.VISIBLE);

                            }else{
                                touchView.setVisibility(View.VISIBLE);
                                touchView2.setVisibility(View.VISIBLE);
                                touchView3.setVisibility(View.GONE);
                                // The round starts only after the server allows it.
                                NewPartita(false);
                            }

                        }catch(JSONException e){
                            Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            // Chiudo l'activty
                            FullscreenSfidaActivity7.this.finish();
                            e.printStackTrace();
                        }

                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        // Chiudo l'activty
                        FullscreenSfidaActivity7.this.finish();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                    Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    // Chiudo l'activty
                    FullscreenSfidaActivity7.this.finish();
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }
    }


    /**
     * Fetches a question from domanda7 and sets up the round. A modal progress dialog is shown
     * from onStart until every outcome dismisses it. If the server answers esito false, or the
     * network, encoding or JSON step fails, the activity closes instead of starting. The continua
     * argument is not read.
     */
    @Override
    public void NewPartita(boolean continua) {

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("livello","1");
        params.put("gioco_guid",gioco_guid);

        client.post(Params.SERVER_URL+"domanda7", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {
                // called before request is started
                pdia = new ProgressDialog(FullscreenSfidaActivity7.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        Boolean esito = jsonReturn.getBoolean("esito");

                        if(!esito){
                            pdia.dismiss();
                            // Chiudo l'activty
                            FullscreenSfidaActivity7.this.finish();
                            return;
                        }

                        // The question arrives as a JSON string nested inside the reply, so it is
                        // parsed a second time.
                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));

                        aiuto1.setText(jsonDomanda.getString("aiuto1"));
                        aiuto2.setText(jsonDomanda.getString("aiuto2"));

                        risposta_text = jsonDomanda.getString("risposta").toLowerCase();
                        // The first character of the answer is taken as a hint; for "casa" this is
                        // "C".
                        first_letter = risposta_text.substring(0,1).toUpperCase();
                        risposta.setText(first_letter);
                        // Moves the cursor after the pre-filled letter so typing continues from
                        // there.
                        Selection.setSelection(risposta.getText(), risposta.getText().length());
                        risposta.addTextChangedListener(new TextWatcher() {
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }
                            // If an edit removes or changes the leading letter, the field is reset
                            // to just that letter and the rest is lost. The reset fires this
                            // watcher again, but the text then starts with the letter, so it does
                            // not loop.
                            public void afterTextChanged(Editable s) {
                                if(!s.toString().startsWith(first_letter)){
                                    risposta.setText(first_letter);
                                    Selection.setSelection(risposta.getText(), risposta.getText().length());
                                }
                            }
                        });
                        // The count is taken after trimming, so "casa " gives "4 lettere".
                        suggerimento.setText(jsonDomanda.getString("risposta").toLowerCase().trim().length()+" lettere");

                        perso=false;vinto=false;
                        SharedPreferences.Editor editor = settings.edit();
                        String escluse_temp=settings.getString("escluse", "");
                        // Appends this question's guid to the comma-separated "escluse" list, e.g.
                        // "a1,b2," becomes "a1,b2,c3,".
                        escluse_temp+=jsonDomanda.getString("guid")+",";
                        editor.putString("escluse",escluse_temp);
                        // Stores the current question's guid under its own key as well.
                        editor.putString("gioco6",jsonDomanda.getString("guid"));
                        editor.commit();

                        // Init
                        scoreValue = 0;time = Integer.valueOf(secondi)*1000;
                        // Matches MyThread's formula (time*100/120000 equals time/1200); with
                        // 60000 ms the bar starts at 50.
                        progressStatus = time/1200;
                        perso=false;vinto=false;
                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int)progressStatus);
                        status_partita=true;


                        // The countdown starts only after all fields are reset, because MyThread's
                        // loop condition reads time, status_partita, vinto and perso.
                        thr = new MyThread(handler);
                        thr.start();
                        // The dialog is closed only after the thread is running.
                        pdia.dismiss();

                    }catch(JSONException e){
                        e.printStackTrace();
                        pdia.dismiss();
                        FullscreenSfidaActivity7.this.finish();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    pdia.dismiss();
                    FullscreenSfidaActivity7.this.finish();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                FullscreenSfidaActivity7.this.finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Left empty: this activity does nothing for this CambioRisposte callback.
     */
    @Override
    public void AggiungiRisposta() {

    }

    /**
     * Left empty: this activity does nothing for this CambioRisposte callback.
     */
    @Override
    public void SetRisposaData(int position, Risposta r) {

    }

    /**
     * Adds 100 points and shows the animated popup only when ok is true and the game is still
     * running. The first and add arguments do not change the result. The score label is refreshed
     * in every case.
     */
    @Override
    public void UpdateScore(boolean ok,boolean first,int add) {
        long ptemp=0;
        if(status_partita){
            if(ok){
                ptemp=100;
                PunteggioCorrente(ptemp);
            }
            scoreValue += ptemp;
        }
        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    /**
     * Places the current TextView near screen centre with margins, sets a sign and colour, and
     * plays the fade/scale animation. On a 1080x1920 screen the margins are (1080-64)/2=508 left
     * and (1920-64)/2=928 top. A positive value shows "+ 100" in the corretta colour; zero or
     * negative uses the errata colour without a plus sign.
     */
    public void PunteggioCorrente(long punteggio){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight = getResources().getDisplayMetrics().heightPixels;
        mWidth  = (mWidth-64)/2;
        mHeight = (mHeight-64)/2;

        lp.setMargins(mWidth, mHeight, 0, 0);
        current.setLayoutParams(lp);
        String valore;
        if(punteggio > 0){
            valore = "+ "+String.valueOf(punteggio);
            current.setTextColor(getResources().getColorStateList(R.color.corretta));
        }else{
            valore = String.valueOf(punteggio);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP,64);
        current.setText(valore);

        current.setVisibility(View.VISIBLE);

        // load the animation
        final Animation animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim_long);
        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation)
            {
                // Transient state asks the framework to keep this view while the animation runs.
                current.setHasTransientState(true);
            }

            public void onAnimationRepeat(Animation animation)
            {
            }

            public void onAnimationEnd(Animation animation)
            {
                // The view is hidden again once the animation ends, so the popup disappears after
                // every score.
                current.setHasTransientState(false);current.setVisibility(View.GONE);
            }
        });

        // set the animation type to textView

        current.startAnimation(animCorretta);


    }

    /**
     * Stores a touch point, clamping x so at least 300 px remain to the right and shifting y up by
     * 100. On a screen 1080 px wide, x=900 becomes 780 and x=500 stays 500.
     */
    @Override
    public void UpdateXY(int x, int y) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        //controllo che non esca dallo schermo
        if(x>(outMetrics.widthPixels-300)){
            xtouch = (outMetrics.widthPixels-300);
        }else {
            xtouch = x;
        }
        ytouch = y-100;
    }

    /**
     * Left empty: this activity does nothing for this CambioRisposte callback.
     */
    @Override
    public void Perso() {

    }

    /**
     * Left empty: this activity does nothing for this CambioRisposte callback.
     */
    @Override
    public void Vinto() {

    }

    @Override
    public void onBackPressed(){
        // The confirmation appears only when the challenge still has seconds (from the Intent) and
        // this game was not marked as played. Otherwise the default back behaviour runs.
        if(Integer.valueOf(secondi)>0 && !giocato){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder
                    .setMessage("Vuoi abbandonare il gioco 6?")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Finishes this activity and those below it in the task, then opens
                            // SfidaActionActivity for the same challenge. UpdateDati reports the
                            // current score and remaining time before leaving.
                            FullscreenSfidaActivity7.this.finishAffinity();
                            Intent intent = new Intent(FullscreenSfidaActivity7.this,SfidaActionActivity.class);
                            intent.putExtra("id_sfida",id_sfida);
                            UpdateDati();
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("No",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy(){
        // thr is null when the round never started, for example when time ran out or the server
        // refused.
        if(thr!=null){
            handler.removeCallbacks(thr);
            // Sets killMe and quits the thread's looper, so MyThread leaves its loop and its
            // Looper.loop() call without sending an end message.
            thr.killRunnable();
        }
        super.onDestroy();
    }

    /**
     * Polled by MyThread on every tick, so the confirm button's result ends the countdown.
     */
    public boolean check_vittoria() {return vinto;}
    public boolean check_sconfitta() {return perso;}

    /**
     * Volatile because the main thread writes these flags and MyThread reads them.
     */
    public volatile boolean vinto=false,perso=false;
    public boolean continua_partita=false;

    /**
     * Background countdown. It runs until time reaches 0, the game ends, it is killed, or
     * vinto/perso is set. Each tick sleeps 20 ms, lowers time and posts a progress update to the
     * main thread. At the end it sends one or more end codes, then keeps running a looper until
     * killRunnable quits it.
     */
    class MyThread extends Thread {
        private Handler handler;
        private boolean killMe = false;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Prepares a looper for this thread so Looper.loop() can later keep it alive and
            // killRunnable can quit it.
            Looper.prepare();
            looper = Looper.myLooper();
            while (time>0 && status_partita && !killMe && !check_sconfitta() && !check_vittoria()) {
                // Computed before the sleep, so the bar shows the value from the start of the
                // tick; 30000 ms left gives 25.
                progressStatus = (time*100)/120000;
                try {
                    // If the sleep is interrupted, the decrement is skipped for that tick.
                    Thread.sleep(20);
                    time=time-20;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The progress bar can only be changed on the main thread, so the update is posted
                // through the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tempo.setProgress((int)progressStatus);
                    }
                });
            }
            if(!killMe){
                // secondi*1000 is always a multiple of 20, so time lands exactly on 0 when it runs
                // out; code 1 means time expired.
                if(time==0 && status_partita)finePartita(1);
                // Each check sends its own message, so more than one end code could be queued if
                // several hold at once.
                if(check_vittoria()){finePartita(2);}
                if(check_sconfitta()){finePartita(3);}

                // Keeps the thread alive until killRunnable quits the looper from onDestroy.
                Looper.loop();
            }
        }
        /**
         * Called from the main thread in onDestroy. If the loop has not yet reached Looper.loop(),
         * killMe makes it skip the end messages and return.
         */
        private void killRunnable(){
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }
        /**
         * Wraps the end code in a Bundle under "fp" and sends it to the main-thread handler.
         */
        private void finePartita(int motivo) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp",motivo);
            msg.setData(b);
            handler.sendMessage(msg);
        }

    }
    /**
     * Runs on the main thread and turns a positive "fp" code into FinePartita; other messages are
     * ignored.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle.containsKey("fp")){
                int value = bundle.getInt("fp");
                if (value>0){
                    FinePartita(value);
                }
            }
        }
    }

    /**
     * Ends the round and shows the result dialog. motivo 1 means time expired, 2 a correct answer,
     * 3 a wrong answer, and any other value (4 from the give-up button) a surrender. Clearing
     * status_partita first stops scoring and MyThread's loop. Each branch plays its sound unless
     * effects are turned off in preferences, and the player releases itself when playback
     * completes.
     */
    public void FinePartita(int motivo){
        status_partita=false;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
        dialogBuilder.setView(dialogView);

        TextView message = (TextView) dialogView.findViewById(R.id.message);
        TextView tscore = (TextView) dialogView.findViewById(R.id.score);
        Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
        Button esci = (Button) dialogView.findViewById(R.id.exit);

        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");
        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);

        if(motivo==1){
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            score.setText("SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            if(deactive_effetti==false){
                MediaPlayer mp=MediaPlayer.create(this,R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }else if(motivo==2){
            message.setText("Complimenti!!!");
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(deactive_effetti==false){
                MediaPlayer mp=MediaPlayer.create(this,R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }else if(motivo==3){
            message.setText("Hai Sbagliato!!!");
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(deactive_effetti==false){
                MediaPlayer mp=MediaPlayer.create(this,R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }else{
            message.setText("Hai Rinunciato!!!");
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(deactive_effetti==false){
                MediaPlayer mp=MediaPlayer.create(this,R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }

        // The repeat button is hidden, so the only way out is the close button.
        ripeti.setVisibility(View.GONE);

        final AlertDialog alertDialog = dialogBuilder.create();
        // Not cancelable, so back or outside taps cannot skip the close button and its report to
        // the server.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        esci.setText("Chiudi");
        esci.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Closing reports the score and remaining time, then finishes this activity.
                alertDialog.dismiss();UpdateDati();
                FullscreenSfidaActivity7.this.finish();
            }
        });

    }

    /**
     * Posts the challenge id, user, game number 6, score and remaining whole seconds to
     * update_sfida. With 37480 ms left, time/1000 sends 37. A true esito saves the played flag
     * that onCreate reads into giocato. A false esito only shows a toast, while an encoding, JSON
     * or network error shows a toast and closes the activity.
     */
    public void UpdateDati(){
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();

        params.put("id_sfida", id_sfida);
        params.put("user_id", guid);
        params.put("gioco","6");
        params.put("score",this.scoreValue);
        params.put("secondi",time/1000);

        client.post(Params.SERVER_URL+"update_sfida", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (!esito) {
                            Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        } else {
                            SharedPreferences.Editor editor = settings.edit();
                            // Once this key is true, CheckGioco blocks replaying this game for
                            // this user and challenge without asking the server.
                            editor.putBoolean(id_sfida+"_"+guid+"_6",true);
                            editor.commit();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        // Chiudo l'activty
                        FullscreenSfidaActivity7.this.finish();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    // Chiudo l'activty
                    FullscreenSfidaActivity7.this.finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] bytes, Throwable throwable) {
                Toast.makeText(FullscreenSfidaActivity7.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                // Chiudo l'activty
                FullscreenSfidaActivity7.this.finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

}
