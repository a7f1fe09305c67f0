/*
 * Runs a single timed word-guessing round. It fetches a question from the server's "domanda7"
 * endpoint, shows two clues and an answer field pre-filled with the answer's first letter, and
 * lets the player confirm, give up or run out of time. A background MyThread counts the shared
 * time field down in 20 ms steps; when it stops, it sends an end code through MyHandler, which
 * calls FinePartita on the main thread to show the result dialog. Score, remaining time and
 * progress live in fields shared by both threads and are loaded from and saved to the "escluse"
 * preferences, so the next round can resume them.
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

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;

/**
 * Implements CambioRisposte with empty methods; the round logic runs through NewPartita, the
 * button listeners, MyThread and FinePartita.
 */
public class FullscreenActivity7 extends AppCompatActivity implements CambioRisposte {
    /**
     * True while the round is live. FinePartita clears it, which stops UpdateScore from adding
     * points and ends the timer loop at its next check.
     */
    public boolean status_partita = true;
    ProgressBar tempo;
    TextView score;
    TextView testo;
    TextView aiuto1;
    TextView aiuto2;
    TextView suggerimento;
    TextView current;
    EditText risposta;
    public long scoreValue;
    /**
     * Remaining milliseconds, decremented by MyThread. The 30000 set in onCreate is replaced by
     * the saved value (default 120000) once NewPartita(false) receives its question.
     */
    public int time;
    public int xtouch;
    public int ytouch;
    Button conferma;
    Button rinuncia;
    SharedPreferences settings;
    SharedPreferences account_data;
    /**
     * Created during construction, which happens on the main thread, so messages and posts sent to
     * it run on the UI thread.
     */
    private Handler handler = new MyHandler();
    /**
     * Remaining time as a percentage of 120000 ms, written by the timer thread and saved by
     * FinePartita's buttons.
     */
    private float progressStatus;
    private MyThread thr;
    /**
     * vinto and perso are set by the confirm button and polled by the timer loop, which exits and
     * reports code 2 or 3.
     */
    public boolean vinto = false;
    public boolean perso = false;
    public boolean continua_partita = false;
    /**
     * Correct answer in lower case, filled in by NewPartita.
     */
    String risposta_text = "";
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;
    String first_letter = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen7);
        getSupportActionBar().hide();

        // A non-empty "gioco6" entry marks this round as already played. The return keeps the rest
        // of onCreate from building views and starting a request on an activity that is finishing.
        settings = getSharedPreferences("escluse", Context.MODE_PRIVATE);
        if (!settings.getString("gioco6", "").equals("")) {
            Toast.makeText(this, "Hai gi\u00e0 fatto questo gioco", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        account_data = getSharedPreferences("account_data", Context.MODE_PRIVATE);
        deactive_audio = account_data.getBoolean("deactive_audio", false);
        deactive_effetti = account_data.getBoolean("deactive_effetti", false);

        tempo = (ProgressBar) findViewById(R.id.tempo);
        // Stretches the progress bar vertically to three times its height.
        tempo.setScaleY(3f);
        time = 30000;
        progressStatus = 100;

        score = (TextView) findViewById(R.id.score);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        score.setTypeface(badaboom);
        // Score carried over from earlier rounds. It is shown now and read again when the question
        // arrives.
        scoreValue = settings.getLong("scoreValue", 0);
        score.setText("SCORE " + String.valueOf(scoreValue));

        aiuto1 = (TextView) findViewById(R.id.aiuto1);
        aiuto2 = (TextView) findViewById(R.id.aiuto2);
        testo = (TextView) findViewById(R.id.testo);
        risposta = (EditText) findViewById(R.id.risposta);
        suggerimento = (TextView) findViewById(R.id.suggerimento);
        // The AllCaps filter upper-cases typed text, so the comparison in the confirm listener
        // lower-cases the field before matching it against risposta_text.
        risposta.setFilters(new InputFilter[] {new InputFilter.AllCaps() });
        conferma = (Button) findViewById(R.id.conferma);

        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        aiuto1.setTypeface(cronos);
        aiuto2.setTypeface(cronos);
        risposta.setTypeface(cronos);
        testo.setTypeface(cronos);
        suggerimento.setTypeface(cronos);
        conferma.setTypeface(badaboom);
        conferma.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both sides are lower case, so for a stored answer "roma" the field text "ROMA"
                // matches. A correct answer adds 100 points through UpdateScore; a wrong one adds
                // nothing. Either way, the flag set afterwards makes the timer loop exit and send
                // the end code.
                if (risposta_text.equals(risposta.getText().toString().toLowerCase())) {
                    UpdateScore(true,false,1);
                    vinto = true;
                } else {
                    UpdateScore(false,false,0);
                    perso = true;
                }
            }
        });


        rinuncia = (Button) findViewById(R.id.rinuncia);
        rinuncia.setTypeface(badaboom);

        // Asks for confirmation first. "Si" calls FinePartita(4) directly, which clears
        // status_partita; the timer loop then exits without sending a message, because neither
        // vinto nor perso is set and the timeout test also needs status_partita.
        rinuncia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // build alert dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity7.this);

                // set dialog message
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
                                dialog.cancel();
                            }
                        });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
        });


        // Floating label that PunteggioCorrente animates to show points gained.
        current = (TextView) findViewById(R.id.cru);
        current.setTypeface(badaboom);

        // Passing false makes the response handler load score, time and progress from preferences
        // instead of keeping the in-memory values.
        NewPartita(false);
    }



    /**
     * Posts livello=1 and shows a non-cancelable progress dialog while it waits. A failed request,
     * esito false or malformed JSON closes the activity. On success it fills the views, records
     * the question, restores saved state when continua is false, and only then starts the timer
     * thread.
     */
    public void NewPartita(final boolean continua) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("livello", "1");
        client.post(Params.SERVER_URL + "domanda7", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity7.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    // The response body is decoded as UTF-8 before it is parsed as JSON.
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    JSONObject jsonReturn = null;
                    try {
                        jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            pdia.dismiss();
                            finish();
                            return;
                        }
                        // "domanda" holds JSON encoded as a string, so it is parsed a second time
                        // to reach the clue and answer fields.
                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));

                        aiuto1.setText(jsonDomanda.getString("aiuto1"));
                        aiuto2.setText(jsonDomanda.getString("aiuto2"));
                        risposta_text = jsonDomanda.getString("risposta").toLowerCase();
                        // The first letter of the answer is upper-cased to match the AllCaps
                        // filter, then placed in the field with the cursor after it.
                        first_letter = risposta_text.substring(0,1).toUpperCase();
                        risposta.setText(first_letter);
                        Selection.setSelection(risposta.getText(), risposta.getText().length());
                        // Keep the given first letter at the start of the answer
                        risposta.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                            }

                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                                if (!s.toString().startsWith(first_letter)) {
                                    risposta.setText(first_letter);
                                    Selection.setSelection(risposta.getText(), risposta.getText().length());
                                }
                            }
                        });
                        // The hint counts the trimmed answer's characters: for "roma" it shows "4
                        // lettere".
                        suggerimento.setText(jsonDomanda.getString("risposta").toLowerCase().trim().length() + " lettere");

                        perso = false;
                        vinto = false;

                        // Appends the question guid to the comma-separated "escluse" list and
                        // stores it under "gioco6". Because onCreate checks that key, reopening
                        // this activity after a question has loaded closes it at once. commit
                        // writes synchronously.
                        SharedPreferences.Editor editor = settings.edit();
                        String escluse_temp = settings.getString("escluse", "");
                        escluse_temp += jsonDomanda.getString("guid") + ",";
                        editor.putString("escluse", escluse_temp);
                        editor.putString("gioco6", jsonDomanda.getString("guid"));
                        editor.commit();

                        // For a fresh start, the score, remaining time (default 120000 ms) and
                        // progress (default 100) come from what the previous round saved.
                        if (!continua) {
                            scoreValue = settings.getLong("scoreValue", 0);
                            time = settings.getInt("time", 120000);
                            progressStatus = settings.getFloat("progressStatus", 100.f);
                        }
                        perso = false;
                        vinto = false;

                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);

                        // The round is marked live before the thread starts; otherwise the loop
                        // condition would fail on its first check and the timer would end
                        // immediately.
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
            public void onRetry(int retryNo) {

            }

            // Any HTTP failure closes the activity without a message.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                finish();
            }
        });
    }

    public void AggiungiRisposta() {

    }

    /**
     * Required by CambioRisposte; it does nothing here.
     */
    @Override
    public void SetRisposaData(int position, Risposta r) {

    }

    /**
     * Adds 100 only when the answer is right and the round is still live. The label is refreshed
     * even after the round has ended.
     */
    public void UpdateScore(boolean ok, boolean first, int add) {
        long ptemp = 0;

        if (status_partita) {
            if (ok) {
                ptemp = 100;
                PunteggioCorrente(ptemp);
            }

            scoreValue += ptemp;
        }

        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    /**
     * Places the label near the screen centre by halving the size less 64 px. For a 1080 px wide
     * screen the left margin is (1080-64)/2 = 508. A positive value is shown as "+ 100" in the
     * correct colour; zero or less uses the wrong-answer colour.
     */
    public void PunteggioCorrente(long p) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight = getResources().getDisplayMetrics().heightPixels;
        mWidth = (mWidth - 64) / 2;
        mHeight = (mHeight - 64) / 2;

        lp.setMargins(mWidth, mHeight, 0, 0);
        current.setLayoutParams(lp);

        String v;

        if (p > 0) {
            v = "+ " + String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta));
        } else {
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }

        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim_long);
        // Transient state is set for the length of the animation, and the label is hidden with
        // GONE when the animation ends.
        animCorretta.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
                current.setHasTransientState(true);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                current.setHasTransientState(false);
                current.setVisibility(View.GONE);
            }
        });

        current.startAnimation(animCorretta);
    }

    /**
     * Clamps x to 300 px inside the right edge and shifts y up by 100. On a 1080 px screen, x =
     * 900 becomes 780 and y = 500 becomes 400.
     */
    public void UpdateXY(int x, int y) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        if (x > (outMetrics.widthPixels - 300)) {
            xtouch = (outMetrics.widthPixels - 300);
        } else {
            xtouch = x;
        }
        ytouch = (y - 100);
    }

    public void Perso() {

    }

    public void Vinto() {

    }


    /**
     * After confirmation, sets "rinuncia" to true, closes this activity and the ones below it in
     * the task, then opens NuovaPartitaActivity.
     */
    public void onBackPressed() {
        // build alert dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder
                .setMessage(R.string.messaggio_uscita)
                .setCancelable(false)
                .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("rinuncia", true);
                        editor.commit();

                        finishAffinity();

                        Intent intent = new Intent(FullscreenActivity7.this, NuovaPartitaActivity.class);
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

        // show it
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Stop the timer thread, if the game was started
        if (thr != null) {
            // The kill flag stops the timer loop at its next tick and suppresses its end message;
            // a looper already running is quit.
            handler.removeCallbacks(thr);
            thr.killRunnable();
        }
        super.onDestroy();
    }

    public boolean check_vittoria() {
        return vinto;
    }

    public boolean check_sconfitta() {
        return perso;
    }

    /**
     * Codes: 1 is timeout, 2 is correct, 3 is wrong, and any other value (4 from the give-up
     * button) is surrender. status_partita is cleared first so that UpdateScore adds nothing more
     * and the timer loop ends. The result is shown in a custom dialog whose buttons either save
     * state and finish, or leave the game.
     */
    public void FinePartita(int v){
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

        // On timeout the continue button is hidden and the "escluse" guid list is emptied before
        // the clock sound plays, unless effects are turned off.
        if(v == 1) {
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);

            continua_partita = false;

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("escluse", "");
            editor.commit();

            if(!deactive_effetti) {
                // Start the music
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        } else if(v == 2) {
            // On a correct answer the continue button stays visible and is relabelled "Continua";
            // the applause sound plays unless effects are turned off.
            message.setText("Complimenti!!!");
            ripeti.setText("Continua");

            continua_partita = true;

            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));

            if(!deactive_effetti) {
                // Start the music
                MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        } else if(v == 3) {
            message.setText("Hai Sbagliato!!!");
            ripeti.setText("Continua");

            continua_partita = true;

            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));

            if(!deactive_effetti) {
                // Start the music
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
                // Start the music
                MediaPlayer mp = MediaPlayer.create(this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }

        // When gioco1 to gioco5 are all recorded, the other rounds are done. The continue button
        // is then hidden, and continua_partita is cleared so that Esci saves and finishes instead
        // of asking.
        if (!settings.getString("gioco2", "").equals("") && !settings.getString("gioco3", "").equals("") && !settings.getString("gioco1", "").equals("") && !settings.getString("gioco4", "").equals("") && !settings.getString("gioco5", "").equals("")) {
            ripeti.setVisibility(View.GONE);
            continua_partita = false;
        }

        // The dialog cannot be dismissed by back or an outside tap, and its window background is
        // transparent so the inflated layout provides the visible frame.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        // Saves score, time and progress for the next activity's NewPartita(false). For example,
        // with 45000 ms left, progressStatus is 4500000/120000 = 37 after integer division.
        ripeti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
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
            public void onClick(View arg0) {
                // While continuing is possible, leaving asks for confirmation the same way the
                // back button does; otherwise state is saved and the activity finishes, as with
                // the continue button.
                if(continua_partita) {
                    // build alert dialog
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity7.this);
                    // set dialog message
                    alertDialogBuilder.setTitle(R.string.app_name);
                    alertDialogBuilder
                            .setMessage(R.string.messaggio_uscita)
                            .setCancelable(false)
                            .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putBoolean("rinuncia", true);
                                    editor.commit();

                                    // This refers to the result dialog captured from FinePartita;
                                    // the confirmation dialog's local of the same name is declared
                                    // only after this listener.
                                    alertDialog.dismiss();

                                    finishAffinity();

                                    Intent intent = new Intent(FullscreenActivity7.this, NuovaPartitaActivity.class);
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

                    // show it
                    alertDialog.show();
                } else {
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
     * Background countdown that shares time, progressStatus and the result flags with the activity
     * and reports how the round ended through the main-thread handler.
     */
    class MyThread extends Thread {
        private Handler handler;
        /**
         * Set from the main thread by killRunnable to stop the loop and suppress the end message.
         */
        private boolean killMe = false;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Preparing a looper lets this thread block in Looper.loop after the countdown, and
            // saving it lets killRunnable quit that loop.
            Looper.prepare();
            looper = Looper.myLooper();

            // Each pass sleeps 20 ms and subtracts 20. The loop stops when time runs out, the
            // round ends, the thread is killed, or an answer flag is set.
            while (time > 0 && status_partita && !killMe && !check_sconfitta() && !check_vittoria()) {
                // Measured against 120000 ms whatever the starting time: 30000 gives 25, and
                // 119990 gives 99 after integer division.
                progressStatus = (time * 100) / 120000;
                try {
                    Thread.sleep(20);
                    // Starting from a multiple of 20, such as 30000 reached after 1500 passes, the
                    // count lands exactly on 0, which the timeout test below compares against. An
                    // interrupted sleep skips the decrement.
                    time -= 20;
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

            // A killed thread sends nothing and does not enter the loop.
            if (!killMe) {
                // Requiring status_partita keeps a round ended by surrender from also reporting a
                // timeout.
                if (time == 0 && status_partita) {
                    finePartita(1);
                }

                if (check_vittoria()) {
                    finePartita(2);
                }

                if (check_sconfitta()) {
                    finePartita(3);
                }

                // Blocks this thread until killRunnable quits the looper.
                Looper.loop();
            }
        }

        /**
         * If called before run has prepared the looper, only the flag takes effect, and the loop
         * stops at its next check.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Sends the end code under the "fp" key to the main-thread handler, so FinePartita runs on
         * the UI thread.
         */
        private void finePartita(int f) {
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Handles end messages on the main thread; only codes above zero open the result dialog.
     */
    private class MyHandler extends Handler {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.containsKey("fp")) {
                int value = bundle.getInt("fp");
                if (value > 0) {
                    FinePartita(value);
                }
            }
        }
    }
}
