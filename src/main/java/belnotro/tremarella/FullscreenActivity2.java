/*
 * Runs one timed quiz round on the main thread, with a background countdown thread. onCreate
 * closes the screen if "gioco2" is already set; otherwise it reads the sound flags, binds the
 * views and calls NewPartita. NewPartita fetches a question and seven answers from the server,
 * restores score, time and progress, and starts MyThread. MyThread counts time down in 20 ms steps
 * and posts progress updates through MyHandler. When time runs out or the Vinto/Perso callbacks
 * fire, it sends an outcome code that MyHandler hands to FinePartita, which shows the result
 * dialog. The time, progressStatus, status_partita, vinto and perso fields are shared between the
 * two threads.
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

public class FullscreenActivity2 extends AppCompatActivity implements CambioRisposte {

    public int ytouch;
    public int xtouch;
    /**
     * Built during activity construction on the main thread, and MyHandler's no-argument
     * constructor binds to that thread's Looper, so everything MyThread posts or sends here runs
     * on the UI thread.
     */
    private Handler handler = new FullscreenActivity2.MyHandler();
    TextView domanda;
    /**
     * Percentage of time left (0 to 100), computed by MyThread from time and copied onto the
     * progress bar.
     */
    private float progressStatus;
    TextView score;
    TextView current;
    /**
     * Points accumulated across rounds, saved under "scoreValue" when the result dialog closes the
     * screen.
     */
    public long scoreValue;
    /**
     * Remaining milliseconds, 120000 by default; MyThread subtracts 20 per tick.
     */
    public int time;
    SharedPreferences settings, account_data;
    ProgressBar tempo;
    /**
     * True while a round is running. FinePartita clears it, which ends MyThread's loop and makes
     * UpdateScore stop adding points.
     */
    public boolean status_partita = true;
    /**
     * Set from the CambioRisposte callbacks and polled by MyThread to end the round with outcome 2
     * or 3.
     */
    public boolean vinto = false, perso = false;
    /**
     * Decides whether the exit button asks for confirmation. It is true after a win or a wrong
     * answer, unless every other game is already marked done.
     */
    public boolean continua_partita = false;
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;

    private ListView listView;
    private Risposte adapter;
    private List<Risposta> risposteList;
    /**
     * Filled with the very same Risposta instances as risposteList, in the same order.
     */
    private List<Risposta> risposteCheck;
    double proporzione;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        getSupportActionBar().hide();

        // "escluse" holds the comma-separated list of used question guids, the per-game markers
        // gioco1 to gioco6, and the saved score, time and progress; "account_data" holds the sound
        // switches.
        settings = getSharedPreferences("escluse", MODE_PRIVATE);
        account_data = getSharedPreferences("account_data", MODE_PRIVATE);

        // A non-empty "gioco2" entry marks this game as already played, since it is set to the
        // question guid once a question loads. The screen then closes at once.
        if(!settings.getString("gioco2", "").equals(""))
        {
            Toast.makeText(this,"Hai già fatto questo gioco",Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        deactive_audio = account_data.getBoolean("deactive_audio", false);
        deactive_effetti = account_data.getBoolean("deactive_effetti", false);

        // The list is emptied before NewPartita reads it, so the first request from this screen
        // always sends an empty "escluse" parameter.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("escluse","");
        editor.commit();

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
        // Stretches the horizontal bar to three times its height without changing its layout size.
        tempo.setScaleY(3f);

        // Passing false makes NewPartita restore score, time and progress from the saved
        // preferences once the question arrives.
        NewPartita(false);
    }

    /**
     * Shows the end-of-round dialog for an outcome code sent by MyThread: 1 means time ran out, 2
     * a win, and any other positive value a wrong answer. It runs on the main thread via
     * MyHandler. Clearing status_partita first freezes the score for any taps that arrive while
     * the dialog is up.
     */
    public void FinePartita(int risultato)
    {
        status_partita = false;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
        dialogBuilder.setView(dialogView);

        TextView message = (TextView) dialogView.findViewById(R.id.message);
        TextView tscore = (TextView) dialogView.findViewById(R.id.score);
        Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
        Button esci = (Button) dialogView.findViewById(R.id.exit);

        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);

        // A timeout ends the whole sequence, so the continue button is hidden and the
        // used-question list is reset.
        if(risultato == 1)
        {
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);
            continua_partita = false;

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("escluse","");
            editor.commit();

            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else if(risultato == 2)
        {
            message.setText("Hai Vinto!!!");

            ripeti.setText("Continua");
            continua_partita = true;

            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));


            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else
        {
            message.setText("Hai Sbagliato!!!");

            ripeti.setText("Continua");
            continua_partita = true;

            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));

            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }

        // When games 1, 3, 4, 5 and 6 all have a stored marker, this round is the last one. The
        // continue button is then hidden, and exit saves and closes without asking.
        if(
                (
                !settings.getString("gioco1", "").equals("") &&
                !settings.getString("gioco3", "").equals("") &&
                !settings.getString("gioco4", "").equals("") &&
                !settings.getString("gioco5", "").equals("") &&
                !settings.getString("gioco6", "").equals("")
                )
                )
        {
            ripeti.setVisibility(View.GONE);
            continua_partita = false;
        }


        final AlertDialog alertDialog = dialogBuilder.create();
        // Not cancelable, so the dialog can only be left through one of its two buttons.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        ripeti.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                alertDialog.dismiss();


                // Writes the same three keys that NewPartita(false) restores from, so score and
                // remaining time carry into the next round loaded that way.
                SharedPreferences.Editor editor = settings.edit();
                editor.putLong("scoreValue", scoreValue);
                editor.putInt("time", time);
                editor.putFloat("progressStatus", progressStatus);
                editor.commit();

                FullscreenActivity2.this.finish();
            }
        });

        esci.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // While the sequence can continue, leaving means abandoning it. "Si" stores
                // "rinuncia", closes the result dialog, clears this task's activity stack with
                // finishAffinity and opens NuovaPartitaActivity.
                if (continua_partita) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity2.this);

                    alertDialogBuilder.setTitle(R.string.app_name);

                    alertDialogBuilder
                            .setMessage(R.string.messaggio_uscita)
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("rinuncia", true);
                                    editor.commit();

                                    // This alertDialog is the result dialog, because the
                                    // confirmation dialog's local of the same name is declared
                                    // further down and is not yet in scope here.
                                    alertDialog.dismiss();
                                    finishAffinity();
                                    Intent i = new Intent(FullscreenActivity2.this, NuovaPartitaActivity.class);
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
                    // No continuation is possible, so exit behaves like the continue button: save
                    // state and close.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putLong("scoreValue", scoreValue);
                    editor.putInt("time", time);
                    editor.putFloat("progressStatus", progressStatus);
                    editor.commit();

                    FullscreenActivity2.this.finish();
                }
            }
        });
    }

    @Override
    public void NewPartita(final boolean continua)
    {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("escluse",settings.getString("escluse",""));

        client.post(Params.SERVER_URL + "domanda/2",params,new AsyncHttpResponseHandler() {

            // Created in onStart and dismissed on each success, JSON-failure and network-failure
            // path.
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity2.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes,"UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        // A false "esito" means the server has no question left, so the screen
                        // closes without starting a round.
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito)
                        {
                            pdia.dismiss();
                            Toast.makeText(FullscreenActivity2.this,"Domande finite!!!", Toast.LENGTH_SHORT).show();
                            FullscreenActivity2.this.finish();
                            return;
                        }

                        // Both members are read as strings and parsed again, which works whether
                        // the server sends them as nested JSON or as JSON text.
                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONArray jsonRisposte = new JSONArray(jsonReturn.getString("risposte"));

                        // Font size follows the question length: under 75 characters gives 22dp,
                        // 75 to 149 gives 20dp, 150 or more gives 18dp. For example, a
                        // 100-character question is shown at 20dp.
                        if(jsonDomanda.getString("testo").length() < 75)
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
                        else if(jsonDomanda.getString("testo").length() >= 75 && jsonDomanda.getString("testo").length() < 150)
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
                        else
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);

                        domanda.setText(jsonDomanda.getString("testo"));
                        risposteList = new ArrayList<>();
                        risposteCheck = new ArrayList<>();

                        // The adapter receives this activity as its CambioRisposte listener, so
                        // answer taps come back through UpdateScore, Vinto and Perso. The
                        // question's "modalita" value is passed through unchanged.
                        adapter = new Risposte(FullscreenActivity2.this, risposteList, risposteCheck, FullscreenActivity2.this, jsonDomanda.getInt("modalita"));
                        listView.setAdapter(adapter);

                        // Appends the guid plus a comma to the exclusion list, so "" becomes "12,"
                        // and then "12,34,". Storing the guid under "gioco2" makes onCreate refuse
                        // this screen on a later launch.
                        SharedPreferences.Editor editor = settings.edit();
                        String escluse_temp = settings.getString("escluse", "");
                        escluse_temp+=jsonDomanda.getString("guid") + ",";
                        editor.putString("escluse",escluse_temp);
                        editor.putString("gioco2",jsonDomanda.getString("guid"));
                        editor.commit();

                        // Reads exactly the first seven answers, and any further ones are ignored.
                        // With fewer than seven, getJSONObject throws, and the screen closes as on
                        // a network failure.
                        for (int indice=0; indice < 7; indice++) {
                            JSONObject rispostaJson = jsonRisposte.getJSONObject(indice);
                            Risposta r = new Risposta();
                            r.setTesto(rispostaJson.getString("description"));
                            r.setValore(rispostaJson.getInt("value"));
                            r.setCorretta(false);
                            r.setTipo(2);
                            r.setGuid(rispostaJson.getInt("guid"));
                            risposteList.add(r);
                            risposteCheck.add(r);
                        }

                        // On a fresh start the defaults are 0 points, 120000 ms and 100 percent,
                        // so a first round gets the full two minutes.
                        if(!continua)
                        {
                            scoreValue = settings.getLong("scoreValue", 0);
                            time = settings.getInt("time", 120000);
                            progressStatus = settings.getFloat("progressStatus", 100);
                        }

                        // Reset before the thread starts, otherwise a flag left over from an
                        // earlier round would end the new loop at once.
                        perso = false;
                        vinto = false;

                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);

                        adapter.notifyDataSetChanged();

                        // Must be true before MyThread starts, because its loop condition checks
                        // it on the first pass.
                        status_partita = true;
                        thr = new FullscreenActivity2.MyThread(handler);
                        thr.start();

                        pdia.dismiss();

                    } catch (JSONException e) {
                        e.printStackTrace();
                        pdia.dismiss();
                        FullscreenActivity2.this.finish();
                    }
                } catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                FullscreenActivity2.this.finish();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    @Override
    public void AggiungiRisposta() {

    }

    @Override
    public void SetRisposaData(int position, Risposta r) {

    }

    /**
     * MyThread notices this flag within one 20 ms tick and sends outcome 2.
     */
    @Override
    public void Vinto() {
        vinto = true;
    }

    /**
     * MyThread notices this flag within one 20 ms tick and sends outcome 3.
     */
    @Override
    public void Perso() {
        perso = true;
    }

    @Override
    public void UpdateScore(boolean ok,boolean first, int add) {
        long ptemp = 0;

        if(status_partita)
        {
            if(ok)
            {
                if(first)
                    ptemp = 50;
                else
                    ptemp = 10;

                PunteggioCorrente(ptemp,first);
            }
            scoreValue = scoreValue + ptemp;
        }

        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    @Override
    public void UpdateXY(int x, int y) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        if(x > (outMetrics.widthPixels - 300))
            xtouch = (outMetrics.widthPixels - 300);
        else xtouch = x;

        ytouch = y - 100;
    }

    /**
     * Places the score popup at the last stored touch point and animates it out. xtouch is
     * decreased in place, so two popups without an UpdateXY in between move 64 px further left
     * each time (780, then 716, then 652).
     */
    public void PunteggioCorrente(long punti,boolean first)
    {
        RelativeLayout.LayoutParams lp;
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        xtouch = xtouch - 64;
        lp.setMargins(xtouch, ytouch, 0, 0);
        current.setLayoutParams(lp);

        // 34sp is the base size; a first correct answer is enlarged to 64sp, recolored and gets
        // applause.
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        String v;

        if(punti > 0)
        {
            v = "+ " + String.valueOf(punti);
            current.setTextColor(getResources().getColorStateList(R.color.corretta2));

            if(first) {
                current.setTextColor(getResources().getColorStateList(R.color.corretta));
                current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
                if(!deactive_effetti) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }
            }
        }
        else
        {
            v = String.valueOf(punti);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }

        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta;
        // Both branches currently load the same animation resource.
        if(punti > 0 && first)
            animCorretta = AnimationUtils.loadAnimation(this,R.anim.fade_scale_anim_long);
        else
            animCorretta = AnimationUtils.loadAnimation(this,R.anim.fade_scale_anim_long);

        // Transient state keeps the view alive while it animates, and the end callback hides it so
        // it no longer covers the list.
        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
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
     * Polled by MyThread from its own thread on every tick.
     */
    public boolean check_vittoria()
    {
        return vinto;
    }

    public boolean check_sconfitta()
    {
        return perso;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread's loop so it sends no end-of-game message after the activity is
        // gone, and quits its looper so the thread ends.
        handler.removeCallbacks(thr);
        // the timer thread only exists once a question has been loaded
        if (thr != null) {
            thr.killRunnable();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Replaces the default back action with a confirmation. "Si" records "rinuncia" and restarts
     * at NuovaPartitaActivity, "No" just closes the prompt. The countdown keeps running while the
     * prompt is open.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity2.this);

        alertDialogBuilder.setTitle(R.string.app_name);

        alertDialogBuilder
                .setMessage(R.string.messaggio_uscita)
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("rinuncia", true);
                        editor.commit();

                        finishAffinity();
                        Intent i = new Intent(FullscreenActivity2.this, NuovaPartitaActivity.class);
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

    private MyThread thr;

    /**
     * Converts pixels to scaled pixels by dividing by the display's scaledDensity; for example, 68
     * px at a scaledDensity of 2.0 gives 34.
     */
    public static float pixelsToSp(Context context, float px) {
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        return px/scaledDensity;
    }

    /**
     * Countdown worker. It ticks every 20 ms until time runs out, the round ends or it is killed,
     * then reports at most the outcomes it finds through the main-thread handler.
     */
    class MyThread extends Thread {
        private Handler handler;
        private boolean killMe = false;
        private Looper looper;

        public MyThread(Handler h){
            handler = h;
        }

        @Override
        public void run() {
            // A Looper is prepared here so that the thread can later block in Looper.loop, and it
            // is kept so that killRunnable can quit it from the main thread.
            Looper.prepare();
            looper = Looper.myLooper();

            while(time > 0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe)
            {

                // The product is computed in int arithmetic before it is stored, so progress moves
                // in whole percents; time 60010 gives 6001000 / 120000 = 50. The value is taken
                // before this tick's decrement, so the bar lags by one step.
                progressStatus = time*100/120000;
                try {
                    // The loop sleeps 20 ms and then subtracts 20, so a full 120000 ms takes 6000
                    // ticks and lands exactly on 0.
                    sleep(20);
                    time=time - 20;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Update the progress bar
                handler.post(new Runnable() {
                    public void run() {
                        tempo.setProgress((int) progressStatus);

                    }
                });
            }
            if(!killMe) {
                // Only an exact 0 counts as a timeout, which holds when the starting time is a
                // multiple of 20, as with the 120000 default.
                if (time == 0 && status_partita) {
                    finePartita(1);
                }

                if (check_vittoria()) {
                    finePartita(2);
                }

                if (check_sconfitta()) {
                    finePartita(3);
                }
                // Keeps the thread's Looper running after the outcome has been sent, using the
                // Looper prepared at the start of run, until killRunnable quits it.
                Looper.loop();
            }
        }
        /**
         * Called from onDestroy on the main thread. The flag stops the tick loop, and quitting the
         * Looper ends the thread if it is already blocked in Looper.loop.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Packs the outcome code under "fp" and queues it on the main-thread handler, so the
         * dialog is built on the UI thread.
         */
        private void finePartita(int fase)
        {
            Message msg = handler.obtainMessage();
            Bundle dati = new Bundle();
            dati.putInt("fp",fase);
            msg.setData(dati);
            handler.sendMessage(msg);
        }
    }

    /**
     * Receives the outcome messages from MyThread on the main thread. It ignores messages that
     * carry no "fp" entry or a value of 0 or less, and passes positive codes to FinePartita.
     */
    private class MyHandler extends Handler {

        public MyHandler(){
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int value;

            if(bundle.containsKey("fp"))
            {
                value = bundle.getInt("fp");
                if(value > 0)
                    FinePartita(value);
            }
        }
    }
}
