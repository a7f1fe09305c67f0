/*
 * Runs one timed round of game 5 inside a challenge: a picture and question are fetched, the
 * player fills the missing letters of an answer from a grid of letter buttons, and a score is sent
 * back. onCreate wires the views and reads stored flags, CheckGioco decides whether the round may
 * start and asks the server, and NewPartita loads the question, builds the two letter adapters and
 * starts the countdown thread. MyThread lowers the shared fields time and progressStatus every 20
 * ms until time runs out, status_partita turns false, or the vinto or perso flag is set, then
 * posts an end code to MyHandler on the main thread. FinePartita shows the result dialog, and its
 * close button calls UpdateDati, which reports score and remaining seconds and records locally
 * that the game was played.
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
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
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
import belnotro.tremarella.app.AppController;
import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Risposta;

/**
 * The activity is the CambioRisposte listener; its Vinto and Perso callbacks only set flags, and
 * the countdown thread is what acts on them.
 */
public class FullscreenSfidaActivity5 extends AppCompatActivity implements CambioRisposte{
    /**
     * Countdown thread for the current round; null until NewPartita succeeds, which onDestroy
     * checks before stopping it.
     */
    private MyThread thr;
    /**
     * True while a round is running. FinePartita sets it false, which ends MyThread's loop and
     * makes UpdateScore stop adding points; NewPartita sets it true again.
     */
    public boolean status_partita = true;
    /**
     * Set by Vinto and Perso, read by MyThread through check_vittoria and check_sconfitta, where
     * either one ends the loop and selects end code 2 or 3.
     */
    public boolean vinto=false;
    public boolean perso=false;

    /**
     * Points earned this round; reset to 0 by NewPartita, raised only by UpdateScore, and sent to
     * the server by UpdateDati.
     */
    public long scoreValue;
    /**
     * Progress bar value, where 120 seconds left maps to 100; e.g. 45000 ms left gives
     * 45000*100/120000 = 37 after integer division.
     */
    private float progressStatus;
    /**
     * Milliseconds left in the round, lowered by the countdown thread in 20 ms steps and read on
     * the main thread by UpdateDati.
     */
    public int time;
    /**
     * Touch position stored by UpdateXY, clamped to the screen width and lifted by 100 px.
     */
    public int xtouch, ytouch;

    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    TextView domanda;
    NetworkImageView im;
    TextView score;
    Button rinuncia;
    TextView current;
    ProgressBar tempo;
    GridView risposta;
    GridView bottoni;
    private Lettere adapter;
    private LettereBtn adapterBtn;

    TextView messaggio;

    /**
     * Displayed answer cells; lettere and lettere_ori start as equal copies of testo_visualizzare,
     * and both are handed to the Lettere adapter.
     */
    private String[] lettere_ori;
    private String[] lettere;

    /**
     * Letters offered as buttons in the bottoni grid, taken from lettere_mancanti.
     */
    private String[] lettere_btn;

    /**
     * Real letter for each displayed cell, filled by the same index as lettere.
     */
    private String[] lettere_reali;

    /**
     * Challenge id, game guid and time limit in seconds come from the launching Intent; guid is
     * the user id from preferences.
     */
    String id_sfida="";
    String gioco_guid="";
    String guid="";
    String secondi="";

    /**
     * Private account_data preferences holding user_id, the audio and effect switches, and one
     * played flag per challenge, user and game 5.
     */
    SharedPreferences settings;

    /**
     * True when the key id_sfida_guid_5 was stored by a successful UpdateDati; it blocks replay
     * and skips the leave confirmation on back.
     */
    Boolean giocato = false;
    Boolean deactive_audio=false;
    Boolean deactive_effetti=false;


    /**
     * Created with the activity on the main thread, so its messages run on the UI thread; MyThread
     * posts progress updates and end codes through it.
     */
    private Handler handler = new MyHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_sfida5);
        getSupportActionBar().hide();

        // getStringExtra returns null for a missing extra, yet secondi must be a decimal integer
        // string, since CheckGioco and onBackPressed parse it with Integer.valueOf.
        id_sfida=getIntent().getStringExtra("id_sfida");
        gioco_guid=getIntent().getStringExtra("gioco_guid");
        secondi=getIntent().getStringExtra("secondi");

        domanda = (TextView) findViewById(R.id.domanda);
        Typeface cronos = Typeface.createFromAsset(getAssets(),  "cronospro.ttf");
        domanda.setTypeface(cronos);

        risposta = (GridView) findViewById(R.id.risposta);

        bottoni = (GridView) findViewById(R.id.bottoni);


        score= (TextView) findViewById(R.id.score);
        Typeface badaboom = Typeface.createFromAsset(getAssets(),  "badaboom.ttf");

        score.setTypeface(badaboom);

        rinuncia = (Button) findViewById(R.id.rinuncia);
        rinuncia.setTypeface(badaboom);

        current = (TextView) findViewById(R.id.cru);
        current.setTypeface(badaboom);

        tempo=(ProgressBar) findViewById(R.id.tempo);
        tempo.setScaleY(3f);

        im = (NetworkImageView) findViewById(R.id.foto);


        // Forfeit button: confirming calls FinePartita(4), which takes the forfeit branch because
        // it matches none of codes 1 to 3.
        rinuncia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity5.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder.setMessage(R.string.messaggio_rinuncia).setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        FinePartita(4);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });

        settings = getSharedPreferences("account_data", MODE_PRIVATE);

        guid= settings.getString("user_id", "");

        // The key joins challenge, user and game number, e.g. challenge 7 and user u1 give 7_u1_5;
        // UpdateDati writes the same key.
        giocato = settings.getBoolean(id_sfida+"_"+guid+"_5", false);
        deactive_audio = settings.getBoolean("deactive_audio", false);
        deactive_effetti = settings.getBoolean("deactive_effetti", false);

        // Must run after guid and giocato are read, since it uses both to decide whether a round
        // may start.
        CheckGioco();
    }


    /**
     * Chooses one of three overlays: r3 with a message when time is zero or the game was already
     * played; otherwise it asks check_gioco and, on a true esito, shows r1 and r2 and starts a
     * round. Any network, decoding or JSON error shows a toast and closes the activity.
     */
    public void CheckGioco(){
        final RelativeLayout r1=(RelativeLayout) findViewById(R.id.touchView);
        final RelativeLayout r2=(RelativeLayout) findViewById(R.id.touchView2);
        final RelativeLayout r3=(RelativeLayout) findViewById(R.id.touchView3);

        messaggio= (TextView) findViewById(R.id.messaggio);
        Typeface badaboom = Typeface.createFromAsset(getAssets(),  "badaboom.ttf");

        messaggio.setTypeface(badaboom);

        // All three overlays are hidden first, so only the branch taken below decides what is
        // visible.
        r1.setVisibility(View.GONE);
        r2.setVisibility(View.GONE);
        r3.setVisibility(View.GONE);

        // The local checks come before the network call, so an expired or already-played game
        // sends no request.
        if(Integer.valueOf(secondi)==0){
            messaggio.setText("Il tempo e' scaduto!!!");
            r3.setVisibility(View.VISIBLE);
        }else if(giocato){
            messaggio.setText("Hai gia' fatto questo gioco!!!");
            r3.setVisibility(View.VISIBLE);
        }else {
            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            params.put("guid", guid);
            params.put("id_sfida", id_sfida);
            params.put("gioco", "5");

            client.post(Params.SERVER_URL + "check_gioco", params, new AsyncHttpResponseHandler() {

                @Override
                public void onStart() {


                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    try {
                        String decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                        try {
                            Boolean esito = new JSONObject(decodedDataUsingUTF8).getBoolean("esito");
                            // A false esito means the server counts this game as played even when
                            // the local flag was not set.
                            if (!esito) {
                                messaggio.setText("Hai gia' fatto questo gioco!!!");
                                r3.setVisibility(View.VISIBLE);
                            } else {
                                r1.setVisibility(View.VISIBLE);
                                r2.setVisibility(View.VISIBLE);
                                r3.setVisibility(View.GONE);

                                // The question request runs only after the check succeeds.
                                NewPartita(false);
                            }

                        } catch (JSONException e) {
                            Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                            e.printStackTrace();
                        }

                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }

            });
        }

    }

    /**
     * Ends the round and shows the result dialog. Code 1 is time out, 2 a win, 3 a wrong answer,
     * and any other value, such as 4 from the forfeit button, a forfeit; each branch sets the
     * message, updates both score labels and plays a sound unless effects are disabled.
     */
    public void FinePartita(int v){
        // Cleared first so the countdown thread stops and UpdateScore adds no more points while
        // the dialog is open.
        status_partita = false;


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity5.this, R.style.myDialog);

        LayoutInflater inflaterr = LayoutInflater.from(this);
        View dialogView = inflaterr.inflate(R.layout.dialog_layout_finish, null);
        dialogBuilder.setView(dialogView);

        final TextView message = (TextView) dialogView.findViewById(R.id.message);
        final TextView tscore = (TextView) dialogView.findViewById(R.id.score);
        final Button ripeti = (Button) dialogView.findViewById(R.id.ripeti);
        final Button esci = (Button) dialogView.findViewById(R.id.exit);

        Typeface badaboom = Typeface.createFromAsset(getAssets(),  "badaboom.ttf");

        message.setTypeface(badaboom);
        tscore.setTypeface(badaboom);
        ripeti.setTypeface(badaboom);
        esci.setTypeface(badaboom);


        if(v==1){

            score.setText("SCORE "+String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");

            if(!deactive_effetti){
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity5.this, R.raw.clock_tick5);
                mp.setLooping(false);
                // Each player releases itself through the shared completion listener, so no
                // reference to it is kept here.
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else if(v==2){
            message.setText("Complimenti!!!");
            score.setText("SCORE "+String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));

            if(!deactive_effetti){
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity5.this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else if(v==3){
            message.setText("Hai Sbagliato!!!");
            score.setText("SCORE "+String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));

            if(!deactive_effetti){
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity5.this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }

        }
        else{
            message.setText("Hai Rinunciato!!!");
            score.setText("SCORE "+String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE "+String.valueOf(scoreValue));

            if(!deactive_effetti){
                final MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity5.this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }

        // The repeat button is always hidden, leaving the close button as the only way out of the
        // dialog.
        ripeti.setVisibility(View.GONE);

        final AlertDialog alertDialog = dialogBuilder.create();
        // Not cancelable, so back or outside taps cannot skip the close button and its UpdateDati
        // call.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        alertDialog.show();

        esci.setText("Chiudi");

        esci.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // UpdateDati only starts an asynchronous request, so the activity finishes without
                // waiting for the server's reply.
                UpdateDati();
                finish();
            }

        });
    }

    @Override
    public void NewPartita(final boolean continua){

        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("gioco_guid", gioco_guid);

        client.post(Params.SERVER_URL+"domanda5", params, new AsyncHttpResponseHandler() {

            // Held by the handler instance so that onStart can show it and the result callbacks
            // can dismiss it.
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenSfidaActivity5.this);
                pdia.setMessage("Avvio partita in corso");
                pdia.setCancelable(false);

                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito=jsonReturn.getBoolean("esito");

                        if(!esito){
                            pdia.dismiss();
                            Toast.makeText(FullscreenSfidaActivity5.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }

                        JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        JSONObject jsonRisposta = new JSONObject(jsonReturn.getString("risposta"));
                        domanda.setText(jsonDomanda.getString("testo"));

                        im.setImageUrl(jsonDomanda.getString("foto"), imageLoader);

                        // The image is 200 dp high and wfoto dp wide, both converted to pixels;
                        // e.g. at density 2.0 with wfoto 150 it becomes 400 px high and 300 px
                        // wide.
                        int pixelHeight=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());

                        int pixelWidth=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, jsonDomanda.getInt("wfoto"), getResources().getDisplayMetrics());

                        im.getLayoutParams().height = pixelHeight;
                        im.getLayoutParams().width = pixelWidth;
                        // requestLayout is needed because the existing layout params were changed
                        // in place rather than set anew.
                        im.requestLayout();

                        im.setVisibility(View.VISIBLE);

                        JSONArray jsonRispostaVisualizzare=new JSONArray(jsonRisposta.getString("testo_visualizzare"));
                        JSONArray jsonLettereMancanti=new JSONArray(jsonRisposta.getString("lettere_mancanti"));
                        JSONArray jsonLettereReali=new JSONArray(jsonRisposta.getString("lettere_reali"));

                        lettere = new String[jsonRispostaVisualizzare.length()];
                        lettere_ori = new String[jsonRispostaVisualizzare.length()];
                        lettere_reali = new String[jsonLettereReali.length()];

                        lettere_btn = new String[jsonLettereMancanti.length()];

                        // The index runs over testo_visualizzare, so lettere_reali must have at
                        // least as many entries; if it has fewer, getString throws JSONException
                        // and the activity finishes.
                        for(int x=0; x < jsonRispostaVisualizzare.length(); x++) {
                            lettere[x]=jsonRispostaVisualizzare.getString(x);
                            lettere_ori[x]=jsonRispostaVisualizzare.getString(x);
                            lettere_reali[x]=jsonLettereReali.getString(x);
                        }

                        for(int x=0; x < jsonLettereMancanti.length(); x++) {
                            lettere_btn[x] = jsonLettereMancanti.getString(x);
                        }


                        // One column per cell, using max_length, which the Lettere adapter also
                        // receives.
                        risposta.setNumColumns(jsonRisposta.getInt("max_length"));

                        adapter = new Lettere(FullscreenSfidaActivity5.this,lettere,lettere_ori,lettere_reali,jsonRisposta.getString("testo_reale"),FullscreenSfidaActivity5.this,jsonRisposta.getInt("max_length"));

                        risposta.setAdapter(adapter);

                        // The button adapter also receives the answer adapter, linking the two
                        // grids.
                        adapterBtn = new LettereBtn(FullscreenSfidaActivity5.this,lettere_btn, FullscreenSfidaActivity5.this, adapter);

                        bottoni.setAdapter(adapterBtn);

                        adapter.notifyDataSetChanged();
                        adapterBtn.notifyDataSetChanged();

                        scoreValue=0;
                        // Converts the limit to milliseconds and to the bar value so the bar is
                        // set before the thread's first tick; e.g. 60 seconds gives time 60000 and
                        // progress 60000/1200 = 50.
                        time=Integer.valueOf(secondi)*1000;

                        progressStatus=time/1200;

                        // Outcome flags from an earlier round are cleared before the thread
                        // starts, otherwise its loop would stop at once.
                        perso=false;
                        vinto=false;

                        score.setText("SCORE "+String.valueOf(scoreValue));
                        tempo.setProgress((int) progressStatus);

                        // Must be true before the thread starts, since its loop runs only while it
                        // is true.
                        status_partita = true;

                        thr= new MyThread(handler);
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
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                pdia.dismiss();
                finish();

            }


            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });
    }

    /**
     * Polled by MyThread on every tick.
     */
    public boolean check_vittoria(){
        return vinto;
    }

    public boolean check_sconfitta(){
        return perso;
    }


    @Override
    public void SetRisposaData(int position, Risposta r){
    }

    /**
     * Keeps at least 300 px to the right edge and shifts y up by 100 px; e.g. on a 1080 px wide
     * screen x 900 becomes 780, and y 500 becomes 400.
     */
    @Override
    public void UpdateXY(int x, int y){

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        if(x>outMetrics.widthPixels-300)
            xtouch=outMetrics.widthPixels-300;
        else
            xtouch=x;
        ytouch=y-100;
    }



    /**
     * A correct letter adds 50 points and shows the popup; an incorrect one adds nothing. Points
     * count only while status_partita is true, but the label is refreshed either way.
     */
    @Override
    public void UpdateScore(boolean ok, boolean first, int add){
        long ptemp=0;

        if(status_partita) {
            if (ok) {
                if (!first)
                    ptemp = 50;
                else
                    ptemp = 50;

                PunteggioCorrente(ptemp);
            }


            scoreValue += ptemp;
        }

        score.setText("SCORE "+String.valueOf(scoreValue));

    }

    /**
     * Shows p as a large animated label: a positive value as "+ p" in the correct colour, zero or
     * negative as plain text in the error colour. The label hides itself when the fade-scale
     * animation ends.
     */
    public void PunteggioCorrente(long p){
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight = getResources().getDisplayMetrics().heightPixels;

        // Subtracts 64 px and halves; e.g. a 1080 x 1920 screen gives left and top margins of 508
        // and 928.
        mWidth = (mWidth - 64) / 2;
        mHeight = (mHeight - 64) / 2;

        // Place the score popup around the centre of the screen
        lp.setMargins(mWidth, mHeight, 0, 0);

        current.setLayoutParams(lp);

        String v="";
        if(p>0){
            v="+ "+String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta));
        } else{
            v=String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }

        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        current.setText(v);
        current.setVisibility(View.VISIBLE);

        Animation animCorretta = AnimationUtils.loadAnimation(this,
                R.anim.fade_scale_anim_long);

        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Marks the view as animating so its state is kept until the end callback clears
                // it.
                current.setHasTransientState(true);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                current.setHasTransientState(false);
                // Hidden after the animation, so the next call starts from an invisible label.
                current.setVisibility(View.GONE);
            }
        });


        current.startAnimation(animCorretta);

    }



    /**
     * Only sets the flag; MyThread sees it on its next tick and sends end code 3.
     */
    @Override
    public void Perso(){
        perso=true;
    }
    /**
     * Only sets the flag; MyThread sees it on its next tick and sends end code 2.
     */
    @Override
    public void Vinto(){

        vinto=true;
    }

    @Override
    public void AggiungiRisposta(){
    }


    /**
     * While time remains and the game is not marked played, back asks for confirmation; on yes it
     * closes this activity and those below it in the task, reports the current score through
     * UpdateDati, and opens SfidaActionActivity for the same challenge. Otherwise back behaves as
     * usual.
     */
    @Override
    public void onBackPressed() {
        if(Integer.valueOf(secondi)>0 && !giocato){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenSfidaActivity5.this);
            alertDialogBuilder.setTitle(R.string.app_name);
            alertDialogBuilder.setMessage("Vuoi abbandonare il gioco 5?").setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finishAffinity();
                    Intent i = new Intent(FullscreenSfidaActivity5.this, SfidaActionActivity.class);
                    i.putExtra("id_sfida", id_sfida);
                    UpdateDati();
                    startActivity(i);
                }
            }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else {
            super.onBackPressed();
        }
    }


    @Override
    protected void onStop(){
        super.onStop();

    }

    /**
     * Stops the countdown loop and quits the thread's looper so the thread does not keep posting
     * to a destroyed activity.
     */
    @Override
    protected void onDestroy() {

        if(thr != null){
            handler.removeCallbacks(thr);
            thr.killRunnable();
        }
        super.onDestroy();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }


    /**
     * Countdown worker: it sleeps 20 ms per tick, lowers time and posts the bar value to the main
     * thread. When the loop ends without a kill, it sends end codes and then waits in its own
     * message loop until killRunnable quits it.
     */
    class MyThread extends Thread{

        /**
         * Set from the main thread by killRunnable; it stops the loop and suppresses the end
         * codes.
         */
        private boolean killMe = false;
        /**
         * This thread's own looper, captured so that killRunnable can quit it from another thread.
         */
        private Looper looper;

        private Handler handler;

        public MyThread(Handler handler){
            this.handler = handler;
        }

        public void run(){
            Looper.prepare();
            looper = Looper.myLooper();

            // Any one condition ends the loop: time used up, round ended by FinePartita, a win, a
            // loss or a kill.
            while (time>0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe){

                // Integer arithmetic with 120000 ms as full scale; e.g. time 59980 gives
                // 5998000/120000 = 49.
                progressStatus=time*100/120000;

                try{
                    Thread.sleep(20);
                    // Time drops by 20 only after a completed sleep; an interrupted sleep skips
                    // the decrement for that tick.
                    time=time-20;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Views may only be touched on the UI thread, so the update is posted to the
                // main-thread handler.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        tempo.setProgress((int) progressStatus);
                    }
                });
            }

            if (!killMe) {

                // time starts as a multiple of 1000 and falls by 20, so it reaches exactly 0 when
                // it runs out; the status check skips a timeout after the round was already ended.
                if(time==0 && status_partita)
                    finePartita(1);

                // Each check is separate, and each one that holds sends its own code.
                if(check_vittoria())
                    finePartita(2);

                if(check_sconfitta())
                    finePartita(3);

                // Looper.prepare at the start lets this thread call Looper.loop here. The thread
                // then stays in its message loop until killRunnable quits it.
                Looper.loop();
            }

        }

        /**
         * Called from onDestroy on the main thread. If run has not captured its looper yet, the
         * quit is skipped and killMe keeps run from entering the loop and Looper.loop.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }

        /**
         * Wraps the end code in a bundle under key fp and sends it to the main-thread handler,
         * which calls FinePartita.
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
     * Handles end-code messages on the UI thread; a message without fp, or with a value of 0 or
     * less, is ignored.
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
     * Posts challenge id, user id, game 5, score and whole seconds left to update_sfida; e.g. time
     * 37540 sends 37. A true esito stores the played flag; a false one shows a toast, while
     * decoding, JSON or network errors show a toast and finish the activity.
     */
    public void UpdateDati(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();

        params.put("id_sfida", id_sfida);
        params.put("user_id", guid);
        params.put("gioco", "5");
        params.put("score", scoreValue);
        params.put("secondi", time/1000);

        client.post(Params.SERVER_URL + "update_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito=jsonReturn.getBoolean("esito");

                        if(!esito){

                            Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();

                        }else{

                            SharedPreferences.Editor editor = settings.edit();
                            // The same key onCreate reads, so the next launch for this challenge
                            // shows the already-played message without contacting the server.
                            editor.putBoolean(id_sfida+"_"+guid+"_5", true);
                            editor.commit();

                        }

                    } catch (JSONException e) {


                        Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();

                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {


                    Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {


                Toast.makeText(FullscreenSfidaActivity5.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();

            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }

        });
    }
}
