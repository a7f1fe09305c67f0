/*
 * Runs one timed quiz round of a challenge, with questions and results exchanged with a server.
 * onCreate reads the intent extras and stored preferences, then CheckGioco decides whether the
 * round may be played. If it may, NewPartita fetches one question with seven answers, fills the
 * list and starts MyThread as a countdown. The answer adapter gets this activity as its
 * CambioRisposte listener; those callbacks set the vinto/perso flags and the score, which the
 * countdown polls. When the countdown ends it posts an end code to MyHandler on the main thread,
 * and the dialog shown by FinePartita sends the result through UpdateDati.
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

public class FullscreenSfidaActivity extends AppCompatActivity implements CambioRisposte {
    TextView domanda;
    TextView score;
    TextView current;
    ProgressBar tempo;

    /**
     * Created while the activity is constructed, so it is bound to the main thread's Looper.
     * MyThread posts progress updates and end codes through it, so every view change runs on the
     * UI thread.
     */
    private Handler handler = new MyHandler();

    /**
     * Milliseconds left in the round. NewPartita sets it to secondi times 1000, each countdown
     * tick lowers it by 20, and UpdateDati sends it as whole seconds.
     */
    public int time;
    /**
     * NewPartita resets it to 0 for each round. UpdateScore raises it together with scoreTemp, and
     * FinePartita adds scoreTemp to it when it gets code 2.
     */
    public long scoreValue;
    public long scoreTemp = 0;
    /**
     * Value for the time bar, worked out as time/1200. For example, 60 seconds gives 60000/1200 =
     * 50.
     */
    private float progressStatus;
    private MyThread thr;
    /**
     * FinePartita clears it. While it is false, UpdateScore adds no points and the countdown loop
     * stops.
     */
    public boolean status_partita = true;
    /**
     * Set only by the Vinto and Perso callbacks. The countdown thread reads them through
     * check_vittoria and check_sconfitta.
     */
    public boolean vinto = false;
    public boolean perso = false;
    /**
     * Last touch position, clamped by UpdateXY and read by PunteggioCorrente to place the floating
     * points label.
     */
    public int xtouch;
    public int ytouch;

    Boolean giocato = false;
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;
    TextView messaggio;

    private List<Risposta> risposteList;
    private Risposte adapter;
    private ListView listView;
    SharedPreferences settings;
    String guid;
    String id_sfida;
    String gioco_guid;
    String secondi;

    /**
     * Order matters here: secondi, guid and giocato must all be set before CheckGioco runs,
     * because it reads all three.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_sfida);
        getSupportActionBar().hide();

        id_sfida = getIntent().getStringExtra("id_sfida");
        gioco_guid = getIntent().getStringExtra("gioco_guid");
        secondi = getIntent().getStringExtra("secondi");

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
        tempo.setScaleY(3f);

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        guid = settings.getString("user_id", "");

        // The key joins the challenge id, the user id and game number 1 with underscores. For
        // example "42" and "abc" give "42_abc_1". UpdateDati writes the same key once the server
        // accepts a result.
        giocato = settings.getBoolean(id_sfida + "_" + guid + "_" + 1, false);
        deactive_audio = settings.getBoolean("deactive_audio", false);
        deactive_effetti = settings.getBoolean("deactive_effetti", false);

        CheckGioco();
    }

    /**
     * Chooses which of three panels to show. r1 and r2 hold the game, and r3 shows messaggio. The
     * checks run in a set order: time already expired, then the local played flag, then the
     * server. Only the server path can start a round.
     */
    public void CheckGioco() {
        final RelativeLayout r1 = (RelativeLayout) findViewById(R.id.touchView);
        final RelativeLayout r2 = (RelativeLayout) findViewById(R.id.touchView2);
        final RelativeLayout r3 = (RelativeLayout) findViewById(R.id.touchView3);

        messaggio = (TextView) findViewById(R.id.messaggio);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        messaggio.setTypeface(badaboom);

        r1.setVisibility(View.GONE);
        r2.setVisibility(View.GONE);
        r3.setVisibility(View.GONE);

        // Integer.valueOf throws NumberFormatException when the secondi extra is missing or not
        // numeric, so the activity needs that extra to start.
        if (Integer.valueOf(secondi) == 0) {
            messaggio.setText("Il tempo e' scaduto!!!");
            r3.setVisibility(View.VISIBLE);
        } else if (giocato) {
            messaggio.setText("Hai gia' fatto questo gioco!!!");
            r3.setVisibility(View.VISIBLE);
        } else {
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            params.put("guid", guid);
            params.put("id_sfida", id_sfida);
            params.put("gioco", "1");
            client.post(Params.SERVER_URL + "check_gioco", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    try {
                        String str = new String(responseBody, "UTF-8");
                        try {
                            JSONObject jsonReturn = new JSONObject(str);
                            Boolean esito = jsonReturn.getBoolean("esito");

                            // A false esito from the server is handled the same way as the local
                            // played flag: the message panel shows and no round starts.
                            if (!esito) {
                                messaggio.setText("Hai gia' fatto questo gioco!!!");
                                r3.setVisibility(View.VISIBLE);
                            } else {
                                r1.setVisibility(View.VISIBLE);
                                r2.setVisibility(View.VISIBLE);
                                r3.setVisibility(View.GONE);
                                NewPartita(false);
                            }
                        } catch (JSONException e) {
                            // An unparseable body or a missing esito key closes the activity
                            // instead of leaving all three panels hidden.
                            Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                            e.printStackTrace();
                        }

                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                    Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onRetry(int retryNo) {

                }
            });
        }
    }

    /**
     * Shows the end dialog for code v: 1 means time is up, 2 means a win, and any other value
     * means a wrong answer. status_partita is cleared first, so a later UpdateScore call adds no
     * points.
     */
    public void FinePartita(int v) {
        status_partita = false;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity.this, R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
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

        // Code 1 leaves the main score label as it is and shows the total only in the dialog.
        if(v == 1) {
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            // Each sound plays only when effects are not switched off in the stored preferences.
            if (!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else if(v == 2){
            message.setText("Complimenti!!!");
            // scoreTemp is added to scoreValue here. The sum appears in both the main label and
            // the dialog, and it is the value UpdateDati sends.
            scoreValue = scoreValue + scoreTemp;
            score.setText("SCORE "+String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else{
            message.setText("Hai Sbagliato!!!");
            score.setText("SCORE "+String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }

        // With the repeat button hidden and the dialog not cancelable, the close button is the
        // only way out.
        ripeti.setVisibility(View.GONE);

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        esci.setText("Chiudi");
        esci.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
            alertDialog.dismiss();
            // The result is posted before finish, so the score and remaining seconds are those at
            // the moment the dialog closes.
            UpdateDati();
            finish();
            }
        });
    }

    /**
     * Stops the countdown thread. killRunnable sets its flag, which ends the polling loop, and
     * quits its Looper, so a thread already parked in Looper.loop() returns.
     */
    @Override
    protected void onDestroy() {

        if (thr != null) {
            handler.removeCallbacks(thr);
            thr.killRunnable();
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Fetches one question for gioco_guid and starts a round. A blocking progress dialog stays up
     * from onStart until the response is handled. Every failure path dismisses it and ends the
     * activity. A false esito means no question is left.
     */
    @Override
    public void NewPartita(boolean continua) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("gioco_guid", gioco_guid);
        client.post(Params.SERVER_URL + "domanda/1", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenSfidaActivity.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String str = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(str);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (!esito) {
                            pdia.dismiss();
                            Toast.makeText(FullscreenSfidaActivity.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONArray jsonRisposte = new JSONArray(jsonReturn.getString("risposte"));

                        // Font size steps down with text length. 74 characters gives 22dip, 75 to
                        // 149 give 20, and 150 or more give 18.
                        if (jsonDomanda.getString("testo").length() < 75) {
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                        } else if (jsonDomanda.getString("testo").length() >= 75 && jsonDomanda.getString("testo").length() < 150) {
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        } else {
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        domanda.setText(jsonDomanda.getString("testo"));

                        risposteList = new ArrayList<>();
                        // The same list is passed twice. It is filled after setAdapter, so the
                        // notifyDataSetChanged call below is what makes the answers appear.
                        adapter = new Risposte(FullscreenSfidaActivity.this, risposteList, risposteList, FullscreenSfidaActivity.this, jsonDomanda.getInt("modalita"));

                        listView.setAdapter(adapter);

                        // Reads exactly the first 7 answers. A shorter array throws JSONException,
                        // which closes the game below. Extra answers are ignored.
                        for (int i = 0; i < 7; i++) {
                            JSONObject rispostaJson = jsonRisposte.getJSONObject(i);
                            Risposta r = new Risposta();
                            r.setTesto(rispostaJson.getString("description"));
                            // Every answer gets valore 1000 and tipo 1. Only the text, the correct
                            // flag and the guid come from the server.
                            r.setValore(1000);
                            r.setCorretta(rispostaJson.getBoolean("value"));
                            r.setTipo(1);
                            r.setGuid(rispostaJson.getInt("guid"));
                            risposteList.add(r);
                        }

                        // The flags are reset before the thread starts. A vinto or perso left true
                        // from an earlier round would end the new countdown on its first check.
                        scoreValue = 0;
                        // For example, secondi "30" gives 30000 ms and an initial bar value of 25.
                        time = Integer.valueOf(secondi) * 1000;
                        progressStatus = time / 1200;
                        perso = false;
                        vinto = false;
                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);
                        adapter.notifyDataSetChanged();
                        status_partita = true;
                        // A new thread starts for each round, and thr always points to the latest
                        // one, which is the one onDestroy stops.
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                pdia.dismiss();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    @Override
    public void AggiungiRisposta() {
    }

    /**
     * Only raises the flag. The countdown thread sees it within one 20 ms tick and posts end code
     * 3.
     */
    @Override
    public void Perso() {
        perso = true;
    }

    @Override
    public void Vinto() {
        vinto = true;
    }

    @Override
    public void SetRisposaData(int position, Risposta r) {

    }

    /**
     * A correct answer scores 10 points and shows the floating label. Any other answer adds 0 and
     * shows nothing. The score label is refreshed in both cases, even after the round has ended.
     */
    @Override
    public void UpdateScore(boolean ok, boolean first, int add) {
        long ptemp = 0;
        if (status_partita) {
            if (ok) {
                ptemp = 10;
                PunteggioCorrente(ptemp);
            }

            scoreValue = scoreValue + ptemp;
            scoreTemp = scoreTemp + ptemp;
        }
        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    /**
     * Keeps the label on screen by clamping x to the screen width minus 300 and shifting y up by
     * 100. For example, on a 1080-pixel-wide screen a tap at x=1000, y=500 stores 780 and 400.
     */
    @Override
    public void UpdateXY(int x, int y) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        if (x > outMetrics.widthPixels - 300) xtouch = (outMetrics.widthPixels - 300);
        else xtouch = x;
        ytouch = y - 100;
    }

    public void PunteggioCorrente(long p) {
        final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The 64-pixel shift is applied to xtouch itself, so it builds up across calls without a
        // new UpdateXY. For example, 780 becomes 716, then 652.
        xtouch = xtouch - 64;
        lp.setMargins(xtouch, ytouch, 0, 0);
        current.setLayoutParams(lp);

        String v;
        if (p > 0) {
            v = "+ " + String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta2));
        } else {
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }

        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 34);
        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim_long);
        animCorretta.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
                // Transient state keeps the view in place while the animation runs. The end
                // callback clears it and hides the label.
                current.setHasTransientState(true);
            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                current.setHasTransientState(false);
                current.setVisibility(View.GONE);
            }
        });
        current.startAnimation(animCorretta);
    }

    public boolean check_vittoria() {
        return vinto;
    }

    public boolean check_sconfitta() {
        return perso;
    }

    /**
     * Asks for confirmation only while the round is still playable: time left and not played
     * locally. Otherwise the default back action runs. On yes, it clears the task, reports the
     * current score and seconds, and opens SfidaActionActivity for the same challenge.
     */
    @Override
    public void onBackPressed() {
        if (Integer.valueOf(secondi) > 0 && !giocato) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity.this);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage("Vuoi abbandonare il gioco 1?")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finishAffinity();
                            Intent i = new Intent(FullscreenSfidaActivity.this, SfidaActionActivity.class);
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
        } else
            super.onBackPressed();
    }

    /**
     * Countdown on its own thread. Each tick sleeps 20 ms, subtracts 20 from time and posts a
     * progress update. The loop stops on timeout, on the end of the round, on a win or loss, or
     * when killed. If not killed, the thread then sends end codes and parks on its own Looper.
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
            looper = Looper.myLooper();

            while (time > 0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe) {
                // For example, time 30000 gives 3000000/120000 = 25, the same scale as the initial
                // time/1200 value.
                progressStatus = (time * 100) / 120000;
                try {
                    Thread.sleep(20);
                    time = time - 20;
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

            if (!killMe) {
                // time starts at a multiple of 1000 and drops by 20, so for any positive secondi
                // it reaches exactly 0.
                if (time == 0 && status_partita) {
                    finePartita(1);
                }
                if (check_vittoria()) {
                    finePartita(2);
                }
                if (check_sconfitta()) {
                    finePartita(3);
                }

                // Blocks this thread on its own Looper, which Looper.prepare() created at the
                // start of run(), until killRunnable() quits it.
                Looper.loop();
            }
        }

        /**
         * looper is still null if run has not reached Looper.prepare. In that case the flag alone
         * stops the loop and skips Looper.loop.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Wraps the end code under the key "fp" and sends it to the main-thread handler, where
         * MyHandler calls FinePartita.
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
     * Only messages carrying a positive "fp" value open the end dialog. The progress Runnables
     * posted by the countdown run directly and never reach handleMessage.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.containsKey("fp")) {
                int value = bundle.getInt("fp");
                if(value > 0) FinePartita(value);
            }
        }
    }

    /**
     * Posts the score and the remaining whole seconds to the server. For example, time 12340 sends
     * 12. The played flag is stored only when the server returns a true esito, so a rejected or
     * failed post leaves the round playable on this device.
     */
    public void UpdateDati() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id_sfida", id_sfida);
        params.put("user_id", guid);
        params.put("gioco", "1");
        params.put("score", scoreValue);
        params.put("secondi", time/1000);
        client.post(Params.SERVER_URL + "update_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                try {
                    String str = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(str);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (!esito) {
                            Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        }
                        else{
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean(id_sfida + "_" + guid + "_" + 1, true);
                            // commit writes the preference synchronously on the calling thread, so
                            // the flag is saved by the time this callback returns.
                            editor.commit();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                Toast.makeText(FullscreenSfidaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }
}
