/*
 * Runs one timed round of a fill-in-the-letters quiz: it posts to the server for a question with a
 * photo, fills the answer grid and the letter-button grid through the Lettere and LettereBtn
 * adapters, and counts a shared clock down on a background MyThread. Vinto, Perso, UpdateScore and
 * UpdateXY are public entry points that this class never calls itself; both adapters are handed
 * this activity. The timer thread watches the vinto, perso and status_partita flags and the
 * remaining time, then sends a message that MyHandler turns into FinePartita on the main thread.
 * Score, remaining time and progress are kept in the "escluse" preferences file, so they carry
 * over to the next game screen when the player continues.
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

public class FullscreenActivity5 extends AppCompatActivity implements CambioRisposte {
    /**
     * Built as a field initializer while the activity is constructed on the main thread, so it is
     * bound to the main looper and handleMessage and the timer's posted runnables both run on the
     * UI thread.
     */
    private Handler handler = new MyHandler();
    private GridView risposta;
    private GridView bottoni;
    /**
     * Letters shown in the answer grid, one per cell; lettere_ori receives the same strings and
     * lettere_reali the expected letter at each index.
     */
    private String[] lettere;
    private String[] lettere_ori;
    private String[] lettere_reali;
    /**
     * Letters offered on the buttons, taken from the server's "lettere_mancanti" array.
     */
    private String[] lettere_btn;
    private LettereBtn adapterBtn;
    private Lettere adapter;
    /**
     * status_partita is cleared by FinePartita and stops both scoring and the timer loop; vinto
     * and perso are polled by MyThread; continua_partita decides whether the exit button asks for
     * confirmation.
     */
    public boolean status_partita = true,vinto=false,perso=false,continua_partita=false;
    TextView score,current,domanda;
    Button rinuncia;
    ProgressBar tempo;
    /**
     * Touch position clamped by UpdateXY; it is not read anywhere in this class.
     */
    public   int xtouch,ytouch;
    private MyThread thr;

    /**
     * Remaining time as a percentage of 120000 ms, written by the timer thread and saved to
     * preferences when the screen closes.
     */
    private float progressStatus;
    public long scoreValue;
    SharedPreferences settings,account_data;
    /**
     * Remaining time in milliseconds, shared with the timer thread, which lowers it by 20 each
     * tick; it defaults to 120000 when nothing is saved.
     */
    public int time;
    NetworkImageView im;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    Boolean deactive_audio=false,deactive_effetti=false;

    @Override

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fullscreen5);
        getSupportActionBar().hide();
        // The "escluse" key is emptied each time the screen opens, so it is blank when NewPartita
        // sends it right after.
        settings = getSharedPreferences("escluse", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("escluse", "");
        editor.commit();
        // Once a question has been served, NewPartita stores its guid under "gioco5", and any
        // later opening of this screen closes at once.
        if(!settings.getString("gioco5","").equals("")) {
            Toast.makeText(FullscreenActivity5.this, "Hai già fatto questo gioco", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        account_data = getSharedPreferences("account_data", Context.MODE_PRIVATE);
        deactive_audio=account_data.getBoolean("deactive_audio",false);
        deactive_effetti=account_data.getBoolean("deactive_effetti",false);

        domanda = (TextView) findViewById(R.id.domanda);
        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        domanda.setTypeface(cronos);


        risposta = (GridView) findViewById(R.id.risposta);
        bottoni = (GridView) findViewById(R.id.bottoni);
        score = (TextView) findViewById(R.id.score);

        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        score.setTypeface(badaboom);
        // Starts from the score saved by an earlier game, or 0.
        scoreValue = settings.getLong("scoreValue", 0);
        score.setText("SCORE " + String.valueOf(scoreValue));

        rinuncia = (Button) findViewById(R.id.rinuncia);
        rinuncia.setTypeface(badaboom);
        current = (TextView) findViewById(R.id.cru);
        current.setTypeface(badaboom);
        tempo = (ProgressBar) findViewById(R.id.tempo);
        // Stretches the progress bar vertically to three times its height.
        tempo.setScaleY(3f);

        im = (NetworkImageView) findViewById(R.id.foto);

        rinuncia.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        FullscreenActivity5.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder
                        .setMessage(R.string.messaggio_rinuncia)
                        .setCancelable(false)
                        .setPositiveButton("Si",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // Code 4 falls into FinePartita's final else branch, the surrender
                                // case.
                                FinePartita(4);

                            }
                        })
                        .setNegativeButton("No",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }

        );

        // false makes NewPartita load the saved score, time and progress instead of keeping the
        // current values.
        NewPartita(false);
    }
    /**
     * Ends the round and shows the result dialog: 1 is time out, 2 is a correct answer, 3 is a
     * wrong answer, and any other value is surrender. Clearing status_partita first makes the
     * timer loop exit and makes UpdateScore stop adding points.
     */
    public void FinePartita(int v)
    {

        status_partita=false;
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

        // On time out no "Continua" button is offered and the excluded-question list is reset.
        if(v==1)
        {
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            message.setText("Tempo Scaduto!!!");
            ripeti.setVisibility(View.GONE);
            continua_partita=false;
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("escluse", "");
            editor.commit();

            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(FullscreenActivity5.this, R.raw.clock_tick5);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else if(v==2)
        {
            message.setText("Complimenti!!!");
            ripeti.setText("Continua");
            continua_partita=true;
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));

            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(FullscreenActivity5.this, R.raw.applause10);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else  if(v==3)
        {
            message.setText("Hai Sbagliato!!!");
            ripeti.setText("Continua");
            continua_partita=true;
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(FullscreenActivity5.this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }
        else
        {
            message.setText("Hai Rinunciato!!!");
            ripeti.setText("Continua");
            continua_partita=true;
            score.setText("SCORE " + String.valueOf(scoreValue));
            tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
            if(!deactive_effetti) {
                MediaPlayer mp = MediaPlayer.create(FullscreenActivity5.this, R.raw.boo3);
                mp.setLooping(false);
                mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
                mp.start();
            }
        }


        // When games 1, 2, 3, 4 and 6 all have a stored guid, this is the last game left, so the
        // continue button is hidden and exit saves and closes without asking.
        if(!settings.getString("gioco2","").equals("") && !settings.getString("gioco3","").equals("") && !settings.getString("gioco1","").equals("") && !settings.getString("gioco4","").equals("") && !settings.getString("gioco6","").equals("") )
        {
            ripeti.setVisibility(View.GONE);
            continua_partita=false;

        }


        final AlertDialog alertDialog = dialogBuilder.create();
        // Not cancelable, so the round can only be left through the two buttons below.
        alertDialog.setCancelable(false);
        alertDialog.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        alertDialog.show();

        // if button is clicked, close the custom dialog
        ripeti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                alertDialog.dismiss();
                // Saves score, remaining clock and progress before closing, so the next game
                // screen resumes from these values.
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
                // While a match is still in progress, leaving asks for confirmation and then
                // abandons the whole match.
                if(continua_partita) {

                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity5.this);
                    alertDialogBuilder.setTitle(R.string.app_name);
                    alertDialogBuilder
                            .setMessage(R.string.messaggio_uscita)
                            .setCancelable(false)
                            .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    SharedPreferences.Editor editor = settings.edit();
                                    // Records the surrender, closes every activity in this task
                                    // with finishAffinity, and opens NuovaPartitaActivity as a
                                    // fresh start.
                                    editor.putBoolean("rinuncia", true);
                                    editor.commit();
                                    alertDialog.dismiss();
                                    finishAffinity();
                                    Intent i = new Intent(FullscreenActivity5.this, NuovaPartitaActivity.class);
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
                else
                {
                    // Same save-and-close path as the continue button.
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
    public void SetRisposaData(int position,Risposta r)
    {


    }
    @Override
    public void NewPartita(boolean continua) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("escluse", settings.getString("escluse",""));
        client.post(Params.SERVER_URL + "domanda5", params, new AsyncHttpResponseHandler() {
                    ProgressDialog pdia;

                    @Override
                    public void onStart() {


                        // The progress dialog is created in onStart and dismissed on every path
                        // that reaches a result, whether success, "esito" false, a JSON error or a
                        // network failure.
                        pdia = new ProgressDialog(FullscreenActivity5.this);
                        pdia.setMessage("Avvio partita in corso");
                        pdia.setCancelable(false);
                        pdia.show();
                    }

                    @Override
                    public void onSuccess(int i, Header[] headers, byte[] bytes) {
                        try {
                            String decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                            try {
                                JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                                // A false "esito" means the server has no question left to give;
                                // the screen closes without a result dialog.
                                if (!jsonReturn.getBoolean("esito")) {
                                    pdia.dismiss();
                                    Toast.makeText(FullscreenActivity5.this, "Domande finite!!!", Toast.LENGTH_SHORT).show();
                                    FullscreenActivity5.this.finish();
                                    return;
                                }
                                // "domanda" and "risposta" arrive as JSON text inside string
                                // fields, so each is parsed a second time.
                                JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                                JSONObject jsonRisposta = new JSONObject(jsonReturn.getString("risposta"));

                                FullscreenActivity5.this.domanda.setText(jsonDomanda.getString("testo"));
                                im.setImageUrl(jsonDomanda.getString("foto"), imageLoader);

                                // Height is fixed at 200 dp and width comes from "wfoto" in dp;
                                // for example on a density of 2.0, wfoto 150 gives a 300 x 400
                                // pixel image.
                                int height = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        200,
                                        getResources().getDisplayMetrics()
                                );
                                int width = (int) TypedValue.applyDimension(
                                        TypedValue.COMPLEX_UNIT_DIP,
                                        jsonDomanda.getInt("wfoto"),
                                        getResources().getDisplayMetrics()
                                );

                                im.getLayoutParams().height = height;
                                im.getLayoutParams().width = width;
                                im.requestLayout();
                                im.setVisibility(View.VISIBLE);

                                SharedPreferences.Editor editor = settings.edit();
                                // Appends the guid with a trailing comma, so after two questions
                                // the list reads like "g1,g2,".
                                String escluse_temp = settings.getString("escluse", "");
                                escluse_temp += jsonDomanda.getString("guid") + ",";
                                editor.putString("escluse", escluse_temp);
                                // Marks this game as played; onCreate checks this key and
                                // FinePartita checks the matching keys of the other games.
                                editor.putString("gioco5", jsonDomanda.getString("guid"));
                                editor.commit();

                                JSONArray jsonRispostaVisualizzare = new JSONArray(jsonRisposta.getString("testo_visualizzare"));
                                JSONArray jsonLettereMancanti = new JSONArray(jsonRisposta.getString("lettere_mancanti"));
                                JSONArray jsonLettereReali = new JSONArray(jsonRisposta.getString("lettere_reali"));

                                lettere = new String[jsonRispostaVisualizzare.length()];
                                lettere_ori = new String[jsonRispostaVisualizzare.length()];
                                lettere_reali = new String[jsonLettereReali.length()];
                                lettere_btn = new String[jsonLettereMancanti.length()];

                                // lettere_reali is read with the same index, so "lettere_reali"
                                // needs at least as many entries as "testo_visualizzare".
                                // Otherwise getString throws a JSONException and the catch below
                                // closes the dialog and the screen.
                                // lettere and lettere_ori start as two separate arrays holding the
                                // same strings.
                                for (int i1 = 0; i1 < jsonRispostaVisualizzare.length(); i1++) {

                                    lettere[i1] = jsonRispostaVisualizzare.getString(i1);
                                    lettere_ori[i1] = jsonRispostaVisualizzare.getString(i1);
                                    lettere_reali[i1] = jsonLettereReali.getString(i1);

                                }
                                for (int i1 = 0; i1 < jsonLettereMancanti.length(); i1++) {
                                    lettere_btn[i1] = jsonLettereMancanti.getString(i1);
                                }

                                // One column per character of the longest answer line, which is
                                // also passed to the Lettere adapter.
                                risposta.setNumColumns(jsonRisposta.getInt("max_length"));
                                adapter = new Lettere(FullscreenActivity5.this,lettere,lettere_ori, lettere_reali, jsonRisposta.getString("testo_reale") , FullscreenActivity5.this, jsonRisposta.getInt("max_length"));
                                risposta.setAdapter(adapter);

                                // The button adapter gets the answer adapter so a pressed letter
                                // can be placed into the answer grid.
                                adapterBtn = new LettereBtn(FullscreenActivity5.this,lettere_btn,FullscreenActivity5.this,adapter);
                                bottoni.setAdapter(adapterBtn);
                                adapter.notifyDataSetChanged();
                                adapterBtn.notifyDataSetChanged();
                                if(!continua)
                                {
                                    scoreValue = settings.getLong("scoreValue", 0);
                                    // Defaults are a full 120000 ms clock and a 100 percent bar
                                    // when no earlier game saved them.
                                    time = settings.getInt("time", 120000);
                                    progressStatus = settings.getFloat("progressStatus", 100);
                                }
                                // Flags are reset before the thread starts; otherwise a leftover
                                // win or loss would end the new round on its first check.
                                perso=false;
                                vinto=false;
                                score.setText("SCORE " + String.valueOf(scoreValue));
                                tempo.setProgress((int)progressStatus);
                                status_partita=true;
                                // A new thread is needed for each question because a Java thread
                                // can only be started once.
                                thr=new MyThread(handler);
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

                        // Network or HTTP failures close the screen as well, with no message to
                        // the player.
                        pdia.dismiss();
                        finish();
                    }

                    @Override
                    public void onRetry(int retryNo) {

                    }

                }

        );

    }

    @Override
    public void AggiungiRisposta() {

    }

    public boolean check_vittoria() {
        return vinto;
    }

    public boolean check_sconfitta() {
      return perso;
    }

    /**
     * Clamps x so at least 300 pixels remain to the right and lifts y by 100; for example on a
     * 1080-pixel-wide screen, x = 900 becomes 780 and y = 500 becomes 400.
     */
    public void UpdateXY(int x,int y)
    {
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
     * Adds 50 points and shows the floating "+ 50" only for a correct letter while the round is
     * running; after FinePartita the score label is only refreshed.
     */
    public void UpdateScore(boolean ok,boolean first,int add)
    {
        long ptemp=0;
        if(status_partita) {
            if(ok) {
                ptemp=50;
                PunteggioCorrente(ptemp);
            }

            scoreValue+=ptemp;



        }
        score.setText("SCORE " + String.valueOf(scoreValue));
    }
    public void PunteggioCorrente(long p)
    {

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        int mWidth = getResources().getDisplayMetrics().widthPixels;
        int mHeight = getResources().getDisplayMetrics().heightPixels;
        // Places the label near the centre by margin; on a 1080 x 1920 screen the margins are
        // (1080 - 64) / 2 = 508 and (1920 - 64) / 2 = 928.
        mWidth=(mWidth-64)/2;
        mHeight=(mHeight-64)/2;

        lp.setMargins(mWidth,mHeight, 0, 0);
        current.setLayoutParams(lp);
        String v;
        // Positive values get a leading "+ " and the correct colour; zero or negative values are
        // shown as they are, in the error colour.
        if(p>0) {
            v = "+ " + String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.corretta));
        }
        else {
            v= String.valueOf(p);
            current.setTextColor(getResources().getColorStateList(R.color.errata));
        }
        current.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64);
        current.setText(v);
        current.setVisibility(View.VISIBLE);
        Animation animCorretta = AnimationUtils.loadAnimation(FullscreenActivity5.this, R.anim.fade_scale_anim_long);

        animCorretta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation)
            {
                // Transient state keeps the view from being recycled or reset while it animates;
                // the end callback clears it and hides the label.
                current.setHasTransientState(true);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                current.setHasTransientState(false);
                current.setVisibility(View.GONE);

            }
        });
        current.startAnimation(animCorretta);

    }

    /**
     * Only sets the flag; the timer thread sees it within one 20 ms tick and asks for
     * FinePartita(3).
     */
    public void Perso()
    {
        perso=true;
    }
    /**
     * Only sets the flag; the timer thread picks it up and asks for FinePartita(2).
     */
    public void Vinto()
    {
        vinto=true;
    }

    /**
     * Back always asks for confirmation and, on yes, abandons the whole match the same way as the
     * exit button during a match.
     */
    public void onBackPressed() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FullscreenActivity5.this);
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
                        Intent i=new Intent(FullscreenActivity5.this,NuovaPartitaActivity.class);
                        startActivity(i);

                    }
                })
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }
    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        handler.removeCallbacks(thr);
        // the timer thread only exists once a question has been loaded
        if (thr != null)
            thr.killRunnable();
        super.onDestroy();
    }
    protected void onPostResume() {
        super.onPostResume();
    }

    /**
     * Turns the timer thread's "fp" messages into FinePartita calls on the main thread; messages
     * without the key or with a value of 0 or less are ignored.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle.containsKey("fp")) {

                int value = bundle.getInt("fp");
                if(value>0)
                    FinePartita(value);
            }
        }
    }
    /**
     * Counts the shared clock down in 20 ms steps, updates the bar through the main handler, and
     * reports the end of the round with a message. After reporting, it stays alive in Looper.loop
     * until killRunnable quits its looper.
     */
    class MyThread extends Thread {

        private Handler handler;
        /**
         * Set from the main thread by killRunnable; it stops the loop and skips the end-of-round
         * messages.
         */
        private boolean killMe = false;
        private Looper looper;

        public MyThread(Handler handler) {
            this.handler = handler;
        }


        @Override
        public void run() {

            // Gives this thread its own looper so killRunnable has something to quit, and so the
            // thread can block in Looper.loop after the round.
            Looper.prepare();
            looper = Looper.myLooper();

            // Each pass checks the clock, the round status and both outcome flags, so a win, a
            // loss or FinePartita called from elsewhere ends the loop within one tick.
            while (time > 0 && status_partita && !check_vittoria() && !check_sconfitta() && !killMe)
            {


                // Integer division happens before the float conversion: time 60000 gives 50 and
                // time 1190 gives 0.
                progressStatus = time * 100 / 120000;
                try
                {
                    Thread.sleep(20);
                    // From 120000 the clock reaches exactly 0 after 6000 ticks, about two minutes
                    // plus the time spent on each pass.
                    time-=20;

                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }


                // The bar is a view, so the update is posted to the main thread instead of being
                // set here.
                handler.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        tempo.setProgress((int)progressStatus);

                    }
                });
            }


            // A killed thread sends nothing, because the activity is being destroyed.
            if (!killMe)
            {

                // The status_partita check keeps a round that was already ended, for example by
                // surrender, from also reporting a time out.
                if(time==0 && status_partita)
                {
                    finePartita(1);

                }
                if (check_vittoria()) {
                    finePartita(2);
                }
                if (check_sconfitta()) {
                    finePartita(3);
                }


                // Blocks with no handler attached until killRunnable calls quit, so the thread
                // ends only when the activity is destroyed.
                Looper.loop();
            }
        }
        /**
         * Wraps the result code in a Bundle under "fp", the key MyHandler looks for.
         */
        private void finePartita(int f)
        {
            Message msg = handler.obtainMessage();

            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);

            handler.sendMessage(msg);
        }

        /**
         * Called from onDestroy: it stops the countdown loop on its next check and releases the
         * thread if it is already parked in Looper.loop.
         */
        private void killRunnable() {
            killMe = true;
            if (looper != null) {
                looper.quit();
            }
        }
    }
}
