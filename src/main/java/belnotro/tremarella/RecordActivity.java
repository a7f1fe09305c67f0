/*
 * Celebration screen that runs a continuous fireworks view, reports to the server through
 * "update_riscuotere", and after five seconds opens a dialog offering to redeem now or later. The
 * Handler created in onCreate schedules the dialog, ApriDialog unschedules its runnable, and
 * onDestroy clears it. The dialog text comes from the optional "message" extra. The inner
 * SoundThread owns a SoundPool with two preloaded sounds and plays whatever sound id was last
 * queued by polling a single field.
 */
package belnotro.tremarella;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.lib.Params;
import belnotro.tremarella.view.SkyViewRecord;

public class RecordActivity extends AppCompatActivity {




    SkyViewRecord skyView = null;

    //SOUND
    public SoundThread soundThread;
    /**
     * Keys into the sound map; 0 means no sound is queued, so neither constant may be 0.
     */
    public static final int SOUND_EXPLOSION = 1;
    public static final int SOUND_ROCKET = 2;
    private boolean playSounds = true; // default sounds ON
    /**
     * Values for the fireworks view's fireworksGenerationMode; onCreate picks the continuous one.
     */
    public static final int MODE_ONTOUCH = 0;
    public static final int MODE_CONTINUOUS = 1;

    RelativeLayout touchView;
    SharedPreferences settings;

    /**
     * Both flags default to false, meaning audio and effects are on, when the preference has never
     * been saved.
     */
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;


    String messageTxt = "";
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        getSupportActionBar().hide();

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        deactive_audio = settings.getBoolean("deactive_audio",false);
        deactive_effetti = settings.getBoolean("deactive_effetti",false);

        touchView = (RelativeLayout) findViewById(R.id.touchView);
        soundThread = new SoundThread(this);
        touchView.setVisibility(View.GONE);


        // The view receives this activity before it is made visible, along with its frequency and
        // generation mode.
        skyView = (SkyViewRecord)findViewById(R.id.skyView);
        skyView.setActivity(this);
        skyView.frequency = 100;
        skyView.fireworksGenerationMode = MODE_CONTINUOUS;
        skyView.setVisibility(View.VISIBLE);

        handler = new Handler();
        final Runnable runnable = new Runnable(){
            @Override
            public void run(){
                // The runnable passes itself so ApriDialog can remove any copy still queued on the
                // handler.
                ApriDialog(handler,this);
            }
        };
        // Opens the dialog 5000 ms after creation; onDestroy cancels it if the screen closes
        // first.
        handler.postDelayed(runnable,5000);

        UpdateRiscuotere();


        // Read after scheduling, which is fine since the dialog opens seconds later. Without
        // extras messageTxt keeps its "" default.
        Bundle m = getIntent().getExtras();
        if(m != null) {
            messageTxt = m.getString("message");
        }
    }


    /**
     * Sends the stored user id to the server. Only a parsed negative "esito" closes the screen;
     * network failures and unreadable replies are ignored and the celebration continues.
     */
    public void UpdateRiscuotere(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id", ""));


        client.post(Params.SERVER_URL + "update_riscuotere", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8 = null;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");

                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (!esito) {
                            finish();
                        }
                    }  catch (JSONException e) {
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

            }
        });
    }


    /**
     * Either argument may be null, in which case nothing is unscheduled and the dialog still
     * opens.
     */
    public void ApriDialog(Handler h, Runnable r){
        if(h != null && r != null)
            h.removeCallbacks(r);


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,R.style.myDialog);
        LayoutInflater inflater = LayoutInflater.from(this);
        View dialogView = inflater.inflate(R.layout.dialog_layout_finish, null);
        dialogBuilder.setView(dialogView);

        TextView message = (TextView)dialogView.findViewById(R.id.message);
        TextView tscore = (TextView)dialogView.findViewById(R.id.score);

        Button ripeti = (Button)dialogView.findViewById(R.id.ripeti);
        Button esci = (Button)dialogView.findViewById(R.id.exit);

        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");

        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);

        message.setText(messageTxt);

        ripeti.setText("Riscuoti Ora");
        esci.setText("Riscuoti Dopo");


        // The applause plays once unless effects are disabled; the shared completion listener is
        // given the player for when playback ends.
        if (!deactive_effetti) {
            MediaPlayer mp = MediaPlayer.create(this, R.raw.applause10);
            mp.setLooping(false);
            mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
            mp.start();
        }


        esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finishAffinity runs first so the next screen opens without this one and the
                // screens beneath it in the back stack.
                finishAffinity();
                Intent i = new Intent(RecordActivity.this,MainActivity.class);
                startActivity(i);
            }
        });

        // Despite its name, this button is the "Riscuoti Ora" choice and leads to
        // RiscuotiActivity.
        ripeti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishAffinity();
                Intent i = new Intent(RecordActivity.this,RiscuotiActivity.class);
                startActivity(i);
            }
        });



        // Not cancelable, so the user must choose one of the two buttons; the transparent window
        // lets the custom layout's own background show.
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();
    }

    @Override
    protected void onDestroy() {
        // The dialog still scheduled is dropped, so it never opens on a closed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /**
     * Plays queued sounds on its own thread. The loop runs only while threadIsRunning is true, so
     * setRunning(true) must come before start, and setRunning(false) ends the loop and releases
     * the pool.
     */
    public class SoundThread extends Thread {
        private int sound; // which sound queued for play
        private volatile boolean threadIsRunning;
        private SoundPool soundPool;
        private HashMap<Integer, Integer> soundPoolMap;
        RecordActivity activity;

        public SoundThread(RecordActivity activity){
            this.activity = activity;
            sound = 0;
            threadIsRunning = false;
        }

        public void setRunning(boolean running){
            threadIsRunning = running;
        }

        public boolean isRunning(){
            return threadIsRunning;
        }

        public void run(){
            // One stream at most, so a new sound cuts off the one playing.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);

            // Load sounds
            soundPoolMap = new HashMap<Integer, Integer>();
            soundPoolMap.put(SOUND_EXPLOSION, soundPool.load(activity, R.raw.explosion, 1));
            soundPoolMap.put(SOUND_ROCKET, soundPool.load(activity, R.raw.rocket, 1));

            while (threadIsRunning) {
                if(sound != 0){
                    if (playSounds) {
                        // The music stream volume is read again for every sound, so changes to the
                        // device volume apply to the next play.
                        AudioManager mgr = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
                        int streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Getting the user sound settings
                        soundPool.play(soundPoolMap.get(sound), streamVolume, streamVolume, 1, 0, 1f);
                    }
                    // Clearing the slot makes each queued sound play only once; a second play call
                    // made before this point replaces the first.
                    sound = 0;
                }
            }
            soundPool.release();
        }

        // Set the sound
        public void play(int sound){
            // Only one slot is kept, so the last id set before the loop reads it is the one
            // played.
            this.sound = sound;
        }
    }
}
