/*
 * Runs one round of a timed quiz game on Android. The screen asks the server at "domanda/3" for a
 * question and its answers, fills a dropdown adapter with them, and starts a background countdown
 * that drives a progress bar and ends the game on timeout. The player fills answer slots through
 * the CambioRisposte callbacks. The confirm button checks that every slot is filled, then reveals
 * each slot every 600 ms and scores it, posts the chosen guids to the server, and shows the end
 * dialog. Score, remaining time and progress pass between screens through the "escluse"
 * preferences file.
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

/**
 * Implements CambioRisposte, and NewPartita passes this activity as the last constructor argument
 * of RisposteDateDropdown, so answer choices and score events come back through the interface
 * methods below.
 */
public class FullscreenActivity3 extends AppCompatActivity implements CambioRisposte {


    /**
     * Dropdown adapter over risposteGiuste. It is null until the first question arrives in
     * NewPartita, and the confirm check compares the number of picks against its count.
     */
    private RisposteDateDropdown adapter;
    /**
     * Wraps risposteDate, the answers picked so far in slot order. It also receives risposteGiuste
     * through setTutte, and getMax on it is the value a pick must match to score.
     */
    private RisposteDateList risposteDateAdapter;

    TextView domanda;
    TextView score;
    TextView current;
    Button conferma;
    private ListView listView;
    /**
     * Running total. NewPartita restores it from the "scoreValue" preference, and the end dialog
     * buttons save it back there.
     */
    public long scoreValue;
    /**
     * Remaining time in milliseconds, 120000 by default. The timer thread lowers it by 20 on each
     * tick, so it is shared with that thread.
     */
    public int time;
    /**
     * Created during construction of the activity on the main thread, so its messages and posted
     * runnables run on the UI thread.
     */
    private Handler handler = new MyHandler();
    /**
     * Percentage of time left relative to 120000 ms, written by the timer thread and shown on the
     * tempo bar.
     */
    private float progressStatus;
    ProgressBar tempo;
    private MyThread thr;
    /**
     * Stays true while a round is live. FinePartita clears it, which stops the timer loop and
     * makes UpdateScore and UpdateScore2 add nothing.
     */
    public boolean status_partita = true;
    /**
     * Set only by UpdateXY, with x clamped and y shifted up.
     */
    public int xtouch;
    public int ytouch;
    /**
     * Set through Vinto(). The timer thread polls it via check_vittoria, and once it is true the
     * loop stops and ends the game with result 2.
     */
    public boolean vinto = false;
    /**
     * Decides whether the exit button in the end dialog asks for confirmation or simply saves and
     * closes.
     */
    public boolean continua_partita = false;
    /**
     * Preferences file named "escluse". It holds the exclusion list, the per-game keys gioco1 to
     * gioco6, and the carried scoreValue, time and progressStatus.
     */
    SharedPreferences settings;
    SharedPreferences account_data;
    private ArrayList<Risposta> risposteGiuste;
    private ArrayList<Risposta> risposteDate;
    /**
     * Main-thread handler, together with delay, runnable, counter_runnable and beccato, drives the
     * staged reveal after confirm.
     */
    Handler h = new Handler();
    int delay = 600; //milliseconds
    Runnable runnable;
    int counter_runnable = 0;
    /**
     * Becomes true at the first scoring match, so only one slot per round can earn points.
     */
    Boolean beccato = false;

    /**
     * Read from account_data. deactive_effetti silences every sound effect played in this screen.
     */
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen);
        getSupportActionBar().hide();
        settings = getSharedPreferences("escluse", MODE_PRIVATE);
        account_data = getSharedPreferences("account_data", MODE_PRIVATE);
        // A non-empty "gioco3" means a question of this game was already served, so the screen
        // closes at once.
        if (!settings.getString("gioco3", "").equals("")) {
            Toast.makeText(FullscreenActivity3.this, "Hai già fatto questo gioco", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        deactive_audio = account_data.getBoolean("deactive_audio", false);
        deactive_effetti = account_data.getBoolean("deactive_effetti", false);

        // Empties the exclusion list before the first request, so the request NewPartita makes
        // from here sends an empty "escluse".
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("escluse", "");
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

        // Stretches the bar three times vertically to make it thicker, without changing its
        // progress range.
        tempo.setScaleY(3f);

        conferma = (Button) findViewById(R.id.conferma);
        conferma.setVisibility(View.VISIBLE);
        conferma.setTypeface(badaboom);

        risposteDate = new ArrayList<>();
        risposteDateAdapter = new RisposteDateList(FullscreenActivity3.this, risposteDate);

        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean procedi = true;
                if (risposteDateAdapter.getCount() > 0) {
                    for (int i = 0; i < risposteDateAdapter.getCount(); i++) {
                        // Blocks confirm if any slot still holds the placeholder guid 0, or if
                        // fewer slots are filled than the dropdown has rows. For example, 2 picks
                        // against 3 rows is rejected. With no picks at all, the else branch
                        // rejects.
                        if (((Risposta) risposteDateAdapter.getItem(i)).getGuid() == 0 || risposteDateAdapter.getCount() < adapter.getCount()) {
                            procedi = false;
                            break;
                        }
                    }
                } else {
                    procedi = false;
                }

                if (procedi) {
                    // Filled one index per reveal tick, then sent to the server once the last slot
                    // is processed.
                    final int[] risposte_date_guid = new int[risposteDateAdapter.getCount()];


                    // Disabled so a second tap cannot start a parallel reveal sequence that would
                    // share counter_runnable.
                    conferma.setEnabled(false);

                    h.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Slot 0, 1 or 2 earns 150, 100 or 50 points when its value equals
                            // getMax and nothing has scored yet. For example, picks worth 5, 9 and
                            // 3 with a max of 9 score 0, then 100, then 0. Slots after index 2
                            // never score, and a non-match shows "0".
                            if (counter_runnable == 0 && ((Risposta) risposteDateAdapter.getItem(counter_runnable)).getValore() == risposteDateAdapter.getMax() && !beccato) {
                                UpdateScore2(true, false, false);
                                beccato = true;
                            } else if (counter_runnable == 1 && ((Risposta) risposteDateAdapter.getItem(counter_runnable)).getValore() == risposteDateAdapter.getMax() && !beccato) {
                                UpdateScore2(false, true, false);
                                beccato = true;
                            } else if (counter_runnable == 2 && ((Risposta) risposteDateAdapter.getItem(counter_runnable)).getValore() == risposteDateAdapter.getMax() && !beccato) {
                                UpdateScore2(false, false, true);
                                beccato = true;
                            } else {
                                UpdateScore2(false, false, false);
                            }
                            risposte_date_guid[counter_runnable] = ((Risposta) risposteDateAdapter.getItem(counter_runnable)).getGuid();
                            counter_runnable++;
                            // Stores this Runnable so the same instance can repost itself and
                            // later be removed by reference.
                            runnable = this;

                            // Keeps rescheduling at the 600 ms delay until each picked slot has
                            // been revealed once.
                            if (counter_runnable < risposteDateAdapter.getCount()) {
                                if (counter_runnable == 0) {
                                    h.postDelayed(runnable, 0);
                                } else {
                                    h.postDelayed(runnable, delay);
                                }
                            } else {

                                // After the last slot, stops the chain, resets the counter for any
                                // later reveal, reports the picked guids and ends the round with
                                // the "completed" result 2.
                                h.removeCallbacks(runnable);
                                counter_runnable = 0;
                                UpdateValueRisposteDate(risposte_date_guid);
                                FinePartita(2);
                            }

                        }
                    }, delay);
                } else {

                    Toast.makeText(FullscreenActivity3.this, "Dai tutte le risposte!!!", Toast.LENGTH_SHORT).show();

                }
            }
        });
        NewPartita(false);

    }

    /**
     * Joins the guids with commas and strips the trailing comma, so [12, 7, 30] is sent as
     * "12,7,30". At least one guid is required, because with none the substring end would be -1
     * and throw StringIndexOutOfBoundsException.
     */
    public void UpdateValueRisposteDate(int[] risposte_date_guid) {
        StringBuilder ids = new StringBuilder();
        for (int i : risposte_date_guid) {
            ids.append(String.valueOf(i)).append(",");
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("id", ids.toString().substring(0, ids.toString().length() - 1));
        // A non-cancelable progress dialog blocks input until the response arrives. Success and
        // failure both just dismiss it, so the response body is never read.
        client.post(Params.SERVER_URL + "update_value_risposte_date", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity3.this);
                pdia.setMessage("Aggiornamento in corso...");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                pdia.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pdia.dismiss();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * v selects the outcome: 1 means time ran out and 2 means all answers were revealed, and any
     * other value shows the dialog with neither branch applied. status_partita is cleared first,
     * so the timer loop and the score methods stop acting.
     */
    public void FinePartita(int v) {
        status_partita = false;

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myDialog);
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
        // On timeout, the continue button is hidden, the exclusion list is cleared, and a clock
        // sound plays unless effects are off.
        if (v == 1) {
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);
            continua_partita = false;

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("escluse", "");
            editor.commit();
            if (!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        } else if (v == 2) {
            message.setText("Grazie!!!");
            ripeti.setText("Continua");
            continua_partita = true;


            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if (!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }

        // When games 1, 2, 4, 5 and 6 have all stored a question guid, no continue option is
        // offered, and exit then saves and closes without asking.
        if (!settings.getString("gioco1", "").equals("") && !settings.getString("gioco2", "").equals("") && !settings.getString("gioco4", "").equals("") && !settings.getString("gioco5", "").equals("") && !settings.getString("gioco6", "").equals("")) {
            ripeti.setVisibility(View.GONE);
            continua_partita = false;
        }

        // The dialog is not cancelable, so it can only be left through its two buttons. The
        // transparent window background lets the custom layout define the visible shape.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        // Saves score, remaining time and progress so the next screen can read them, the same way
        // NewPartita reads them here, and then closes this screen.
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
                // While the game can continue, leaving counts as giving up. Confirming stores
                // "rinuncia", clears the task with finishAffinity and opens NuovaPartitaActivity.
                if (continua_partita) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity3.this);
                    alertDialogBuilder.setTitle(R.string.app_name);
                    alertDialogBuilder.setMessage(R.string.messaggio_uscita).setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("rinuncia", true);
                            editor.commit();
                            // This refers to the outer end-of-game dialog, because the local
                            // alertDialog below is declared after this listener and is not yet in
                            // scope.
                            alertDialog.dismiss();
                            finishAffinity();

                            Intent i = new Intent(FullscreenActivity3.this, NuovaPartitaActivity.class);

                            startActivity(i);
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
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

    @Override
    public void NewPartita(final boolean continua) {


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("escluse", settings.getString("escluse", ""));
        client.post(Params.SERVER_URL + "domanda/3", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity3.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // A false esito means no question is available, so the screen closes
                        // without starting a timer.
                        if (!esito) {
                            pdia.dismiss();
                            Toast.makeText(FullscreenActivity3.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONArray jsonRisposte = new JSONArray(jsonReturn.getString("risposte"));
                        // Font size follows question length: under 75 characters gives 22dp, 75 to
                        // 149 gives 20dp, and 150 or more gives 18dp. For example, a 100-character
                        // question is shown at 20dp.
                        if (jsonDomanda.getString("testo").length() < 75) {
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                        } else if (jsonDomanda.getString("testo").length() >= 75 && jsonDomanda.getString("testo").length() < 150) {
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                        } else {
                            domanda.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        domanda.setText("Hai 3 chances per indovinare il più votato:\n\n" + jsonDomanda.getString("testo"));
                        // One fresh list is shared by both adapters, so answers added below appear
                        // in the dropdown and are visible to risposteDateAdapter through setTutte.
                        risposteGiuste = new ArrayList<>();
                        risposteDateAdapter.setTutte(risposteGiuste);
                        adapter = new RisposteDateDropdown(FullscreenActivity3.this, risposteGiuste, jsonDomanda.getInt("nrisposte"), FullscreenActivity3.this);
                        listView.setAdapter(adapter);

                        // Appends the question guid to the exclusion list (for example "" becomes
                        // "42,") and stores it as gioco3. That non-empty gioco3 is what onCreate
                        // uses to refuse a second run.
                        SharedPreferences.Editor editor = settings.edit();
                        String escluse_temp = settings.getString("escluse", "");
                        escluse_temp = escluse_temp + jsonDomanda.getString("guid") + ",";
                        editor.putString("escluse", escluse_temp);
                        editor.putString("gioco3", jsonDomanda.getString("guid"));
                        editor.commit();

                        // The placeholder row at index 0 has guid 0 and value 0. The confirm check
                        // and SetRisposaData both treat guid 0 as "no answer chosen".
                        Risposta r0 = new Risposta();
                        r0.setTesto("Scegli una risposta");
                        r0.setValore(0);
                        r0.setCorretta(true);
                        r0.setTipo(3);
                        r0.setGuid(0);
                        risposteGiuste.add(r0);

                        for (int i = 0; i < jsonRisposte.length(); i++) {
                            JSONObject rispostaJson = jsonRisposte.getJSONObject(i);
                            Risposta r = new Risposta();
                            r.setTesto(rispostaJson.getString("description"));
                            r.setValore(rispostaJson.getInt("value"));
                            r.setGuid(rispostaJson.getInt("guid"));
                            r.setCorretta(true);
                            r.setTipo(3);
                            risposteGiuste.add(r);
                        }

                        adapter.notifyDataSetChanged();

                        // Only a fresh start restores the carried score, time and progress, with
                        // defaults 0, 120000 and 100. When continua is true, the current field
                        // values are kept.
                        if (!continua) {


                            scoreValue = settings.getLong("scoreValue", 0);
                            time = settings.getInt("time", 120000);
                            progressStatus = settings.getFloat("progressStatus", 100f);
                        }


                        vinto = false;


                        score.setText("SCORE " + String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);

                        adapter.notifyDataSetChanged();
                        // status_partita must be true before the thread starts, or its loop
                        // condition would fail at once and no countdown would run.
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any HTTP failure closes the screen, so no game starts without a question.
                pdia.hide();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    @Override
    public void AggiungiRisposta() {

    }

    @Override
    public void SetRisposaData(int position, Risposta r) {


        if (r != null && r.getGuid() != 0) {

            if (position >= risposteDate.size()) {
                for (int i = risposteDate.size(); i < position; i++) {
                    Risposta r0 = new Risposta();
                    r0.setTesto("Scegli una risposta");
                    r0.setValore(0);
                    r0.setCorretta(true);
                    r0.setTipo(3);
                    r0.setGuid(0);
                    risposteDate.add(r0);
                }
                risposteDate.add(r);
            } else {
                risposteDate.set(position, r);
            }
        }

        risposteDateAdapter.notifyDataSetChanged();

    }

    @Override
    public void Vinto() {
        this.vinto = true;
    }

    @Override
    public void Perso() {

    }

    @Override
    public void UpdateScore(boolean ok, boolean first, int add) {
        long ptemp = 0;
        if (status_partita) {
            if (ok && !first) {
                ptemp = 10;
            } else if (ok && first) {
                ptemp = 50;
            }
            scoreValue = scoreValue + ptemp;
            PunteggioCorrente(ptemp, first, add);
        }
        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    /**
     * Flags are checked in order first, second, third, giving 150, 100 or 50 points, and 0 when
     * none is set. PunteggioCorrente is always called with first true, so any gain shows large
     * with applause.
     */
    public void UpdateScore2(boolean first, boolean second, boolean third) {
        long ptemp = 0;
        if (status_partita) {
            if (first) {
                ptemp = 150;
            } else if (second) {
                ptemp = 100;
            } else if (third) {
                ptemp = 50;
            }
            scoreValue = scoreValue + ptemp;
            PunteggioCorrente(ptemp, true, 1);
        }
        score.setText("SCORE " + String.valueOf(scoreValue));
    }

    @Override
    public void UpdateXY(int x, int y) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        int w = outMetrics.widthPixels - 300;
        if (x > w) {
            xtouch = outMetrics.widthPixels - 300;
        } else {
            xtouch = x;
        }
        ytouch = y - 100;
    }

    /**
     * Shows an animated floating label for points just earned. The margins are half of each screen
     * size minus 64, so a 1080 px width gives a left margin of 508. Positive points show "+ p" in
     * the correct colour (corretta when first, corretta2 otherwise), and zero or less shows the
     * plain number in the wrong colour.
     */
    public void PunteggioCorrente(long p, boolean first, int add) {
        final RelativeLayout.LayoutParams lp =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );


        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight = getResources().getDisplayMetrics().heightPixels;

        mWidth = (mWidth - 64) / 2;
        mHeight = (mHeight - 64) / 2;
        lp.setMargins(mWidth, mHeight, 0, 0);
        current.setLayoutParams(lp);
        String v;
        if (p > 0) {
            v = "+ " + String.valueOf(p);
            if (first) {

                current.setTextColor(getResources().getColorStateList(R.color.corretta));

                if (!deactive_effetti) {
                    MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
                    mp.setLooping(false);
                    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                    mp.start();
                }
            } else {
                current.setTextColor(getResources().getColorStateList(R.color.corretta2));
            }
        } else {
            v = String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }
        if (first) {
            current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        } else {
            current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
        }
        current.setText(v);
        current.setVisibility(View.VISIBLE);
        Animation animCorretta = AnimationUtils.loadAnimation(this, R.anim.fade_scale_anim);
        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The transient state keeps the view from being recycled or dropped while the
                // animation runs. onAnimationEnd clears it and hides the label.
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
     * Polled from the timer thread to stop the countdown once Vinto() has been called.
     */
    public boolean check_vittoria() {
        return vinto;
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the timer thread's loop and its Looper and removes any pending posts of it.
        // Clearing h stops reveal ticks from running after the activity is gone.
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
    public void onBackPressed() {
        // Back asks for confirmation. Yes records "rinuncia", clears the task and opens
        // NuovaPartitaActivity, while No just closes the prompt.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity3.this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder.setMessage(R.string.messaggio_uscita).setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("rinuncia", true);
                editor.commit();
                finishAffinity();
                Intent i = new Intent(FullscreenActivity3.this, NuovaPartitaActivity.class);

                startActivity(i);
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /*
     * Thread definition which take care of progress and timeout actions
     *
     */
    class MyThread extends Thread {

        /**
         * The activity's main-thread MyHandler, used both for progress bar updates and for the
         * end-of-game message.
         */
        private Handler handler;
        /**
         * Set from the UI thread by killRunnable. It stops the loop at its next check and skips
         * the end handling.
         */
        private boolean killMe = false;
        /**
         * This thread's own Looper, prepared in run so killRunnable can quit the Looper.loop call
         * the thread enters after the countdown.
         */
        private Looper looper;

        public MyThread(Handler h) {
            this.handler = h;
        }

        @Override
        public void run() {
            Looper.prepare();
            looper = Looper.myLooper();

            // Each pass sleeps 20 ms, so the default 120000 ms gives about 6000 passes. The loop
            // also stops early when the game ends, a win is flagged or the thread is killed.
            while (time > 0 && status_partita && !check_vittoria() && !killMe) {

                // Integer arithmetic truncates the percentage: time 60000 gives 6000000 / 120000 =
                // 50, and time 119990 gives 99. It is computed before the decrement, so the bar
                // trails the clock by one tick.
                progressStatus = (time * 100) / 120000;
                try {
                    Thread.sleep(20);
                    // The decrement is skipped when sleep is interrupted, so that pass takes no
                    // time off the clock.
                    time = time - 20;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // update progress bar
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread through handler, because the view may only be
                        // changed there.
                        tempo.setProgress((int) progressStatus);
                    }
                });

            }
            // Timeout fires only when time is exactly 0. The 20 ms steps reach that when time
            // starts as a multiple of 20, such as the default 120000.
            if (!killMe) {
                if (time == 0 && status_partita) {

                    finePartita(1);
                }
                if (check_vittoria()) {

                    finePartita(2);
                }
                // Keeps the thread alive after the countdown until killRunnable quits the Looper.
                Looper.loop();
            }
        }

        /*
         * Event to kill me from outside ..
         */
        private void killRunnable() {
            // If the thread has not yet prepared its Looper, only the flag takes effect, and the
            // loop check then skips the end handling and the call to Looper.loop.
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        // FINISH GAME EVENT
        private void finePartita(int f) {
            // Sends the result in a Bundle under "fp" to the main-thread handler, so FinePartita
            // builds its dialog on the UI thread rather than on this thread.
            final Message msg = handler.obtainMessage();
            final Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /*
     * Handler definition which receives finePartita event for notifying
     * the end of game
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Only positive "fp" values are passed on, which here are 1 for timeout and 2 for a
            // win.
            if (bundle.containsKey("fp")) {
                int value = bundle.getInt("fp");
                if (value > 0) {
                    FinePartita(value);
                }
            }
        }
    }

}
