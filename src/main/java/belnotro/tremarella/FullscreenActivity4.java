/*
 * Runs one round of a fill-in-the-letters quiz: it fetches a question from the server, lays out
 * its answer as letter cells and a grid of letter buttons, runs a two-minute countdown bar and
 * ends with a result dialog. onCreate checks and clears stored state in the "escluse" preferences,
 * then NewPartita posts the request and, on success, builds the Lettere and LettereBtn adapters
 * and starts MyThread. The adapters receive this activity as their CambioRisposte, whose callbacks
 * update the score and set the vinto and perso flags that MyThread polls every 20 ms. When time
 * runs out or a flag is seen, MyThread sends a code to MyHandler on the main thread, which calls
 * FinePartita to show the result and save score and time.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.Lettere;
import belnotro.tremarella.adapters.LettereBtn;
import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;

/**
 * The fields time, progressStatus, status_partita, vinto and perso are read by MyThread on its own
 * thread and written from the main thread, so the countdown reacts to them one 20 ms step later at
 * most.
 */
public class FullscreenActivity4 extends AppCompatActivity implements CambioRisposte {
    TextView current;
    TextView domanda;
    private GridView risposta;
    private GridView bottoni;
    private Lettere adapter;
    private LettereBtn adapterBtn;
    /**
     * Letters shown in the answer grid, one per entry of testo_visualizzare; lettere_ori is filled
     * from the same JSON array.
     */
    private String[] lettere;
    private String[] lettere_ori;
    /**
     * Solution letters, read with the same index as lettere.
     */
    private String[] lettere_reali;
    /**
     * Letters offered as buttons, taken from lettere_mancanti.
     */
    private String[] lettere_btn;
    TextView score;
    Button rinuncia;

    /**
     * Last touch point after the clamping in UpdateXY; this class only writes it.
     */
    public int xtouch;
    public int ytouch;
    /**
     * Running total, loaded from and saved to the "escluse" preferences under "scoreValue".
     */
    public long scoreValue;
    /**
     * Remaining milliseconds, starting from the stored "time" or 120000; MyThread lowers it by 20
     * each step.
     */
    public int time;
    private MyThread thr;
    /**
     * Remaining time as a percentage of 120000 for the tempo bar, e.g. time 30000 gives 25.
     */
    private float progressStatus;
    /**
     * Created during construction on the main thread, so MyHandler's messages and the bar updates
     * posted to it run on the UI thread.
     */
    private Handler handler = new MyHandler();

    /**
     * Cleared by FinePartita; this stops the countdown loop and stops UpdateScore from adding
     * points after the round ends.
     */
    public boolean status_partita = true;
    public boolean vinto = false;
    public boolean perso = false;
    /**
     * True when the result dialog offers to continue; it decides whether the exit button asks for
     * confirmation or saves and closes at once.
     */
    public boolean continua_partita = false;
    ProgressBar tempo;
    /**
     * settings holds the game guids, excluded ids, score and time; account_data holds the sound
     * preferences.
     */
    SharedPreferences settings,account_data;

    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen4);
        getSupportActionBar().hide();

        settings = getSharedPreferences("escluse", Context.MODE_PRIVATE);
        account_data = getSharedPreferences("account_data", Context.MODE_PRIVATE);

        // A non-empty "gioco4" means a question of this game was already loaded, because
        // NewPartita stores its guid there, so the screen closes before building anything.
        if(!settings.getString("gioco4","").equals("")){
            Toast.makeText(this, "Hai già fatto questo gioco", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // deactive_effetti decides whether FinePartita plays its end-of-round sounds.
        deactive_audio = account_data.getBoolean("deactive_audio",false);
        deactive_effetti = account_data.getBoolean("deactive_effetti",false);

        // Clears the excluded id list before NewPartita reads it, so the first request carries no
        // earlier ids.
        Editor editor = settings.edit();
        editor.putString("escluse", "");
        editor.commit();

        domanda = (TextView) findViewById(R.id.domanda);

        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        domanda.setTypeface(cronos);
        risposta = (GridView) findViewById(R.id.risposta);
        bottoni = (GridView) findViewById(R.id.bottoni);

        score = (TextView) findViewById(R.id.score);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        score.setTypeface(badaboom);
        scoreValue = settings.getLong("scoreValue", 0);
        score.setText("SCORE " + String.valueOf(scoreValue));

        rinuncia = (Button) findViewById(R.id.rinuncia);
        rinuncia.setTypeface(badaboom);
        current = (TextView) findViewById(R.id.cru);
        current.setTypeface(badaboom);

        tempo = (ProgressBar) findViewById(R.id.tempo);
        tempo.setScaleY((float) 3);

        // Giving up asks for confirmation first; "Si" ends the round with code 4, which
        // FinePartita handles in its final else branch.
        rinuncia.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick (View view) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity4.this);
                        alertDialogBuilder.setTitle(R.string.app_name);
                        alertDialogBuilder
                                .setMessage(R.string.messaggio_rinuncia)
                                .setCancelable(false)
                                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        FinePartita(4);
                                    }
                                })
                                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        // if this button is clicked, just close
                                        // the dialog box and do nothing
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                });

        // continua is false here, so score, time and bar percentage are loaded from preferences
        // once the question arrives.
        NewPartita(false);
    }

    /**
     * Ends the round and shows the result dialog. v is 1 for time out, 2 for a win, 3 for a wrong
     * answer, and any other value (4 from the give-up button) for giving up. Clearing
     * status_partita first ends MyThread's loop within one step and blocks further scoring.
     */
    public void FinePartita(int v){
        status_partita = false;

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenActivity4.this, R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(FullscreenActivity4.this);
        View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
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

        // On time out the continue button is hidden and the excluded ids are cleared; with
        // continua_partita false, the exit button then saves and closes without asking.
        if(v == 1){
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);
            continua_partita = false;
            Editor editor = settings.edit();
            editor.putString("escluse", "");
            editor.commit();
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        } else if (v == 2){
            message.setText("Complimenti!!!");
            ripeti.setText("Continua");
            continua_partita = true;
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        } else if(v == 3){
            message.setText("Hai Sbagliato!!!");
            ripeti.setText("Continua");
            continua_partita = true;
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        } else {
            message.setText("Hai Rinunciato!!!");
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

        // When the keys of games 1, 2, 3, 5 and 6 are all non-empty, continuing is removed for
        // every v, overriding the branch chosen above.
        if(!settings.getString("gioco2","").equals("") &&
                !settings.getString("gioco3","").equals("") &&
                !settings.getString("gioco1","").equals("") &&
                !settings.getString("gioco5","").equals("") &&
                !settings.getString("gioco6","").equals("")){
            ripeti.setVisibility(View.GONE);
            continua_partita = false;
        }


        // Not cancelable, so the dialog can only be left through its two buttons.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        // Saves score, remaining time and bar percentage under the same keys NewPartita reads when
        // continua is false, then closes this screen.
        ripeti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                Editor editor = settings.edit();
                editor.putLong("scoreValue", scoreValue);
                editor.putInt("time", time);
                editor.putFloat("progressStatus", progressStatus);
                editor.commit();
                finish();
            }

        });

        esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When continuing is offered, exiting counts as giving up: after confirmation it
                // sets "rinuncia", finishes this activity and the ones below it with the same
                // affinity, and opens NuovaPartitaActivity.
                if(continua_partita){
                    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity4.this);
                    alertDialogBuilder.setTitle(R.string.app_name);
                    alertDialogBuilder
                            .setMessage(R.string.messaggio_uscita)
                            .setCancelable(false)
                            .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // if this button is clicked, close
                                    // current activity
                                    Editor editor = settings.edit();
                                    editor.putBoolean("rinuncia", true);
                                    editor.commit();
                                    alertDialog.dismiss();
                                    finishAffinity();

                                    Intent i = new Intent(FullscreenActivity4.this, NuovaPartitaActivity.class);
                                    startActivity(i);
                                }
                            })
                            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // if this button is clicked, just close
                                    // the dialog box and do nothing
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog1 = alertDialogBuilder.create();
                    alertDialog1.show();
                }else {
                    Editor editor = settings.edit();
                    editor.putLong("scoreValue", scoreValue);
                    editor.putInt("time", time);
                    editor.putFloat("progressStatus", progressStatus);
                    editor.commit();
                    finish();
                }
            }

        });
    }

    @Override
    public void NewPartita(final boolean continua){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        String esclusi = settings.getString("escluse", "");
        params.put("escluse", esclusi);

        client.post(Params.SERVER_URL+"domanda4", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;
            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity4.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onRetry(int retryNo) {
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                try {
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        // esito false means the server returned no question, and the screen
                        // closes.
                        if(!jsonReturn.getBoolean("esito")) {
                            pdia.dismiss();
                            Toast.makeText(FullscreenActivity4.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }


                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        final JSONObject jsonRisposta = new JSONObject(jsonReturn.getString("risposta"));

                        domanda.setText(jsonDomanda.getString("testo"));

                        // Appends the guid with a trailing comma, e.g. "a," and then "a,b,". It
                        // also stores the guid as this game's question, which makes onCreate
                        // refuse this game from now on.
                        Editor editor = settings.edit();
                        String escluse_temp = settings.getString("escluse", "");
                        escluse_temp = escluse_temp+jsonDomanda.getString("guid")+",";
                        editor.putString("escluse", escluse_temp);
                        editor.putString("gioco4",jsonDomanda.getString("guid"));
                        editor.commit();

                        JSONArray jsonRispostaVisualizzare = new JSONArray(jsonRisposta.getString("testo_visualizzare"));
                        JSONArray jsonLettereMancanti = new JSONArray(jsonRisposta.getString("lettere_mancanti"));
                        JSONArray jsonLettereReali = new JSONArray(jsonRisposta.getString("lettere_reali"));
                        lettere = new String[jsonRispostaVisualizzare.length()];
                        lettere_ori = new String[jsonRispostaVisualizzare.length()];
                        lettere_reali = new String[jsonLettereReali.length()];
                        lettere_btn = new String[jsonLettereMancanti.length()];

                        // Uses the same index for lettere_reali, so "lettere_reali" must have at
                        // least as many entries as "testo_visualizzare". Otherwise parsing stops
                        // in the JSONException catch below, which closes the dialog and the screen.
                        for(int i1=0; i1 < jsonRispostaVisualizzare.length(); i1++) {
                            lettere[i1] = jsonRispostaVisualizzare.getString(i1);
                            lettere_ori[i1] = jsonRispostaVisualizzare.getString(i1);
                            lettere_reali[i1] = jsonLettereReali.getString(i1);
                        }
                        for(int i2=0; i2 < jsonLettereMancanti.length(); i2++) {
                            lettere_btn[i2] = jsonLettereMancanti.getString(i2);
                        }

                        // One grid column per cell of the longest row, as given by max_length.
                        risposta.setNumColumns(jsonRisposta.getInt("max_length"));

                        // Lettere gets the shown letters, their originals, the solution letters,
                        // the full answer text and this activity as callback. LettereBtn also
                        // receives the Lettere adapter itself.
                        adapter = new Lettere(FullscreenActivity4.this, lettere,lettere_ori,lettere_reali,jsonRisposta.getString("testo_reale"), FullscreenActivity4.this,jsonRisposta.getInt("max_length"));
                        risposta.setAdapter(adapter);
                        adapterBtn = new LettereBtn(FullscreenActivity4.this, lettere_btn,FullscreenActivity4.this, adapter);
                        bottoni.setAdapter(adapterBtn);

                        adapter.notifyDataSetChanged();
                        adapterBtn.notifyDataSetChanged();

                        if(!continua) {
                            scoreValue = settings.getLong("scoreValue", 0);
                            // When nothing was saved, the round starts at 120000 ms (two minutes)
                            // and a full bar of 100 percent.
                            time = settings.getInt("time", 120000);
                            progressStatus = settings.getFloat("progressStatus", 100f);
                        }

                        // The flags are reset before the thread starts; a flag left over from an
                        // earlier question would otherwise end the new countdown at once.
                        perso = false;
                        vinto = false;

                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);
                        status_partita = true;

                        // A new countdown thread for each question; onDestroy stops the one last
                        // stored in thr.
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
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                finish();

            }
        });
    }

    public boolean check_vittoria(){
        return this.vinto;
    }

    public boolean check_sconfitta(){
        return this.perso;
    }

    /**
     * Countdown off the main thread: it lowers time in 20 ms steps, posts the bar percentage to
     * the UI, and reports how the round ended as an "fp" message to MyHandler.
     */
    class MyThread extends Thread {
        private Handler handler;

        private boolean killMe = false;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        public void run() {

            Looper.prepare();
            // Kept so killRunnable can quit the loop started at the end of run.
            looper = Looper.myLooper();

            // Ends when time reaches zero, FinePartita clears status_partita, a win or loss flag
            // is set, or killRunnable runs. Each condition is checked once per 20 ms step.
            while (time > 0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe) {
                // The integer division happens before the float assignment, so the bar drops in
                // whole percent: time 119980 gives 99.
                progressStatus = (time * 100 / 120000);

                try {
                    Thread.sleep(20);
                    time = time - 20;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // The bar is a view, so its update is posted to the main-thread handler instead of
                // being set here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tempo.setProgress((int) progressStatus);
                    }
                });
            }
            if(!killMe) {
                // Only a real time out sends code 1. If FinePartita already ran, for example after
                // giving up, status_partita is false and nothing is sent. From 120000, steps of 20
                // reach exactly 0.
                if (time == 0 && status_partita) {
                    finePartita(1);
                }

                // Win and loss are checked separately, and each sets its own code for FinePartita.
                if (check_vittoria()) {
                    finePartita(2);
                }

                if (check_sconfitta()) {
                    finePartita(3);
                }

                // Keeps this thread alive in its own message loop after the countdown ends, until
                // onDestroy's killRunnable quits it. It needs the Looper.prepare call at the top of
                // run.
                Looper.loop();
            }
        }

        /**
         * Sets the flag read by the loop and quits the looper once run has created it.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Wraps the outcome code under the key "fp" in a message, which MyHandler turns into a
         * FinePartita call on the main thread.
         */
        private void finePartita(int f){
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }

    }


    @Override
    public void UpdateXY(int x, int y) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        if(x > outMetrics.widthPixels - 300){
            xtouch = outMetrics.widthPixels - 300;
        } else {
            xtouch = x;
        }
        ytouch = y - 100;
    }

    @Override
    public void UpdateScore(boolean ok, boolean first, int add) {
        long ptemp = 0;

        if(status_partita) {
            if (ok) {
                ptemp = 50;
                PunteggioCorrente(ptemp);
            }
            scoreValue = scoreValue + ptemp;
        }
        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    /**
     * Shows the points as large text near the screen center and then fades it out. The margins are
     * (size - 64) / 2, so a 1080 x 1920 px screen gives left 508 and top 928.
     */
    public void PunteggioCorrente(long p) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight =  getResources().getDisplayMetrics().heightPixels;

        mWidth = (mWidth-64)/2;
        mHeight = (mHeight-64)/2;

        lp.setMargins(mWidth, mHeight, 0,0);
        current.setLayoutParams(lp);
        String v;

        // Positive values get a "+ " prefix and the corretta color; zero or negative values are
        // shown as they are, in the errata color.
        if(p > 0){
            v = "+ "+String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta));
        }else{
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }

        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta = AnimationUtils.loadAnimation(FullscreenActivity4.this,R.anim.fade_scale_anim_long);
        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The label is marked as having transient state while the animation runs;
                // onAnimationEnd clears the mark and hides the label again.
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

    @Override
    public void SetRisposaData(int position, Risposta r) {

    }

    @Override
    public void Perso() {
        perso = true;
    }

    @Override
    public void Vinto() {
        vinto = true;
    }

    @Override
    public void AggiungiRisposta() {

    }

    @Override
    public void onBackPressed() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity4.this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder
                .setMessage(R.string.messaggio_uscita)
                .setCancelable(false)
                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, close
                        // current activity
                        Editor editor = settings.edit();
                        editor.putBoolean("rinuncia", true);
                        editor.commit();
                        finishAffinity();
                        Intent i = new Intent(FullscreenActivity4.this, NuovaPartitaActivity.class);
                        startActivity(i);
                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs on the main thread and turns MyThread's "fp" codes into FinePartita calls; messages
     * without the key, or with a code of 0 or less, are ignored.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.containsKey("fp")) {
                int value = bundle.getInt("fp");
                // processa il valore ricevuto
                if(value > 0){
                    FinePartita(value);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // killMe ends the countdown loop within one 20 ms step. With killMe set, no end message is
        // sent and no looper is started after the loop; a looper already running is quit.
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
