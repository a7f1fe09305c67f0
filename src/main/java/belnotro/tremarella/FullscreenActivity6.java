/*
 * Runs a timed guessing round: on creation it asks the server for a question for the current user,
 * shows its two hints, and starts a background timer thread that drains a 30-second progress bar
 * while the player types an answer. Pressing the confirm button sets either the win flag or the
 * lose flag. The timer thread watches those flags and the remaining time, then, through a
 * main-thread Handler, starts the end-of-round flow with code 1 (time up), 2 (won) or 3 (wrong).
 * The end flow shows a result dialog, plays an effect unless effects are disabled in preferences,
 * and reports the outcome to server endpoints; a win first shows fireworks for five seconds.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.lib.Params;
import belnotro.tremarella.view.SkyView;

/**
 * Holds state shared between the UI thread and the timer thread, chiefly time, progressStatus,
 * vinto and perso.
 */
public class FullscreenActivity6 extends AppCompatActivity {

    /**
     * Keys into the SoundThread sound map; play(int) takes one of these.
     */
    public static final int SOUND_EXPLOSION = 1;
    public static final int SOUND_ROCKET = 2;
    /**
     * Values assigned to SkyView.fireworksGenerationMode; only MODE_CONTINUOUS is used here, for
     * the win screen.
     */
    public static final int MODE_ONTOUCH = 0;
    public static final int MODE_CONTINUOUS = 1;
    RelativeLayout touchView;
    TextView aiuto1;
    TextView aiuto2;
    EditText risposta;
    Button conferma;
    TextView testo;
    ProgressBar tempo;
    SharedPreferences settings;
    /**
     * Remaining time as a whole percentage from 0 to 100, written by the timer thread and read by
     * runnables posted to the UI thread.
     */
    private float progressStatus;
    private MyThread thr;
    /**
     * Created while the activity is constructed, so the no-argument Handler binds to the main
     * thread's looper; the timer thread's progress updates and its end-of-round messages both run
     * on the UI thread through it.
     */
    private Handler handler = new MyHandler();
    /**
     * Set by the confirm button and read by the timer loop; once either flag is true the loop
     * stops and the round ends.
     */
    public boolean vinto = false;
    public boolean perso = false;
    public boolean stop = false;
    /**
     * The correct answer, lowercased when the question arrives; it stays empty until then.
     */
    String risposta_text = "";
    public SoundThread soundThread;
    /**
     * Milliseconds left, starting at 30000 and reduced by 20 per timer tick, so it reaches exactly
     * 0 after 1500 ticks.
     */
    public int time;
    SkyView skyView = null;
    /**
     * Gates SoundThread playback; nothing here changes it.
     */
    private boolean playSounds = true;
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen6);
        getSupportActionBar().hide();
        settings = getSharedPreferences("account_data",
                Context.MODE_PRIVATE);
        // The audio and effects switches are read once, so a change made while the round is open
        // applies only the next time the activity is created.
        deactive_audio =settings.getBoolean("deactive_audio", false);
        deactive_effetti =settings.getBoolean("deactive_effetti", false);
        touchView = (RelativeLayout) findViewById(R.id.touchView);
        tempo = (ProgressBar) findViewById(R.id.tempo);
        tempo.setScaleY(3f);
        time = 30000;
        progressStatus = 100;
        aiuto1 = (TextView) findViewById(R.id.aiuto1);
        aiuto2 = (TextView) findViewById(R.id.aiuto2);
        testo = (TextView) findViewById(R.id.testo);
        risposta = (EditText) findViewById(R.id.risposta);
        // Typed text is forced to upper case and then lowercased when compared, and the stored
        // answer is lowercased, so matching ignores case: a server answer "Roma" becomes "roma",
        // and typed "roma" shows as "ROMA" and compares as "roma".
        risposta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        conferma  = (Button) findViewById(R.id.conferma);
        Typeface cronos = Typeface.createFromAsset(getAssets(),"cronospro.ttf");
        aiuto1.setTypeface(cronos);
        aiuto2.setTypeface(cronos);
        risposta.setTypeface(cronos);
        testo.setTypeface(cronos);
        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");
        conferma.setTypeface(badaboom);
        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a flag is set here; the timer thread sees it on its next check, within
                // about 20 ms, and drives the end of the round.
                if(risposta_text.equals(risposta.getText().toString().toLowerCase())){
                    vinto = true;
                }else{
                    perso = true;
                }
                Log.e("Risposta data",risposta.getText().toString().toLowerCase());
            }
        });
        // The request is asynchronous, so onCreate returns before the hints, the answer or the
        // timer exist.
        CaricaDomanda();
        soundThread = new SoundThread(this);
    }

    /**
     * Requests the question with the stored user id and the fixed level "2". A non-cancelable
     * progress dialog covers the request; a false esito, malformed JSON or a network failure
     * dismisses it and closes the activity.
     */
    public void CaricaDomanda(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid_user", settings.getString("user_id",""));
        params.put("livello","2");
        client.post(Params.SERVER_URL + "vinci_ricarica", params, new AsyncHttpResponseHandler() {
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity6.this);
                pdia.setMessage("Avvio in corso");
                pdia.setCancelable(false);
                pdia.show();
            }
            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String(responseBody,"UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            pdia.dismiss();
                            finish();
                            return;
                        }
                        // The question arrives as a JSON string nested in the field "domanda", so
                        // it is parsed a second time.
                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        aiuto1.setText(jsonDomanda.getString("aiuto1"));
                        aiuto2.setText(jsonDomanda.getString("aiuto2"));
                        risposta_text = jsonDomanda.getString("risposta").toLowerCase();
                        // Clears any result set by a button press before the question arrived, so
                        // the new round starts undecided.
                        perso = false;
                        vinto = false;
                        // Recorded on the server as soon as the question is shown, before the
                        // player answers.
                        SalvaDomandaFatta(settings.getString("user_id",""),jsonDomanda.getString("guid"));
                        // The bar starts full, from the progressStatus of 100 set in onCreate.
                        tempo.setProgress((int)progressStatus);
                        // The timer thread is started only here, so the countdown begins after the
                        // hints and answer are in place.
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
                pdia.dismiss();
                finish();
            }

        });
    }

    /**
     * Reports that the user has been given this question without waiting on it; a false esito
     * closes the activity, while parse and network errors are only logged or ignored.
     */
    public void SalvaDomandaFatta(String guid_user, String guid_domanda){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid_user", guid_user);
        params.put("guid_domanda", guid_domanda);
        client.post(Params.SERVER_URL + "save_domanda_fatta", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String(responseBody,"UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Posts the user id to update_riscuotere after a win; like SalvaDomandaFatta, it closes the
     * activity only on a false esito.
     */
    public void UpdateRiscuotere(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        client.post(Params.SERVER_URL + "update_riscuotere", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String(responseBody,"UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Back is handled only while the round is undecided; after a win or a loss the press does
     * nothing, since super is not called.
     */
    public void onBackPressed(){
        if(!vinto && !perso) {
            // Raised while the confirm dialog is open and cleared again on No.
            stop = true;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    this);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder
                    .setMessage("Sei sicuro di voler uscire???\nPerderai la possibilità di vincire la ricarica!!!")
                    .setCancelable(false)
                    .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                        public void onClick(
                                DialogInterface dialog, int id) {
                            // finishAffinity closes this activity and those below it in the task,
                            // then MainActivity is started fresh.
                            finishAffinity();
                            Intent i = new Intent(FullscreenActivity6.this, MainActivity.class);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            stop = false;
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(thr);
        // the timer thread only exists once the question has been loaded
        if (thr != null)
            thr.killRunnable();
        // Clearing the flag ends SoundThread's polling loop, which then releases its SoundPool.
        if (soundThread.isRunning())
            soundThread.setRunning(false);
        super.onDestroy();
    }

    /**
     * Called from the timer thread, so the Toast is created on that thread; this works because the
     * thread has called Looper.prepare.
     */
    public boolean check_vittoria(){
        if(vinto){
            Toast.makeText(this,"Bravo!",Toast.LENGTH_SHORT).show();
        }
        return vinto;
    }

    public boolean check_sconfitta(){
        if(perso){
            Toast.makeText(this,"Peccato!",Toast.LENGTH_SHORT).show();
        }
        return perso;
    }

    /**
     * Runs on the UI thread via MyHandler. For a win (v == 2) the question view is replaced by the
     * fireworks SkyView, running continuously at frequency 100, and the result dialog opens after
     * 5000 ms; any other code opens the dialog at once.
     */
    public void FinePartita(final int v){
        if(v == 2) {
            touchView.setVisibility(View.GONE);
            skyView = (SkyView)findViewById(R.id.skyView);
            skyView.setActivity(this);
            skyView.frequency = 100;
            skyView.fireworksGenerationMode = MODE_CONTINUOUS;
            skyView.setVisibility(View.VISIBLE);
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run () {
                    // The runnable passes itself and its handler so ApriDialog can remove any
                    // pending copy.
                    ApriDialog(v,handler,this);
                }
            };
            handler.postDelayed (runnable, 5000);
        }else{
            ApriDialog(v,null,null);
        }
    }

    /**
     * Builds the non-cancelable result dialog from dialog_layout_finish. v selects the text and
     * the sound: 1 is time up, 2 is a win with collect-now and collect-later choices, and any
     * other value is a wrong answer; for every code but 2, only the exit button shows.
     */
    public void ApriDialog(final int v,Handler h, Runnable r){

        if(h != null && r !=null){
            h.removeCallbacks(r);
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
        dialogBuilder.setView(dialogView);


        TextView message =(TextView) dialogView.findViewById(R.id.message);
        TextView tscore =(TextView) dialogView.findViewById(R.id.score);
        Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
        Button esci = (Button) dialogView.findViewById(R.id.exit);
        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");
        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);
        tscore.setVisibility(View.GONE);
        // Sent on every outcome, including a loss and a timeout; the riscuotere update below is
        // sent only on a win.
        UpdateBonus();
        if(v == 1){
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);
            esci.setText("Chiudi");
            if(deactive_effetti == false) {
                MediaPlayer mp = MediaPlayer.create(this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }else if(v == 2){
            UpdateRiscuotere();
            message.setText("Bravissimo!!!!");
            ripeti.setText("Riscuoti Ora");
            esci.setText("Riscuoti Dopo");
            if(deactive_effetti == false){
                MediaPlayer mp = MediaPlayer.create(this,R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }else{
            message.setText("Hai Sbagliato!!!");
            ripeti.setVisibility(View.GONE);
            esci.setText("Chiudi");
            if(deactive_effetti == false){
                MediaPlayer mp = MediaPlayer.create(this,R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }

        esci.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishAffinity();
                Intent i = new Intent(FullscreenActivity6.this, MainActivity.class);
                startActivity(i);
            }
        });

        // Visible only on a win, where it closes the task's activities and opens RiscuotiActivity.
        ripeti.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishAffinity();
                Intent i = new Intent(FullscreenActivity6.this, RiscuotiActivity.class);
                startActivity(i);
            }
        });

        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        // A transparent window background lets the custom layout's own background show.
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
    }

    /**
     * Posts the user id to update_bonus; unlike the other reports, a false esito, a bad response
     * or a network failure shows "Errore di rete" and closes the activity.
     */
    public void UpdateBonus(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        client.post(Params.SERVER_URL + "update_bonus", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String(responseBody,"UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if(!esito){
                            Toast.makeText(FullscreenActivity6.this,"Errore di rete",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(FullscreenActivity6.this,"Errore di rete",Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(FullscreenActivity6.this,"Errore di rete",Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(FullscreenActivity6.this,"Errore di rete",Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }



    /**
     * Countdown worker that ticks every 20 ms until time runs out, a flag is set, or it is killed,
     * posting each new percentage to the UI thread. When it ends without being killed, it sends
     * one result code for each condition that holds. It then enters Looper.loop, so its queue
     * keeps serving the Toasts shown from this thread until killRunnable quits it.
     */
    class MyThread extends Thread {

        private boolean killMe = false;
        private Handler handler;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            // Gives this thread a message queue; check_vittoria and check_sconfitta create Toasts
            // here, and those need one.
            Looper.prepare();
            looper = Looper.myLooper();
            while (time > 0 && killMe == false && !check_sconfitta() && !check_vittoria()) {

                // Integer arithmetic truncates: time 29990 gives 2999000 / 30000 = 99, and time
                // 15000 gives 50, so the bar shows whole percents.
                progressStatus = time*100/30000;

                try {
                    Thread.sleep(20);
                    // An interrupted sleep skips this decrement, leaving time unchanged for that
                    // tick.
                    time = time - 20;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Views may be touched only on the UI thread, so the update is posted to the
                // main-thread handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        tempo.setProgress((int) progressStatus);
                    }
                });
            }
            // A killed thread sends nothing and skips Looper.loop, so run ends here.
            if (killMe == false) {
                // Exact equality holds because 30000 is a multiple of the 20 ms step. Each check
                // sends its own message, so more than one can be sent when several conditions
                // hold.
                if(time == 0){
                    finePartita(1);
                }
                if(check_vittoria()){
                    finePartita(2);
                }
                if (check_sconfitta()){
                    finePartita(3);
                }
                Looper.loop();
            }
        }

        /**
         * Called from onDestroy on the UI thread; the flag stops the loop, and quitting the looper
         * releases a thread parked in Looper.loop. looper is null until run has called
         * Looper.prepare.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Passes the result code under the key "fp" to MyHandler, which runs FinePartita on the UI
         * thread.
         */
        private void finePartita(int f){
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);
        }
    }

    /**
     * Polls for a requested sound while threadIsRunning is true: play(int) stores a key, and the
     * loop plays the mapped clip once and resets the key to 0. The SoundPool and its clips are
     * created and released inside run, on this thread.
     */
    public class SoundThread extends Thread {
        private SoundPool soundPool;
        private HashMap<Integer, Integer> soundPoolMap;
        private volatile boolean threadIsRunning;
        private int sound;
        FullscreenActivity6 activity;

        public SoundThread(FullscreenActivity6 activity) {
            this.activity = activity;
            sound = 0;
            threadIsRunning = false;
        }

        public void setRunning(boolean running) {
            threadIsRunning = running;
        }

        public boolean isRunning() {
            return threadIsRunning;
        }

        public void run() {
            // Allows one stream at a time, on the music stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundPoolMap = new HashMap<Integer, Integer>();
            soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(activity, R.raw.explosion, 1));
            soundPoolMap.put(SOUND_ROCKET, soundPool.load(activity, R.raw.rocket, 1));
            while (threadIsRunning) {
                if (sound != 0) {
                    if (playSounds) {
                        AudioManager mgr = (AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // The current music-stream volume is used for both the left and right
                        // channels.
                        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
                    }
                    // Reset even when playSounds is false, so a request made while muted is
                    // dropped rather than played later.
                    sound = 0;
                }
            }
            soundPool.release();
        }

        public void play(int sound) {
            this.sound = sound;
        }
    }
    /**
     * Ignores messages without "fp" and those whose value is 0 or less.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if(bundle.containsKey("fp")){
                int value = bundle.getInt("fp");
                if(value > 0) {
                    FinePartita(value);
                }
            }

        }
    }
}
