/*
 * Runs one timed multiple-choice question. onCreate skips the screen if a question is already
 * stored under gioco1; otherwise NewPartita fetches a question and seven answers from the server,
 * fills the list adapter and starts MyThread. The adapter reports back through the CambioRisposte
 * callbacks, which set vinto or perso and add points through UpdateScore. MyThread counts down the
 * shared time and progressStatus fields and sends an end code to MyHandler, which opens the
 * FinePartita dialog on the main thread. Score, remaining time and progress are carried between
 * screens in the escluse preferences.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.ViewGroup;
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

public class FullscreenActivity extends AppCompatActivity implements CambioRisposte {

    /**
     * Created while the activity is constructed, so it is bound to the main thread's looper.
     * MyThread posts bar updates and result messages through it, so views are only touched on that
     * thread.
     */
    private Handler handler = new MyHandler();
    private MyThread thr;
    ProgressBar tempo;
    /**
     * Remaining time in milliseconds. NewPartita restores it with a default of 120000, and
     * MyThread lowers it by 20 per step, so it stays a multiple of 20 and can reach exactly 0.
     */
    public int time;
    /**
     * Running total across questions, restored from and saved to the scoreValue preference.
     */
    public long scoreValue;
    /**
     * Points earned on the current question through UpdateScore; FinePartita adds it to scoreValue
     * when the answer wins.
     */
    public long scoreTemp=0;
    TextView score,current;
    TextView domanda;
    private List<Risposta> risposteList;
    private Risposte adapter;
    private ListView listView;
    /**
     * Bar percentage from 0 to 100, derived from time in MyThread and saved with it so the bar
     * resumes at the same level.
     */
    private float progressStatus;
    /**
     * While true, UpdateScore awards points and MyThread keeps counting; FinePartita clears it to
     * freeze both.
     */
    public boolean status_partita = true;
    /**
     * Set through Vinto and Perso by the adapter and polled by MyThread, whose loop ends once
     * either is true.
     */
    public boolean vinto = false;
    public boolean perso = false;
    /**
     * True when the end dialog offers continuing to another question; it decides whether Esci asks
     * for confirmation or saves and closes.
     */
    public boolean continua_partita = false;
    /**
     * Position of the floating points label, set by UpdateXY and shifted left by
     * PunteggioCorrente.
     */
    public int xtouch,ytouch;
    /**
     * settings holds the per-game keys (escluse, gioco1 to gioco6, scoreValue, time,
     * progressStatus, rinuncia); account_data holds the sound switches.
     */
    SharedPreferences settings,account_data;
    /**
     * Loaded from account_data; when deactive_effetti is true, FinePartita plays no sound.
     */
    Boolean deactive_audio = false, deactive_effetti=false;

    /**
     * The preferences are opened before fonts are loaded or any request is sent, because the
     * gioco1 check may close the screen right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        getSupportActionBar().hide();
        settings = getSharedPreferences("escluse", Context.MODE_PRIVATE);
        account_data = getSharedPreferences("account_data", Context.MODE_PRIVATE);
        // A non-empty gioco1 means this question was already played, so the screen closes at once.
        if(!settings.getString("gioco1","").equals("")){
            Toast.makeText(this,"Hai già fatto questo gioco",Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        deactive_audio = account_data.getBoolean("deactive_audio", false);
        deactive_effetti = account_data.getBoolean("deactive_effetti", false);

        // The exclusion list is reset before NewPartita reads it for the request, so this question
        // is requested without any previously recorded guids.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("escluse", "");
        editor.commit();

        //Domanda
         domanda = (TextView) findViewById(R.id.domanda);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        domanda.setTypeface(cronos);

        //Punteggio
        score  = (TextView) findViewById(R.id.score);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        score.setTypeface(badaboom);

        current  = (TextView) findViewById(R.id.cru);
        current.setTypeface(badaboom);

        listView = (ListView) findViewById(R.id.risposte);
        tempo = (ProgressBar) findViewById(R.id.tempo);
        tempo.setScaleY(3f);
        // Passing false makes NewPartita restore score, time and progress from the preferences
        // instead of keeping the current field values.
        NewPartita(false);



    }

    /**
     * Shows the non-cancelable end dialog for a MyThread code: 1 means time ran out, 2 a correct
     * answer, any other value a wrong answer. status_partita is cleared first so that UpdateScore
     * awards nothing more and MyThread's loop stops if it is still running.
     */
    public void FinePartita(int result){
        status_partita = false;

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);

        dialogBuilder.setView(dialogView);

        TextView message = (TextView) dialogView.findViewById(R.id.message);
        TextView tscore = (TextView) dialogView.findViewById(R.id.score);
        final Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
        Button esci = (Button) dialogView.findViewById(R.id.exit);

        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);

        // When time runs out, no Continua button is offered and escluse is cleared.
        if(result == 1) {
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);
            continua_partita =false;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("escluse", "");
            editor.commit();
            if (!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else {
            if(result == 2) {
                message.setText("Complimenti!!!");
                ripeti.setText("Continua");
                continua_partita =true;
                // scoreTemp, gathered by UpdateScore for this question, is added to the total that
                // is shown here and saved later.
                scoreValue+=scoreTemp;
                score.setText("SCORE " + String.valueOf(scoreValue));
                tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
                if(!deactive_effetti) {
                    //Music
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }

            }
            else {
                message.setText("Hai Sbagliato!!!");
                ripeti.setText("Continua");
                continua_partita =true;
                score.setText("SCORE " + String.valueOf(scoreValue));
                tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));

                if(!deactive_effetti) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.boo3);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }
            }
            // When gioco2 to gioco6 are all stored, no question is left to continue with. The
            // Continua button is hidden and Esci then saves and closes without asking.
            if(!settings.getString("gioco2","").equals("") && !settings.getString("gioco3","").equals("") && !settings.getString("gioco4","").equals("") && !settings.getString("gioco5","").equals("") && !settings.getString("gioco6","").equals("")){
                ripeti.setVisibility(View.GONE);
                continua_partita =false;
            }
        }

        // The dialog can't be cancelled, so the player has to pick a button. The transparent
        // window lets the custom layout's own background show.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        // Score, remaining time and progress are saved before finishing, so a screen that reads
        // them, as NewPartita(false) does, resumes from the same values.
        ripeti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("scoreValue", scoreValue);
                editor.putInt("time", time);
                editor.putFloat("progressStatus", progressStatus);
                editor.commit();
                finish();
            }
        });

        esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While another question can follow, leaving asks for confirmation. Si records
                // rinuncia, clears the task with finishAffinity and opens NuovaPartitaActivity.
                if(continua_partita) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity.this);
                    alertDialogBuilder.setTitle(R.string.app_name);
                    alertDialogBuilder.setMessage(R.string.messaggio_uscita)
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences.Editor editor = settings.edit();

                                    editor.putBoolean("rinuncia", true);
                                    editor.commit();
                                    alertDialog.dismiss();

                                    finishAffinity();
                                    Intent i = new Intent(FullscreenActivity.this, NuovaPartitaActivity.class);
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
                }
                else {
                    // With nothing left to continue, Esci behaves like Continua: it saves the
                    // values and finishes.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("scoreValue", scoreValue);
                    editor.putInt("time", time);
                    editor.putFloat("progressStatus", progressStatus);
                    editor.commit();
                    finish();
                }
            }
        });
    }

    /**
     * Posts the exclusion list to the question endpoint and builds the screen from the reply. The
     * progress dialog is created in onStart and dismissed on the success, JSON error and failure
     * paths. With continua false, score, time and progress are restored from the preferences; with
     * true, the values already in the fields are kept.
     */
    @Override
    public void NewPartita(boolean continua){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("escluse",settings.getString("escluse", ""));


        client.post(Params.SERVER_URL + "domanda/1", params, new AsyncHttpResponseHandler() {

            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        Boolean esito = jsonReturn.getBoolean("esito");
                        // esito false means the server has no question left, so the screen closes.
                        if(esito == false){
                            pdia.dismiss();
                            Toast.makeText(FullscreenActivity.this,"Domande finite!!!",Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // domanda and risposte arrive as strings that hold JSON, so each is parsed
                        // a second time.
                        JSONObject json_domanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONArray json_risposte = new JSONArray(jsonReturn.getString("risposte"));

                        //Build Text Domanda
                        if(json_domanda.getString("testo").length()<75){
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_SP,22);
                        }
                        else {
                            if(json_domanda.getString("testo").length()>=75 && json_domanda.getString("testo").length()<150){
                                domanda.setTextSize(TypedValue.COMPLEX_UNIT_SP,20);
                            }
                            else {
                                domanda.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
                            }
                        }
                        domanda.setText(json_domanda.getString("testo"));

                        risposteList = new ArrayList<>();

                        // The adapter gets the list while it is still empty. The list is filled
                        // below, and notifyDataSetChanged then redraws it. The same list is passed
                        // for both list arguments.
                        adapter = new Risposte(FullscreenActivity.this, risposteList, risposteList,FullscreenActivity.this,json_domanda.getInt("modalita"));
                        listView.setAdapter(adapter);

                        // The guid is appended with a trailing comma, so the empty list and guid
                        // 12 give 12, . It is also stored as gioco1, which onCreate uses to refuse
                        // a second play.
                        SharedPreferences.Editor editor = settings.edit();
                        String escluse_temp = settings.getString("escluse", "");

                        escluse_temp += json_domanda.getString("guid") + ",";
                        editor.putString("escluse", escluse_temp);
                        editor.putString("gioco1", json_domanda.getString("guid"));
                        editor.commit();

                        // Exactly the first seven answers are read. A shorter array throws
                        // JSONException, and the screen closes as on a network failure.
                        for (int i = 0; i < 7; i++) {
                            JSONObject json_risposta = json_risposte.getJSONObject(i);
                            Risposta r = new Risposta();
                            r.setTesto(json_risposta.getString("description"));
                            // Every answer gets value 1000 and type 1; only the text, the
                            // correctness flag and the guid come from the reply.
                            r.setValore(1000);
                            r.setCorretta(json_risposta.getBoolean("value"));
                            r.setTipo(1);
                            r.setGuid(json_risposta.getInt("guid"));
                            risposteList.add(r);
                        }

                        // The defaults give a fresh run: score 0, 120000 ms and a full bar.
                        if (!continua){
                            scoreValue = settings.getLong("scoreValue", 0);
                            time = settings.getInt("time", 120000);
                            progressStatus = settings.getFloat("progressStatus", 100);
                        }
                        perso = false;
                        vinto = false;
                        score.setText("SCORE "+ String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);
                        adapter.notifyDataSetChanged();

                        // status_partita is set again before the thread starts, because MyThread
                        // leaves its loop at once when it is false.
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
                }

            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                finish();
            }

        });

    }

    @Override
    public void AggiungiRisposta(){
    }

    @Override
    public void SetRisposaData(int position,Risposta r){
    }

    /**
     * Called by the adapter. It only sets the flag; MyThread sees it within one 20 ms step and
     * sends code 3.
     */
    @Override
    public void Perso(){
        perso = true;
    }

    /**
     * Called by the adapter. MyThread sees the flag within one 20 ms step and sends code 2.
     */
    @Override
    public void Vinto(){
        vinto = true;
    }

    /**
     * Adds 10 points for a correct answer and 0 for a wrong one, and only while status_partita is
     * true, so answers given after the dialog opens change nothing. A correct answer also shows
     * the floating +10 label at the last touch point. The score label is refreshed in every case.
     */
    @Override
    public void UpdateScore(boolean risposta_corretta,boolean first, int ext_score){
        long ptemp = 0;
        //Correttezza Risposta ed aggiunta Punteggio
        if (status_partita) {
            if (risposta_corretta) {
                ptemp = 10;
                PunteggioCorrente(ptemp);
            }

            scoreValue += ptemp;
            scoreTemp += ptemp;
        }

         score.setText("SCORE " + String.valueOf(scoreValue));
    }

    /**
     * Stores the touch point for the floating label. x is kept at least 300 pixels from the right
     * edge and y is moved 100 pixels up. On a 1080-pixel-wide screen, a touch at x 900 is stored
     * as 780, while x 500 stays 500.
     */
    @Override
    public void UpdateXY(int x, int y){

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);


        if(x > outMetrics.widthPixels-300){
            xtouch = outMetrics.widthPixels-300;
        }
        else {
            xtouch = x;
        }
        ytouch = y-100;
    }

    /**
     * Places the points label at the stored touch point and plays a fade and scale animation that
     * hides the label when it ends. A positive value gets a plus sign and the corretta2 colour;
     * zero or a negative value gets the errata colour.
     */
    public void PunteggioCorrente(long p){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // xtouch itself is reduced, so each call moves it another 64 pixels left unless UpdateXY
        // set it again. A stored 780 becomes a left margin of 716.
        xtouch = xtouch-64;

        lp.setMargins(xtouch, ytouch, 0, 0);
        current.setLayoutParams(lp);
        String v;

        if(p>0){
            v = "+ "+String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta2));
        }
        else {
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);

        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim_long);
        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Transient state keeps the view in place while the animation runs; it is cleared
                // before the view is hidden.
                current.setHasTransientState(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                current.setHasTransientState(false);
                current.setVisibility(View.GONE);
            }
        });
        current.startAnimation(animCorretta);
    }


    /**
     * Polled by MyThread on each 20 ms step, like check_sconfitta.
     */
    public boolean check_vittoria(){
        return vinto;
    }

    public boolean check_sconfitta(){
        return perso;
    }

    // Counts the remaining time down in 20 ms steps and reports the end of the game to the handler
        class MyThread extends Thread {

        private boolean killMe = false;
        private Handler handler;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler=handler;
        }

        @Override
            public void run() {

                // A looper is prepared because this worker thread enters Looper.loop() after
                // reporting the result. It stays in its looper until killRunnable quits it.
                Looper.prepare();
                looper = Looper.myLooper();

                // Each pass sleeps 20 ms, takes 20 from time and posts the new bar value to the
                // main thread.
                while (time > 0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe ){
                    // The integer division happens before the value is stored as a float: time
                    // 60000 gives 50, and 119990 gives 99, not 99.99.
                    progressStatus = (((time * 100)) / 120000);
                    try {
                        Thread.sleep(20);
                        time=time-20;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            tempo.setProgress((int) progressStatus);
                        }
                    });
                }

                // A killed thread reports nothing. The time == 0 test relies on time being a
                // multiple of 20; a negative value would send no code.
                if(!killMe) {

                    if (time == 0 && status_partita) {
                        finePartita(1);
                    }

                    if (check_vittoria()) {
                        finePartita(2);
                    }

                    if (check_sconfitta()) {
                        finePartita(3);
                    }
                Looper.loop();
                }
        }
        /**
         * Called from onDestroy. Quitting the looper ends Looper.loop() and with it the thread. If
         * run has not prepared its looper yet, only the flag is set; the loop condition and the
         * killMe check then let run end without looping.
         */
        private void killRunnable(){
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }
        /**
         * Wraps the end code in a bundle under fp for MyHandler.
         */
        private void finePartita(int f){
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    // Shows the end-of-game dialog on the main thread
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int value;
            // Only messages that carry a positive fp value open the dialog.
            if (bundle.containsKey("fp")) {
                value = bundle.getInt("fp");
                if(value>0)
                    FinePartita(value);
            }
        }
    }

    /**
     * Back never closes the screen directly; it asks for confirmation first. Si records rinuncia,
     * finishes every activity in the task and opens NuovaPartitaActivity. No only closes the
     * prompt.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity.this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.messaggio_uscita)
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = settings.edit();

                        editor.putBoolean("rinuncia", true);
                        editor.commit();


                        finishAffinity();
                        Intent i = new Intent(FullscreenActivity.this, NuovaPartitaActivity.class);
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
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the counting thread from posting a result after the activity is destroyed, and quits
        // its looper so the thread ends.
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
}
