/*
 * Runs the hub screen of a timed match made of six mini-games. Each button opens a separate
 * full-screen game activity, and the match state lives in the "escluse" preferences rather than in
 * fields: six game slots, scoreValue, remaining time in milliseconds, rinuncia, punteggio_random,
 * media and bonus. Every onPostResume rereads that store, disables finished games and, once the
 * match is over, scores it against the stored average and posts it through SalvaPartita. A
 * successful save can chain into CheckRecord, whose end dialog can chain into CheckPartite to
 * reset the store for a new match. Every server call posts form parameters to Params.SERVER_URL
 * and branches on the boolean "esito" in the JSON reply.
 */
package belnotro.tremarella;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.lib.Params;

/**
 * Most decisions here read the "escluse" preferences again instead of trusting fields, so state
 * written while this screen was hidden is picked up on the next resume.
 */
public class NuovaPartitaActivity extends AppCompatActivity {
    /**
     * Looping background track, created in onCreate and paused or restarted by the lifecycle
     * callbacks below, each guarded by deactive_audio.
     */
    MediaPlayer mMediaPlayer;
    TextView secondi_disponibili;
    TextView punteggio_corrente;
    ImageView plustime;
    ImageView target;
    Button nuova;
    Button nuova2;
    Button nuova3;
    Button nuova4;
    Button nuova5;
    Button nuova6;
    /**
     * Random target score in the range 250 to 350. It is persisted as "punteggio_random" when a
     * match is first detected and is sent to check_record together with fp.
     */
    int rp = 0;
    /**
     * Fixed value sent as "fp" next to rp in the check_record request; nothing else in this class
     * changes it.
     */
    int fp = 450;
    /**
     * settings is "account_data", which holds user_id, nickname and the two audio flags; settings2
     * is "escluse", which holds all match state.
     */
    SharedPreferences settings;
    SharedPreferences settings2;
    /**
     * Reread from preferences in onStop, onDestroy, onPostResume and CheckRecord, so a change
     * saved to account_data while this screen was hidden (for example from SettingsActivity) takes
     * effect.
     */
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;
    /**
     * Set in onPostResume when a match ends, sent by SalvaPartita, and reset to 0 after every save
     * reply, whether success, parse error or network failure.
     */
    int total_score;
    /**
     * Last average received from get_media. The end-of-match comparison reads the "media" copy in
     * settings2, not this field.
     */
    int media;
    /**
     * User-point change sent as "score": 1 when total_score beats the average, 0 when it equals
     * it, -1 when it is lower or the match was abandoned.
     */
    int punto;
    ImageView impostazioni;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The factory must be installed before super.onCreate and setContentView, because
        // LayoutInflater accepts only one factory and icon views are resolved while the layout
        // inflates.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate())); // for iconics
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuova_partita);
        getSupportActionBar().hide(); // hide the title bar
        // Two separate stores: account data survives across matches, while "escluse" is
        // overwritten by CheckPartite at the start of each match.
        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        settings2 = getSharedPreferences("escluse", MODE_PRIVATE);
        deactive_audio = settings.getBoolean("deactive_audio", false);
        deactive_effetti = settings.getBoolean("deactive_effetti", false);
        //Game
        nuova = (Button) findViewById(R.id.nuova);
        nuova2 = (Button) findViewById(R.id.nuova2);
        nuova3 = (Button) findViewById(R.id.nuova3);
        nuova4 = (Button) findViewById(R.id.nuova4);
        nuova5 = (Button) findViewById(R.id.nuova5);
        nuova6 = (Button) findViewById(R.id.nuova6);
        Button esci = (Button) findViewById(R.id.exit);
        TextView nick = (TextView) findViewById(R.id.nick);
        //Bottoni
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        nuova.setTypeface(badaboom);
        nuova2.setTypeface(badaboom);
        nuova3.setTypeface(badaboom);
        nuova4.setTypeface(badaboom);
        nuova5.setTypeface(badaboom);
        nuova6.setTypeface(badaboom);
        esci.setTypeface(badaboom);
        nick.setTypeface(badaboom);
        //Stati
        punteggio_corrente = (TextView) findViewById(R.id.punteggio_corrente);
        secondi_disponibili = (TextView) findViewById(R.id.secondi_disponibili);
        punteggio_corrente.setTypeface(badaboom);
        secondi_disponibili.setTypeface(badaboom);
        // Placeholder texts. onPostResume always runs after onCreate and replaces them from the
        // saved state or hides them; the 120 matches the 120000 ms that CheckPartite stores at
        // match start.
        punteggio_corrente.setText("Il tuo punteggio attuale e' 0");
        secondi_disponibili.setText("120 secondi disponibili");
        // An empty string is shown when no nickname has been saved.
        nick.setText(settings.getString("nickname", ""));
        //Bonus
        target = (ImageView) findViewById(R.id.target);
        plustime = (ImageView) findViewById(R.id.plustime);
        // Reopens the objectives dialog on demand; it is also opened automatically when a new
        // match is detected or reset.
        target.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewObbiettivi();
            }
        });
        // Opens the bonus dialog, which can add five seconds to the stored time.
        plustime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AumentaTempo();
            }
        });
        //Settings
        impostazioni = (ImageView) findViewById(R.id.settings);
        impostazioni.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(NuovaPartitaActivity.this,SettingsActivity.class);
                startActivity(i);
            }
        });
        // Each of the six buttons opens its own game activity; the sixth opens
        // FullscreenActivity7. Whether a button is enabled is decided in onPostResume and
        // CheckPartite, not here.
        nuova.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), FullscreenActivity.class);
                startActivity(i);
            }
        });
        nuova2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), FullscreenActivity2.class);
                startActivity(i);
            }
        });
        nuova3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), FullscreenActivity3.class);
                startActivity(i);
            }
        });
        nuova4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), FullscreenActivity4.class);
                startActivity(i);
            }
        });
        nuova5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), FullscreenActivity5.class);
                startActivity(i);
            }
        });
        nuova6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), FullscreenActivity7.class);
                startActivity(i);
            }
        });
        // Abandon confirmation. "Si" marks the match as abandoned, saves it and closes the whole
        // task without opening MainActivity, which is where this differs from onBackPressed.
        esci.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NuovaPartitaActivity.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder
                        .setMessage(R.string.messaggio_uscita)
                        .setCancelable(false)
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            // metodo chiamato quando l'utente pigia si
                            public void onClick(DialogInterface dialog, int id) {
                                SharedPreferences.Editor editor = settings2.edit();
                                editor.putBoolean("rinuncia", true);
                                // commit updates the in-memory preferences at once, so
                                // SalvaPartita, called next, sees rinuncia as true and forces
                                // total_score to 0 and punto to -1.
                                editor.commit();
                                // A null builder, null message and false mean that no record check
                                // and no end dialog follow the save.
                                SalvaPartita(null, null, false);
                                finishAffinity();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // metodo chiamato quando l'utente pigia no
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                // crea allert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // mostra il dialog
                alertDialog.show();
            }
        });
        // MediaPlayer.create returns an already prepared player, so start can be called directly;
        // looping keeps the track playing until it is paused or stopped.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer = MediaPlayer.create(this, R.raw.la_tremarella);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setLooping(true);
        if (!deactive_audio) {
            mMediaPlayer.start();
        }
        // Fetches the user's average asynchronously. Until the reply arrives, the comparison in
        // onPostResume uses whatever "media" was saved before, or 0.
        GetMedia();
    }

    @Override
    protected void onStop() {
        // Pauses instead of stopping so that onPostResume can start the same player again.
        deactive_audio = settings.getBoolean("deactive_audio", false);
        if (!deactive_audio) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The player is stopped and released only when audio is enabled and it is still playing at
        // this point.
        deactive_audio = settings.getBoolean("deactive_audio", false);
        if (!deactive_audio) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        // After a 1000 ms delay the track restarts from the beginning, because of seekTo(0),
        // rather than from the position where onStop paused it.
        deactive_audio = settings.getBoolean("deactive_audio", false);
        if (!deactive_audio) {
            if (!mMediaPlayer.isPlaying()) {
                Handler s = new Handler();
                s.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMediaPlayer.seekTo(0);
                        mMediaPlayer.start();
                    }
                }, 1000);
            }
        }
        // An empty slot means that game has not been played yet in this match; any non-empty value
        // counts as played and is sent as-is by SalvaPartita.
        final String g1 = settings2.getString("gioco1", "");
        final String g2 = settings2.getString("gioco2", "");
        final String g3 = settings2.getString("gioco3", "");
        final String g4 = settings2.getString("gioco4", "");
        final String g5 = settings2.getString("gioco5", "");
        final String g6 = settings2.getString("gioco6", "");
        rp = settings2.getInt("punteggio_random", 0);
        //Se sono ancora vuoti prendo obbiettivi dal server...
        if(g1.equals("")&&g2.equals("")&&g3.equals("")&&g4.equals("")&&g5.equals("")&&g6.equals("")&&rp==0) {
            int min = 250;
            Random r = new Random();
            int punteggio_random = r.nextInt(101) + min;
            rp = punteggio_random;
            SharedPreferences.Editor editor = settings2.edit();
            editor.putInt("punteggio_random", rp);
            editor.commit();
            ViewObbiettivi();
        }
        //Tolgo i giochi gia' fatti, o tutti se il tempo è zero
        if (!g1.equals("") || settings2.getInt("time", 0) == 0) {
            nuova.setEnabled(false);
        }
        if (!g2.equals("") || settings2.getInt("time", 0) == 0) {
            nuova2.setEnabled(false);
        }
        if (!g3.equals("") || settings2.getInt("time", 0) == 0) {
            nuova3.setEnabled(false);
        }
        if (!g4.equals("") || settings2.getInt("time", 0) == 0) {
            nuova4.setEnabled(false);
        }
        if (!g5.equals("") || settings2.getInt("time", 0) == 0) {
            nuova5.setEnabled(false);
        }
        if (!g6.equals("") || settings2.getInt("time", 0) == 0) {
            nuova6.setEnabled(false);
        }
        //Se non ho finito i giochi ne' il tempo e non ho rinunciato
        if ((g1.equals("")||g2.equals("")||g3.equals("")||g4.equals("")||g5.equals("")||g6.equals(""))&&settings2.getInt("time", 0) != 0&&settings2.getBoolean("rinuncia", false)==false) {
            punteggio_corrente.setVisibility(View.VISIBLE);
            secondi_disponibili.setVisibility(View.VISIBLE);
            punteggio_corrente.setText("Il tuo punteggio attuale e' " + String.valueOf(settings2.getLong("scoreValue", 0)));
            // Time is stored in milliseconds and divided with integer division, so 45678 ms is
            // shown as 45 seconds.
            secondi_disponibili.setText(String.valueOf(settings2.getInt("time", 0) / 1000) + " secondi disponibili");
            target.setVisibility(View.VISIBLE);
            plustime.setVisibility(View.VISIBLE);
        }
        else {
            // The match is over, so the live stats and the bonus icons are hidden before the
            // result is computed.
            punteggio_corrente.setVisibility(View.GONE);
            secondi_disponibili.setVisibility(View.GONE);
            target.setVisibility(View.GONE);
            plustime.setVisibility(View.GONE);
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NuovaPartitaActivity.this);
            alertDialogBuilder.setTitle(R.string.app_name);
            //Decreto totalscore
            String message = "";
            // Abandonment is checked first and wins over both time cases; total_score is left
            // untouched here because SalvaPartita zeroes it when rinuncia is set.
            if(settings2.getBoolean("rinuncia", false)==true) {
                punto = -1;
                message = "Peccato!!! Hai rinunciato alla partita...hai perso un punto utente!!!";
            }
            else if(settings2.getInt("time", 0) == 0) {
                total_score = (int) settings2.getLong("scoreValue",0);
                if(total_score>settings2.getInt("media", 0)) {
                    punto = 1;
                    message = "Bravo!!! "+getResources().getString(R.string.messaggio_fine) + " "+ String.valueOf(settings2.getLong("scoreValue",0)) + " punti in questa partita, più della tua media punteggio ("+String.valueOf(settings2.getInt("media", 0))+"). Hai acquisito un punto utente!";
                }
                else if(total_score==settings2.getInt("media",0)) {
                    punto = 0;
                    message = "Caspita!!! "+getResources().getString(R.string.messaggio_fine) + " "+ String.valueOf(settings2.getLong("scoreValue",0)) + " punti in questa partita, uguale alla tua media punteggio ("+String.valueOf(settings2.getInt("media",0))+"). Non hai acquisito nessun punto utente!";
                }
                else {
                    punto = -1;
                    message = "Peccato!!! "+getResources().getString(R.string.messaggio_fine) + " "+ String.valueOf(settings2.getLong("scoreValue",0)) + " punti in questa partita, meno della tua media punteggio ("+String.valueOf(settings2.getInt("media",0))+"). Hai perso un punto utente!";
                }
            }
            else {
                // All six games were finished with time left, so each whole remaining second adds
                // one point. For example, scoreValue 300 with 12500 ms left gives 300 + 12 = 312;
                // against a media of 312 that gives punto 0.
                total_score = (int) settings2.getLong("scoreValue",0) + (settings2.getInt("time", 0) / 1000);
                if(total_score>settings2.getInt("media", 0)) {
                    punto = 1;
                    message = "Bravo!!! "+getResources().getString(R.string.messaggio_fine) + " "+ String.valueOf(settings2.getLong("scoreValue",0)) + " punti in questa partita più un bonus di "+String.valueOf((settings2.getInt("time", 0) / 1000))+" punti per i secondi risparmiati, più della tua media punteggio ("+String.valueOf(settings2.getInt("media", 0))+"). Hai acquisito un punto utente!";
                }
                else if(total_score==settings2.getInt("media", 0)) {
                    punto = 0;
                    message = "Caspita!!! "+getResources().getString(R.string.messaggio_fine) + " "+ String.valueOf(settings2.getLong("scoreValue",0)) + " punti in questa partita più un bonus di "+String.valueOf((settings2.getInt("time", 0) / 1000))+" punti per i secondi risparmiati, uguale alla tua media punteggio ("+String.valueOf(settings2.getInt("media", 0))+"). Non hai acquisito nessun punto utente!";
                }
                else {
                    punto = -1;
                    message = "Peccato!!! "+getResources().getString(R.string.messaggio_fine) + " "+ String.valueOf(settings2.getLong("scoreValue",0)) + " punti in questa partita più un bonus di "+String.valueOf((settings2.getInt("time", 0) / 1000))+" punti per i secondi risparmiati, meno della tua media punteggio ("+String.valueOf(settings2.getInt("media", 0))+"). Hai perso un punto utente!";
                }
            }
            // The builder and message are not shown here. CheckRecord shows them only if the save
            // succeeds, the server's reply asks for a record check and the check finds no record.
            SalvaPartita(alertDialogBuilder, message, true);
        }
        super.onPostResume();
    }

    /**
     * Asks the server whether this match set a record. If it did, the music stops, the task is
     * closed and RecordActivity opens with the server's message. If not, the end-of-match dialog
     * prepared in onPostResume is shown. Network failures and parse errors show nothing.
     */
    public void CheckRecord(final AlertDialog.Builder alertDialogBuilder, final String message) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Http Request Params Object
        RequestParams params = new RequestParams();
        params.put("guid", settings.getString("user_id", ""));
        params.put("punteggio1", settings2.getLong("scoreValue",0));
        // The score is sent as a long, while the remaining time is sent as a string of whole
        // seconds.
        params.put("punteggio2", String.valueOf((settings2.getInt("time", 0) / 1000)));
        params.put("fp", fp);
        params.put("rp", rp);
        // Make RESTful webservice call using AsyncHttpClient object
        client.post(Params.SERVER_URL+"check_record", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonResponse = null;
                try {
                    jsonResponse = new String(response, "UTF-8");
                    try {
                        final JSONObject jsonReturn = new JSONObject(jsonResponse);
                        //JSON return
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (esito) {
                            deactive_audio = settings.getBoolean("deactive_audio", false);
                            if (!deactive_audio) {
                                if (mMediaPlayer.isPlaying()) {
                                    mMediaPlayer.stop();
                                }
                            }
                            // finishAffinity closes the existing task, and the RecordActivity
                            // intent is still started from this context afterwards.
                            finishAffinity();
                            Intent act = new Intent(NuovaPartitaActivity.this, RecordActivity.class);
                            Bundle b = new Bundle();
                            b.putString("message", jsonReturn.getString("message"));
                            act.putExtras(b);
                            startActivity(act);
                        }
                        else {
                            alertDialogBuilder.setMessage(message+"!!!")
                                    .setCancelable(false)
                                    .setPositiveButton("Nuova Partita", new DialogInterface.OnClickListener() {
                                        // metodo chiamato quando l'utente pigia si
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Passes the end dialog along so that CheckPartite's
                                            // own dialog handlers can cancel it when they leave
                                            // the screen.
                                            CheckPartite(dialog);
                                        }
                                    })
                                    .setNegativeButton("Esci", new DialogInterface.OnClickListener() {
                                        // metodo chiamato quando l'utente pigia no
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Leaves the match: the task is closed and the app
                                            // returns to MainActivity.
                                            dialog.cancel();
                                            finishAffinity();
                                            Intent act = new Intent(NuovaPartitaActivity.this, MainActivity.class);
                                            startActivity(act);
                                        }
                                    });
                            // crea allert dialog
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            // mostra il dialog
                            alertDialog.show();
                        }
                    }  catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }

    /**
     * Asks the server whether the user may start another match today. If allowed, it resets the
     * stored match state in place; otherwise it shows a countdown dialog until the next match is
     * allowed.
     */
    public void CheckPartite(final DialogInterface dialog) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Http Request Params Object
        RequestParams params = new RequestParams();
        int min = 1;
        Random r = new Random();
        // Random number from 1 to 100000 sent under the name "time"; it is unrelated to the
        // remaining match time.
        int randomnNumber = r.nextInt(100000) + min;
        params.put("user_id", settings.getString("user_id", ""));
        params.put("time", randomnNumber);
        // Make RESTful webservice call using AsyncHttpClient object
        client.post(Params.SERVER_URL+"check_partite_oggi", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonResponse = null;
                try {
                    jsonResponse = new String(response, "UTF-8");
                    try {
                        final JSONObject jsonReturn = new JSONObject(jsonResponse);
                        //JSON return
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // dt is read before branching, so a reply without it throws JSONException
                        // and ends in the network-error toast even when esito is true.
                        int dt = jsonReturn.getInt("dt");
                        // Resets the match: empty slots, score 0, 120000 ms (120 seconds) of time,
                        // no abandonment and progressStatus 100. The six buttons are then
                        // re-enabled, because onPostResume only ever disables them.
                        if (esito) {
                            SharedPreferences.Editor editor = settings2.edit();
                            editor.putString("gioco1", "");
                            editor.putString("gioco2", "");
                            editor.putString("gioco3", "");
                            editor.putString("gioco4", "");
                            editor.putString("gioco5", "");
                            editor.putString("gioco6", "");
                            editor.putLong("scoreValue", 0);
                            editor.putInt("time", 120000);
                            editor.putBoolean("rinuncia", false);
                            editor.putFloat("progressStatus", 100);
                            //Punteggio random
                            int min = 250;
                            Random r = new Random();
                            int punteggio_random = r.nextInt(101) + min;
                            rp = punteggio_random;
                            editor.commit();
                            nuova.setEnabled(true);
                            nuova2.setEnabled(true);
                            nuova3.setEnabled(true);
                            nuova4.setEnabled(true);
                            nuova5.setEnabled(true);
                            nuova6.setEnabled(true);
                            // Reads back the values committed just above, so the labels show a
                            // score of 0 and 120 seconds.
                            punteggio_corrente.setText("Il tuo punteggio attuale e' " + String.valueOf(settings2.getLong("scoreValue", 0)));
                            secondi_disponibili.setText(String.valueOf(settings2.getInt("time", 0) / 1000) + " secondi disponibili");
                            punteggio_corrente.setVisibility(View.VISIBLE);
                            secondi_disponibili.setVisibility(View.VISIBLE);
                            target.setVisibility(View.VISIBLE);
                            plustime.setVisibility(View.VISIBLE);
                            ViewObbiettivi();
                        }
                        else {

                            // Another match is not allowed yet. A custom dialog counts down dt
                            // seconds and offers to close or to open a challenge instead.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NuovaPartitaActivity.this, R.style.myDialog);
                            LayoutInflater inflater = LayoutInflater.from(NuovaPartitaActivity.this);
                            final View dialogView = inflater.inflate(R.layout.dialog_layout_partite, null);
                            dialogBuilder.setView(dialogView);

                            final TextView message = (TextView) dialogView.findViewById(R.id.message);
                            final TextView crono = (TextView) dialogView.findViewById(R.id.crono);
                            final Button chiudi = (Button) dialogView.findViewById(R.id.chiudi);
                            final Button sfida = (Button) dialogView.findViewById(R.id.sfida);
                            Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                            message.setTypeface(badaboom);
                            crono.setTypeface(badaboom);
                            chiudi.setTypeface(badaboom);
                            sfida.setTypeface(badaboom);

                            // The countdown runs for dt * 1000 milliseconds and ticks once per
                            // second.
                            final CountDownTimer myCountDownTimer = new CountDownTimer(dt * 1000, 1000) {
                                @Override
                                public void onTick(long millisUntilFinished) {
                                    // Formats the remaining milliseconds as a time of day in UTC
                                    // so that the local offset does not shift it; 3725000 ms is
                                    // shown as "01 : 02 : 05". The HH field wraps after 24 hours.
                                    SimpleDateFormat df = new SimpleDateFormat("HH : mm : ss");
                                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String time = df.format(new Date(millisUntilFinished));
                                    System.out.println(time);
                                    crono.setText(time);
                                }

                                @Override
                                public void onFinish() {
                                    crono.setVisibility(View.GONE);
                                    message.setText("Adesso puoi continuare a giocare!");
                                    dialog.cancel();
                                    finishAffinity();
                                    Intent i = new Intent(NuovaPartitaActivity.this, MainActivity.class);
                                    startActivity(i);
                                }
                            }.start();

                            final AlertDialog alertDialog = dialogBuilder.create();
                            // Not cancelable, so the dialog can only be left through the two
                            // buttons or by the countdown finishing.
                            alertDialog.setCancelable(false);
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialog.show();

                            chiudi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    // Cancelling the timer stops onFinish from later running
                                    // finishAffinity and starting MainActivity a second time.
                                    if(myCountDownTimer!=null) {
                                        myCountDownTimer.cancel();
                                    }
                                    dialog.cancel();
                                    finishAffinity();
                                    Intent i = new Intent(NuovaPartitaActivity.this, MainActivity.class);
                                    startActivity(i);
                                }
                            });

                            sfida.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                    if(myCountDownTimer!=null) {
                                        myCountDownTimer.cancel();
                                    }
                                    dialog.cancel();
                                    finishAffinity();
                                    // Same exit as chiudi, except that it opens SfidaActivity
                                    // instead of MainActivity.
                                    Intent i = new Intent(NuovaPartitaActivity.this, SfidaActivity.class);
                                    startActivity(i);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        Toast.makeText(NuovaPartitaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Only a toast is shown, and no retry is attempted.
                Toast.makeText(NuovaPartitaActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NuovaPartitaActivity.this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder
                .setMessage(R.string.messaggio_uscita)
                .setCancelable(false)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    // metodo chiamato quando l'utente pigia si
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor editor = settings2.edit();
                        editor.putBoolean("rinuncia", true);
                        editor.commit();
                        SalvaPartita(null, null, false);
                        finishAffinity();
                        Intent i = new Intent(NuovaPartitaActivity.this, MainActivity.class);
                        startActivity(i);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    // metodo chiamato quando l'utente pigia no
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // crea allert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        // mostra il dialog
        alertDialog.show();
    }

    /**
     * Posts the final result and the six slot values to save_game. The record check runs only when
     * check_record is true and the server's reply also contains check_record true. total_score is
     * reset to 0 on every outcome so that a stale value is not sent again.
     */
    public void SalvaPartita(final AlertDialog.Builder alertDialogBuilder, final String message, final Boolean check_record) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Http Request Params Object
        RequestParams params = new RequestParams();
        // An abandoned match always counts as score 0 and -1 user point, whatever onPostResume
        // computed.
        if(settings2.getBoolean("rinuncia",false)) {
            total_score = 0;
            punto = -1;
        }
        params.put("total_score", total_score);
        params.put("score", punto);
        params.put("user_id", settings.getString("user_id", ""));
        params.put("gioco1", settings2.getString("gioco1", ""));
        params.put("gioco2", settings2.getString("gioco2", ""));
        params.put("gioco3", settings2.getString("gioco3", ""));
        params.put("gioco4", settings2.getString("gioco4", ""));
        params.put("gioco5", settings2.getString("gioco5", ""));
        params.put("gioco6", settings2.getString("gioco6", ""));
        // Make RESTful webservice call using AsyncHttpClient object
        client.post(Params.SERVER_URL+"save_game", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonResponse = null;
                try {
                    jsonResponse = new String(response, "UTF-8");
                    try {
                        final JSONObject jsonReturn = new JSONObject(jsonResponse);
                        //JSON return
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // The message is read before branching, so a reply without it falls into
                        // the JSON error path even when esito is true.
                        String msg = jsonReturn.getString("message");
                        if (!esito) {
                            Toast.makeText(NuovaPartitaActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        else {
                            Toast.makeText(NuovaPartitaActivity.this, "Partita sincronizzata", Toast.LENGTH_SHORT).show();
                            SharedPreferences.Editor editor = settings2.edit();
                            // The abandonment flag is cleared only after the server confirms the
                            // save. If the save fails, the flag stays set and the next
                            // onPostResume takes the abandonment branch again.
                            editor.putBoolean("rinuncia", false);
                            editor.commit();
                            if(check_record&&jsonReturn.getBoolean("check_record")) {
                                CheckRecord(alertDialogBuilder, message);
                            }
                        }
                        //Cancello il punteggio tanto per sicurezza
                        total_score = 0;
                    } catch (JSONException e) {
                        total_score = 0;
                        // A malformed reply is reported as a network error, the same way as a
                        // transport failure.
                        Toast.makeText(NuovaPartitaActivity.this, "Errore di rete...Impossibile sincronizzare la partita", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    total_score = 0;
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                total_score = 0;
                Toast.makeText(NuovaPartitaActivity.this, "Errore di rete...Impossibile sincronizzare la partita", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Fetches the user's average score and stores it as "media" in settings2 for the end-of-match
     * comparison. An esito of false, a malformed reply or a network failure closes this activity
     * with finish().
     */
    public void GetMedia() {
        AsyncHttpClient client = new AsyncHttpClient();
        // Http Request Params Object
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id", ""));
        // Make RESTful webservice call using AsyncHttpClient object
        client.post(Params.SERVER_URL+"get_media", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonResponse = null;
                try {
                    jsonResponse = new String(response, "UTF-8");
                    try {
                        final JSONObject jsonReturn = new JSONObject(jsonResponse);
                        //JSON return
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (!esito) {
                            Toast.makeText(NuovaPartitaActivity.this, "Errore di rete...Impossibile recuperare i dati dell'utente", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else {
                            // A reply without "media" throws here and takes the catch path, which
                            // also closes the activity.
                            media = jsonReturn.getInt("media");
                            SharedPreferences.Editor editor = settings2.edit();
                            editor.putInt("media", media);
                            editor.commit();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(NuovaPartitaActivity.this, "Errore di rete...Impossibile recuperare i dati dell'utente", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(NuovaPartitaActivity.this, "Errore di rete...Impossibile recuperare i dati dell'utente", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                Toast.makeText(NuovaPartitaActivity.this, "Errore di rete...Impossibile recuperare i dati dell'utente", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Fetches the objective to beat from view_record, sending no parameters, and shows it in a
     * custom dialog with a thumbnail loaded through the shared Volley ImageLoader. An esito of
     * false, parse errors and network failures show nothing.
     */
    public void ViewObbiettivi() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // Make RESTful webservice call using AsyncHttpClient object
        client.post(Params.SERVER_URL+"view_record", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonResponse = null;
                try {
                    jsonResponse = new String(response, "UTF-8");
                    try {
                        final JSONObject jsonReturn = new JSONObject(jsonResponse);
                        //JSON return
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (esito) {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(NuovaPartitaActivity.this, R.style.myDialog);
                            LayoutInflater inflater = LayoutInflater.from(NuovaPartitaActivity.this);
                            final View dialogView = inflater.inflate(R.layout.dialog_layout_partita, null);
                            dialogBuilder.setView(dialogView);

                            final TextView title = (TextView) dialogView.findViewById(R.id.title);
                            final TextView message = (TextView) dialogView.findViewById(R.id.message);
                            final TextView fr_text = (TextView) dialogView.findViewById(R.id.fr_text);
                            final TextView obb1_text = (TextView) dialogView.findViewById(R.id.obb1_text);
                            final TextView obb3_text = (TextView) dialogView.findViewById(R.id.obb3_text);
                            final TextView uno_text = (TextView) dialogView.findViewById(R.id.uno_text);
                            final TextView tre_text = (TextView) dialogView.findViewById(R.id.tre_text);
                            CircularNetworkImageView ft = (CircularNetworkImageView) dialogView.findViewById(R.id.foto);
                            final Button chiudi = (Button) dialogView.findViewById(R.id.chiudi);
                            Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                            message.setTypeface(badaboom);
                            title.setTypeface(badaboom);
                            fr_text.setTypeface(badaboom);
                            uno_text.setTypeface(badaboom);
                            tre_text.setTypeface(badaboom);
                            obb1_text.setTypeface(badaboom);
                            obb3_text.setTypeface(badaboom);
                            chiudi.setTypeface(badaboom);

                            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
                            ft.setImageUrl(jsonReturn.getString("thumbnail"),imageLoader);
                            // Shows the returned name with its punteggio in brackets; missing keys
                            // throw and the dialog is never shown.
                            obb1_text.setText(jsonReturn.getString("name")+" ("+jsonReturn.getString("punteggio")+")");
                            obb3_text.setText("Fare esattamente ??? punti");

                            final AlertDialog alertDialog = dialogBuilder.create();
                            // Not cancelable, so only the chiudi button dismisses it.
                            alertDialog.setCancelable(false);
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialog.show();

                            chiudi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }

    /**
     * Shows the bonus dialog built from a local layout. The aumenta button is enabled only when
     * the stored "bonus" count is above 0, and it hands the dialog to AumentaTempoAction so the
     * dialog is closed only after the server grants the time.
     */
    public void AumentaTempo() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogView = inflater.inflate(R.layout.dialog_layout_secondi, null);
        dialogBuilder.setView(dialogView);

        final TextView title = (TextView) dialogView.findViewById(R.id.title);
        final TextView message = (TextView) dialogView.findViewById(R.id.message);
        final TextView bonus_text = (TextView) dialogView.findViewById(R.id.bonus_text);
        final Button chiudi = (Button) dialogView.findViewById(R.id.chiudi);
        final Button aumenta = (Button) dialogView.findViewById(R.id.aumenta);
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        message.setTypeface(badaboom);
        title.setTypeface(badaboom);
        bonus_text.setTypeface(badaboom);
        chiudi.setTypeface(badaboom);
        aumenta.setTypeface(badaboom);
        //Controllo utilizzo bonus
        int bonus = settings2.getInt("bonus",0);
        if(bonus>0) {
            bonus_text.setText("Hai ancora "+String.valueOf(bonus) + " bonus!");
            aumenta.setEnabled(true);
        }
        else {
            bonus_text.setText("Non hai piu' bonus!");
            aumenta.setEnabled(false);
        }

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        chiudi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        aumenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AumentaTempoAction(alertDialog);
            }
        });
    }

    /**
     * Asks the server to use one bonus. On esito true it stores the bonus count returned by the
     * server, adds 5000 ms to the stored time and refreshes the label: 37000 ms becomes 42000 ms
     * and is shown as 42 seconds.
     */
    public void AumentaTempoAction(final AlertDialog alertDialog) {
        AsyncHttpClient client = new AsyncHttpClient();
        // Http Request Params Object
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        // Make RESTful webservice call using AsyncHttpClient object
        client.post(Params.SERVER_URL+"aumenta_secondi", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonResponse = null;
                try {
                    jsonResponse = new String(response, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(jsonResponse);
                        //JSON return
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (esito) {
                            SharedPreferences.Editor editor = settings2.edit();
                            // The new count comes from the server as a string and is not
                            // decremented locally, so the server decides how many bonuses remain.
                            editor.putInt("bonus", Integer.valueOf(jsonReturn.getString("bonus")));
                            int old_time = settings2.getInt("time",0);
                            old_time = old_time + 5000;
                            editor.putInt("time", old_time);
                            editor.commit();
                            // The dialog is dismissed only on success. When esito is false or on a
                            // network failure it stays open with no message.
                            alertDialog.dismiss();
                            secondi_disponibili.setText(String.valueOf(settings2.getInt("time", 0) / 1000) + " secondi disponibili");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
            }
        });
    }
}
