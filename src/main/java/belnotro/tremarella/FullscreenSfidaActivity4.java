/*
 * Runs one timed round of game 4 of a challenge, in which the player fills in the missing letters
 * of an answer. onCreate reads the intent extras and preferences, then CheckGioco decides whether
 * the round may be played, using the remaining seconds, a local flag and the server's check_gioco
 * call. NewPartita fetches the question, builds the answer grid and the letter-button grid, and
 * starts MyThread as a countdown. The worker posts progress to the UI through handler, and when
 * the round ends it sends a code that MyHandler turns into the FinePartita dialog. Closing that
 * dialog calls UpdateDati, which reports the score and, on success, marks the round as played. The
 * flags vinto, perso and status_partita and the field time are shared between the UI thread and
 * the worker.
 */
package belnotro.tremarella;

import android.annotation.SuppressLint;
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
import android.view.ViewGroup;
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

public class FullscreenSfidaActivity4 extends AppCompatActivity implements
  CambioRisposte {

 /**
  * Preferences file "account_data": holds the user id, the sound switches and the per-round played
  * flag keyed id_sfida + "_" + guid + "_4".
  */
 SharedPreferences settings;
 /**
  * Set to 0 by NewPartita, raised only by UpdateScore in steps of 50, and sent to the server by
  * UpdateDati.
  */
 public long scoreValue;
 TextView score;
 Button rinuncia;
 TextView domanda;
 TextView messaggio;
 String id_sfida;
 String guid;
 String gioco_guid;
 /**
  * Seconds granted for the round, kept as the raw intent string; it is parsed with Integer.valueOf
  * in CheckGioco, NewPartita and onBackPressed, so a missing or non-numeric extra throws there.
  */
 String secondi;

 private GridView risposta;
 private GridView bottoni;

 private Lettere adapter;
 private LettereBtn adapterBtn;

 /**
  * lettere and lettere_ori both start as identical copies of testo_visualizzare; lettere_reali is
  * filled position by position alongside them.
  */
 private String[] lettere;
 private String[] lettere_ori;
 private String[] lettere_reali;

 /**
  * Letters offered as buttons, taken from lettere_mancanti.
  */
 private String[] lettere_btn;

 /**
  * Floating label that briefly shows the points just gained.
  */
 TextView current;

 /**
  * Remaining milliseconds: secondi * 1000 at start, minus 20 on each worker tick, and sent as
  * whole seconds by UpdateDati.
  */
 public int time;
 /**
  * Created while the activity is constructed on the main thread, so runnables and messages from
  * MyThread run on the UI thread.
  */
 private Handler handler = new MyHandler();
 private MyThread thr;
 /**
  * Percent of a fixed 120-second scale; written by the worker and read by the runnables it posts.
  */
 private float progressStatus;
 ProgressBar tempo;
 public int xtouch;
 public int ytouch;

 /**
  * Cleared by FinePartita; while false the worker loop stops and UpdateScore adds nothing.
  */
 public boolean status_partita = true;
 /**
  * vinto and perso are set through Vinto and Perso and end the worker loop on its next check.
  */
 public boolean vinto = false;
 public boolean perso = false;
 public boolean continua_partita = false;
 /**
  * True once this user has finished this round on this device, read from the same key that
  * UpdateDati writes.
  */
 Boolean giocato = false;

 Boolean deactive_audio = false;
 Boolean deactive_effetti = false;


 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);
  setContentView(R.layout.activity_fullscreen_sfida4);
  getSupportActionBar().hide();

  Intent i = getIntent();
  id_sfida = i.getStringExtra("id_sfida");
  gioco_guid = i.getStringExtra("gioco_guid");
  secondi = i.getStringExtra("secondi");

  domanda = (TextView) findViewById(R.id.domanda);
  Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
  domanda.setTypeface(cronos);

  risposta = (GridView) findViewById(R.id.risposta);
  bottoni = (GridView) findViewById(R.id.bottoni);

  score = (TextView) findViewById(R.id.score);
  Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
  score.setTypeface(badaboom);

  rinuncia = (Button) findViewById(R.id.rinuncia);
  rinuncia.setTypeface(badaboom);

  current = (TextView) findViewById(R.id.cru);
  current.setTypeface(badaboom);

  tempo = (ProgressBar) findViewById(R.id.tempo);
  // Stretches the bar vertically to make it three times thicker.
  tempo.setScaleY(3f);

  // Give-up button: confirming ends the round with code 4, which FinePartita shows as "Hai
  // Rinunciato" with the score reached so far.
  rinuncia.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View arg0) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
      FullscreenSfidaActivity4.this);
    alertDialogBuilder.setTitle(R.string.app_name);
    alertDialogBuilder
      .setMessage(R.string.messaggio_rinuncia)
      .setCancelable(false)
      .setPositiveButton("Si",
        new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
          FullscreenSfidaActivity4.this.FinePartita(4);
         }
        })
      .setNegativeButton("No",
        new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int id) {
          dialog.cancel();
         }
        });

    // create alert dialog
    AlertDialog alertDialog = alertDialogBuilder.create();
    // show it
    alertDialog.show();
   }
  });

  // Loaded before CheckGioco because it needs guid and giocato for its decision and for its
  // request.
  settings = getSharedPreferences("account_data", MODE_PRIVATE);
  guid = settings.getString("user_id", "");
  giocato = settings.getBoolean(id_sfida + "_" + guid + "_4", false);
  deactive_audio = settings.getBoolean("deactive_audio", false);
  deactive_effetti = settings.getBoolean("deactive_effetti", false);

  CheckGioco();
 }

 /**
  * Shows either a blocking message panel (r3) or the two game panels (r1, r2), and only in the
  * second case loads a question.
  */
 public void CheckGioco() {

  RelativeLayout r1 = (RelativeLayout) findViewById(R.id.touchView);
  RelativeLayout r2 = (RelativeLayout) findViewById(R.id.touchView2);
  RelativeLayout r3 = (RelativeLayout) findViewById(R.id.touchView3);

  messaggio = (TextView) findViewById(R.id.messaggio);
  Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
  messaggio.setTypeface(badaboom);

  // Everything is hidden first so that exactly one outcome becomes visible.
  r1.setVisibility(View.GONE);
  r2.setVisibility(View.GONE);
  r3.setVisibility(View.GONE);

  // Checks run in order: time already used up, then the local played flag, then the server; the
  // server is contacted only if both local checks pass.
  if (Integer.valueOf(secondi) == 0) {
   messaggio.setText("Il tempo e' scaduto!!!");
   r3.setVisibility(View.VISIBLE);
  } else if (giocato) {
   messaggio.setText("Hai gia' fatto questo gioco!!!");
   r3.setVisibility(View.VISIBLE);
  } else {

   // Asks the server whether this user may still play game "4" of this challenge.
   AsyncHttpClient client = new AsyncHttpClient();
   RequestParams params = new RequestParams();
   params.put("guid", guid);
   params.put("id_sfida", id_sfida);
   params.put("gioco", "4");
   client.post(Params.SERVER_URL + "check_gioco", params,
     new AsyncHttpResponseHandler() {
      @Override
      public void onStart() {

      }

      // esito false means the round was already played; true reveals the game panels and loads the
      // question. A malformed reply closes the activity after a toast.
      @Override
      public void onSuccess(int statuscode, Header[] errors,
             byte[] response) {
       String decodedData = null;
       try {
        decodedData = new String(response, "UTF-8");
        try {
         JSONObject jsonReturn = new JSONObject(
           decodedData);
         Boolean esito = jsonReturn
           .getBoolean("esito");
         if (!esito) {
          messaggio
            .setText("Hai gia' fatto questo gioco!!!");
          r3.setVisibility(View.VISIBLE);
         } else {
          r1.setVisibility(View.VISIBLE);
          r2.setVisibility(View.VISIBLE);
          r3.setVisibility(View.GONE);

          FullscreenSfidaActivity4.this
            .NewPartita(false);
         }

        } catch (JSONException e) {
         Toast.makeText(
           FullscreenSfidaActivity4.this,
           "Errore di rete", Toast.LENGTH_SHORT)
           .show();
         FullscreenSfidaActivity4.this.finish();
         e.printStackTrace();
        }

       } catch (UnsupportedEncodingException e) {
        Toast.makeText(FullscreenSfidaActivity4.this,
          "Errore di rete", Toast.LENGTH_SHORT).show();
        FullscreenSfidaActivity4.this.finish();
        e.printStackTrace();
       }
      }

      @Override
      public void onRetry(int retryNo) {
      }

      // Any HTTP failure closes the activity, so no round starts without the server's approval.
      @Override
      public void onFailure(int statuscode, Header[] errors,
            byte[] response, Throwable error) {
       Toast.makeText(FullscreenSfidaActivity4.this,
         "Errore di rete", Toast.LENGTH_SHORT).show();
       FullscreenSfidaActivity4.this.finish();
      }
     });
  }
 }

 /**
  * Ends the round and shows the result dialog. Code 1 means time up, 2 a win, 3 a wrong answer,
  * and any other value (4 from the give-up button) a surrender. status_partita is cleared first so
  * the worker loop stops and later answers score nothing.
  */
 public void FinePartita(int v) {
  status_partita = false;
  AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
    R.style.myDialog);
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

  if (v == 1) {
   tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
   message.setText("Tempo Scaduto!!!");
   score.setText("SCORE " + String.valueOf(scoreValue));
   // Each sound plays only when effects are enabled, and each player is released by the shared
   // completion listener once it finishes.
   if (!deactive_effetti) {
    MediaPlayer mp = MediaPlayer.create(FullscreenSfidaActivity4.this,
      R.raw.clock_tick5);
    mp.setLooping(false);
    mp.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
    mp.start();
   }
  } else if (v == 2) {
   message.setText("Complimenti!!!");
   score.setText("SCORE " + String.valueOf(scoreValue));
   tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
   if (!deactive_effetti) {
    MediaPlayer mp2 = MediaPlayer.create(FullscreenSfidaActivity4.this,
      R.raw.applause10);
    mp2.setLooping(false);
    mp2.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
    mp2.start();
   }
  } else if (v == 3) {
   message.setText("Hai Sbagliato!!!");
   score.setText("SCORE " + String.valueOf(scoreValue));
   tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
   if (!deactive_effetti) {
    MediaPlayer mp3 = MediaPlayer.create(FullscreenSfidaActivity4.this,
      R.raw.boo3);
    mp3.setLooping(false);
    mp3.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
    mp3.start();
   }
  } else {
   message.setText("Hai Rinunciato!!!");
   score.setText("SCORE " + String.valueOf(scoreValue));
   tscore.setText("TOTAL SCORE " + String.valueOf(scoreValue));
   if (!deactive_effetti) {
    MediaPlayer mp4 = MediaPlayer.create(FullscreenSfidaActivity4.this,
      R.raw.boo3);
    mp4.setLooping(false);
    mp4.setOnCompletionListener(CommonUtilities.RELEASE_ON_COMPLETION);
    mp4.start();
   }
  }

  // Only the close button is offered, and the dialog cannot be cancelled, so leaving always goes
  // through the click handler below.
  ripeti.setVisibility(View.GONE);
  final AlertDialog alertDialog = dialogBuilder.create();
  alertDialog.setCancelable(false);
  alertDialog.getWindow().setBackgroundDrawableResource(
    android.R.color.transparent);
  alertDialog.show();

  esci.setText("Chiudi");
  // Dismisses the dialog, sends the result, then finishes; the reply to UpdateDati arrives after
  // finish has been requested.
  esci.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View arg0) {
    alertDialog.dismiss();
    FullscreenSfidaActivity4.this.UpdateDati();
    FullscreenSfidaActivity4.this.finish();
   }
  });

 }

 /**
  * Loads a question for gioco_guid from "domanda4", fills the grids and starts the countdown; any
  * error or failure dismisses the progress dialog and closes the activity.
  */
 public void NewPartita(boolean continua) {

  AsyncHttpClient client = new AsyncHttpClient();
  RequestParams params = new RequestParams();
  params.put("gioco_guid", gioco_guid);
  client.post(Params.SERVER_URL + "domanda4", params,
    new AsyncHttpResponseHandler() {
     // Kept in the handler so that onSuccess and onFailure can dismiss the dialog opened in
     // onStart.
     public ProgressDialog pdia;

     @Override
     public void onStart() {
      pdia = new ProgressDialog(FullscreenSfidaActivity4.this);
      pdia.setMessage("Avvio partita in corso");
      pdia.setCancelable(false);
      pdia.show();

     }

     @Override
     public void onSuccess(int statuscode, Header[] errors,
            byte[] response) {
      String decodedData = null;
      try {
       decodedData = new String(response, "UTF-8");
       try {
        JSONObject jsonReturn = new JSONObject(decodedData);
        Boolean esito = jsonReturn.getBoolean("esito");
        // No question available: the activity closes before any state is reset or any thread is
        // started.
        if (!esito) {
         pdia.dismiss();
         Toast.makeText(FullscreenSfidaActivity4.this,
           "Domande finite!!!", Toast.LENGTH_SHORT).show();
         FullscreenSfidaActivity4.this.finish();
         return;
        }
        // "domanda" and "risposta" arrive as JSON text inside the reply and are parsed a second
        // time.
        JSONObject jsonDomanda = new JSONObject(
          jsonReturn.getString("domanda"));
        JSONObject jsonRisposta = new JSONObject(
          jsonReturn.getString("risposta"));

        FullscreenSfidaActivity4.this.domanda
          .setText(jsonDomanda.getString("testo"));
        JSONArray jsonRispostaVisualizzare = new JSONArray(
          jsonRisposta.getString("testo_visualizzare"));
        JSONArray jsonLettereMancanti = new JSONArray(
          jsonRisposta.getString("lettere_mancanti"));
        JSONArray jsonLettereReali = new JSONArray(
          jsonRisposta.getString("lettere_reali"));

        // lettere_reali is sized from its own array but filled inside the loop bounded by
        // testo_visualizzare, so it must be at least that long; a shorter one makes getString(i)
        // throw JSONException and the activity closes.
        lettere = new String[jsonRispostaVisualizzare.length()];
        lettere_ori = new String[jsonRispostaVisualizzare.length()];
        lettere_reali = new String[jsonLettereReali.length()];
        lettere_btn = new String[jsonLettereMancanti.length()];

        for (int i = 0; i < jsonRispostaVisualizzare.length(); i++) {
         lettere[i] = jsonRispostaVisualizzare.getString(i);
         lettere_ori[i] = jsonRispostaVisualizzare.getString(i);
         lettere_reali[i] = jsonLettereReali.getString(i);
        }

        for (int i = 0; i < jsonLettereMancanti.length(); i++) {
         lettere_btn[i] = jsonLettereMancanti.getString(i);
        }

        // max_length sets both the grid's column count and the adapter's layout, so the answer is
        // laid out with max_length letters per row.
        FullscreenSfidaActivity4.this.risposta.setNumColumns(jsonRisposta
          .getInt("max_length"));
        FullscreenSfidaActivity4.this.adapter = new Lettere(
          FullscreenSfidaActivity4.this, lettere, lettere_ori,
          lettere_reali, jsonRisposta.getString("testo_reale"),
          FullscreenSfidaActivity4.this,
          jsonRisposta.getInt("max_length"));
        FullscreenSfidaActivity4.this.risposta
          .setAdapter(FullscreenSfidaActivity4.this.adapter);

        // The button adapter receives the answer adapter, so letters chosen there can be placed
        // into the answer grid.
        FullscreenSfidaActivity4.this.adapterBtn = new LettereBtn(
          FullscreenSfidaActivity4.this, lettere_btn,
          FullscreenSfidaActivity4.this,
          FullscreenSfidaActivity4.this.adapter);
        FullscreenSfidaActivity4.this.bottoni
          .setAdapter(FullscreenSfidaActivity4.this.adapterBtn);

        FullscreenSfidaActivity4.this.adapter.notifyDataSetChanged();
        FullscreenSfidaActivity4.this.adapterBtn
          .notifyDataSetChanged();

        scoreValue = 0;
        FullscreenSfidaActivity4.this.time = Integer.valueOf(
          secondi) * 1000;
        // Integer division giving a percent of 120 s, the same scale the worker uses: secondi "60"
        // gives time 60000 and progress 50.
        FullscreenSfidaActivity4.this.progressStatus = FullscreenSfidaActivity4.this.time / 1200;
        FullscreenSfidaActivity4.this.perso = false;
        FullscreenSfidaActivity4.this.vinto = false;
        FullscreenSfidaActivity4.this.score.setText("SCORE "
          + String
          .valueOf(FullscreenSfidaActivity4.this.scoreValue));
        FullscreenSfidaActivity4.this.tempo
          .setProgress((int) FullscreenSfidaActivity4.this.progressStatus);
        // Set just before the thread starts; a false value here would make its loop exit at once.
        FullscreenSfidaActivity4.this.status_partita = true;

        FullscreenSfidaActivity4.this.thr = new MyThread(
          handler);
        FullscreenSfidaActivity4.this.thr.start();

        pdia.dismiss();

       } catch (JSONException e) {
        e.printStackTrace();
        pdia.dismiss();
        FullscreenSfidaActivity4.this.finish();
       }

      } catch (UnsupportedEncodingException e) {
       e.printStackTrace();
       pdia.dismiss();
       FullscreenSfidaActivity4.this.finish();
      }
     }

     @Override
     public void onRetry(int retryNo) {
     }

     @Override
     public void onFailure(int statuscode, Header[] errors,
            byte[] response, Throwable error) {
      pdia.dismiss();
      FullscreenSfidaActivity4.this.finish();
     }
    });
 }

 /**
  * Polled by the worker loop on every tick.
  */
 public boolean check_vittoria() {
  return vinto;
 }

 public boolean check_sconfitta() {
  return perso;
 }

 public void SetRisposaData(int position, Risposta r) {
 }

 /**
  * Keeps the touch point at least 300 px from the right edge and moves it 100 px up: on a 1080 px
  * wide screen, x 900 becomes 780 and y 400 becomes 300.
  */
 public void UpdateXY(int x, int y) {
  Display display = getWindowManager().getDefaultDisplay();
  DisplayMetrics outMetrics = new DisplayMetrics();
  display.getMetrics(outMetrics);
  if (x > outMetrics.widthPixels - 300) {
   this.xtouch = (outMetrics.widthPixels - 300);
  } else {
   this.xtouch = x;
  }
  this.ytouch = (y - 100);
 }

 /**
  * Only a correct answer while the round is running adds 50 points and shows the floating label;
  * the text is refreshed in every case. Three correct answers give 150.
  */
 public void UpdateScore(boolean ok, boolean first, int add) {
  long ptemp = 0;
  if (this.status_partita) {
   if (ok) {
    ptemp = 50;
    PunteggioCorrente(ptemp);
   }
   scoreValue += ptemp;
  }
  this.score.setText("SCORE " + String.valueOf(scoreValue));
 }

 /**
  * Shows p in the middle of the screen and fades it out. The margins are (size - 64) / 2, so a
  * 1080x1920 screen gives 508 and 928. Positive values get a "+" and the corretta colour; zero and
  * negatives use the errata colour.
  */
 public void PunteggioCorrente(long p) {

  RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
    ViewGroup.LayoutParams.WRAP_CONTENT,
    ViewGroup.LayoutParams.WRAP_CONTENT);

  int mWidth = getResources().getDisplayMetrics().widthPixels;
  int mHeight = getResources().getDisplayMetrics().heightPixels;
  mWidth = (mWidth - 64) / 2;
  mHeight = (mHeight - 64) / 2;

  lp.setMargins(mWidth, mHeight, 0, 0);
  this.current.setLayoutParams(lp);

  String v;
  if (p > 0) {
   v = "+ " + String.valueOf(p);
   this.current.setTextColor(getResources().getColorStateList(
     R.color.corretta));
  } else {
   v = String.valueOf(p);
   this.current
     .setTextColor(getResources().getColorStateList(R.color.errata));
  }
  this.current
    .setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f);
  this.current.setText(v);
  this.current.setVisibility(View.VISIBLE);
  Animation animCorretta = AnimationUtils.loadAnimation(this,
    R.anim.fade_scale_anim_long);
  // Transient state is held while the animation runs and released at its end, when the label is
  // hidden again.
  animCorretta.setAnimationListener(new Animation.AnimationListener() {
   public void onAnimationStart(Animation animation) {
    FullscreenSfidaActivity4.this.current.setHasTransientState(true);
   }

   public void onAnimationRepeat(Animation animation) {
   }

   public void onAnimationEnd(Animation animation) {
    FullscreenSfidaActivity4.this.current.setHasTransientState(false);
    FullscreenSfidaActivity4.this.current.setVisibility(View.GONE);
   }
  });
  this.current.startAnimation(animCorretta);
 }

 public void Perso() {
  perso = true;
 }

 public void Vinto() {
  vinto = true;
 }

 public void AggiungiRisposta() {
 }

 /**
  * Countdown worker that ticks every 20 ms until the time runs out, the round is stopped, won or
  * lost, or killRunnable is called.
  */
 class MyThread extends Thread {
  private Handler handler;
  private boolean killMe = false;
  private Looper looper;

  public MyThread(Handler handler) {
   this.handler = handler;
  }

  public void run() {
   // The worker thread gets its own looper, and after the end checks it blocks in Looper.loop
   // until killRunnable quits it.
   Looper.prepare();
   looper = Looper.myLooper();
   while ((FullscreenSfidaActivity4.this.time > 0)
     && (FullscreenSfidaActivity4.this.status_partita)
     && (!FullscreenSfidaActivity4.this.check_vittoria())
     && (!FullscreenSfidaActivity4.this.check_sconfitta())
     && (!this.killMe)) {
    // Example: 90000 ms left gives 90000 * 100 / 120000 = 75.
    FullscreenSfidaActivity4.this.progressStatus = (FullscreenSfidaActivity4.this.time * 100 / 120000);
    try {
     // If the sleep is interrupted, time is not reduced on that tick, so the countdown runs
     // slightly longer.
     Thread.sleep(20L);
     FullscreenSfidaActivity4.this.time -= 20;
    } catch (InterruptedException interruptedException) {
     interruptedException.printStackTrace();
    }
    // Views may be touched only on the UI thread, so the bar update is posted through the handler.
    this.handler.post(new Runnable() {
     public void run() {
      FullscreenSfidaActivity4.this.tempo
        .setProgress((int) FullscreenSfidaActivity4.this.progressStatus);
     }
    });
   }
   if (!this.killMe) {
    // time starts at a multiple of 1000 and drops by 20, so it reaches exactly 0. The
    // status_partita check stops a second dialog after a surrender that already ended the round.
    if ((FullscreenSfidaActivity4.this.time == 0)
      && (FullscreenSfidaActivity4.this.status_partita)) {
     finePartita(1);
    }
    // Each outcome is checked on its own, so more than one end code can be sent if several
    // conditions hold together.
    if (FullscreenSfidaActivity4.this.check_vittoria()) {
     finePartita(2);
    }
    if (FullscreenSfidaActivity4.this.check_sconfitta()) {
     finePartita(3);
    }
    Looper.loop();
   }
  }

  /**
   * killMe stops the loop and skips the end messages, and quitting the looper releases a thread
   * blocked in Looper.loop.
   */
  private void killRunnable() {
   this.killMe = true;
   if (looper != null) {
    looper.quit();
   }
  }

  /**
   * Wraps the end code under "fp" and sends it to the UI thread, where MyHandler reads it.
   */
  private void finePartita(int f) {
   Message msg = this.handler.obtainMessage();
   Bundle b = new Bundle();
   b.putInt("fp", f);
   msg.setData(b);
   this.handler.sendMessage(msg);
  }
 }

 /**
  * Reacts only to messages that carry "fp" with a positive value, passing that value to
  * FinePartita.
  */
 @SuppressLint({"HandlerLeak"})
 private class MyHandler extends Handler {
  private MyHandler() {
  }

  public void handleMessage(Message msg) {
   Bundle bundle = msg.getData();
   if (bundle.containsKey("fp")) {
    int value = bundle.getInt("fp");
    if (value > 0) {
     FullscreenSfidaActivity4.this.FinePartita(value);
    }
   }
  }
 }

 /**
  * Reports the score and the remaining whole seconds (12340 ms becomes 12) for game "4". Only a
  * reply with esito true writes the played flag that CheckGioco and onBackPressed read. A
  * malformed reply or an HTTP failure shows a toast and calls finish.
  */
 public void UpdateDati() {
  AsyncHttpClient client = new AsyncHttpClient();
  RequestParams params = new RequestParams();
  params.put("id_sfida", id_sfida);
  params.put("user_id", guid);
  params.put("gioco", "4");
  params.put("score", scoreValue);
  params.put("secondi", time / 1000);
  client.post(Params.SERVER_URL + "update_sfida", params,
    new AsyncHttpResponseHandler() {
     @Override
     public void onStart() {
     }

     @Override
     public void onSuccess(int statuscode, Header[] errors,
            byte[] response) {
      String decodedData = null;
      try {
       decodedData = new String(response, "UTF-8");
       try {
        JSONObject jsonReturn = new JSONObject(decodedData);
        Boolean esito = jsonReturn.getBoolean("esito");
        if (!esito) {
         Toast.makeText(FullscreenSfidaActivity4.this,
           "Errore di rete", Toast.LENGTH_SHORT).show();
        } else {
         SharedPreferences.Editor editor = settings.edit();
         editor.putBoolean(
           id_sfida + "_" + guid + "_4", true);
         // commit writes synchronously, so the flag is stored before this callback returns.
         editor.commit();
        }
       } catch (JSONException e) {
        Toast.makeText(FullscreenSfidaActivity4.this,
          "Errore di rete", Toast.LENGTH_SHORT).show();
        FullscreenSfidaActivity4.this.finish();
        e.printStackTrace();
       }
      } catch (UnsupportedEncodingException e) {
       Toast.makeText(FullscreenSfidaActivity4.this,
         "Errore di rete", Toast.LENGTH_SHORT).show();
       FullscreenSfidaActivity4.this.finish();
       e.printStackTrace();
      }
     }

     @Override
     public void onRetry(int retryNo) {
     }

     @Override
     public void onFailure(int statuscode, Header[] errors,
            byte[] response, Throwable error) {
      Toast.makeText(FullscreenSfidaActivity4.this,
        "Errore di rete", Toast.LENGTH_SHORT).show();
      FullscreenSfidaActivity4.this.finish();

     }
    });
 }

 /**
  * A confirmation is asked only while time remains and the round has not been played. Confirming
  * closes every activity of the task, sends the result and opens SfidaActionActivity for the same
  * challenge. In all other cases Back behaves normally.
  */
 public void onBackPressed() {

  if (Integer.valueOf(this.secondi) > 0 && !giocato) {
   AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
   alertDialogBuilder.setTitle(R.string.app_name);
   alertDialogBuilder
     .setMessage("Vuoi abbandonare il gioco 4?")
     .setCancelable(false)
     .setPositiveButton("Si",
       new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
               int id) {
         FullscreenSfidaActivity4.this.finishAffinity();
         Intent i = new Intent(
           FullscreenSfidaActivity4.this,
           SfidaActionActivity.class);
         i.putExtra("id_sfida",
           FullscreenSfidaActivity4.this.id_sfida);
         FullscreenSfidaActivity4.this.UpdateDati();
         FullscreenSfidaActivity4.this.startActivity(i);
        }
       })
     .setNegativeButton("No",
       new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
               int id) {
         dialog.cancel();
        }
       });

   // create alert dialog
   AlertDialog alertDialog = alertDialogBuilder.create();
   // show it
   alertDialog.show();

  } else {
   super.onBackPressed();
  }
 }

 protected void onStop() {
  super.onStop();
 }

 /**
  * Stops the worker so it neither keeps ticking nor sends end messages after the activity is
  * destroyed.
  */
 protected void onDestroy() {
  if (thr != null) {
   this.handler.removeCallbacks(this.thr);
   this.thr.killRunnable();
  }
  super.onDestroy();
 }

 protected void onPostResume() {
  super.onPostResume();
 }
}
