/*
 * Shows one two-player match, named by the id_sfida intent extra, and drives it through a set of
 * server POSTs: loading its state, accepting it, giving up, closing it, and the prize checks that
 * follow. CaricaSfida is the hub: onPostResume, a successful accept and a matching broadcast all
 * call it, and each successful load redraws six per-game bars, wires or clears the game-screen
 * listeners, calls CheckFine and restarts a background poller. The poller thread and the UI share
 * the activity's single Handler: the thread posts a chat check every 3 seconds, and the unread
 * count comes back as a Message that shows a counter. Failures of the load, accept and give-up
 * requests show a toast and close the screen; the other requests leave it open.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.lib.Params;

/**
 * The fields hold the views found in onCreate and the match state copied from the last successful
 * load. The async client's callbacks, the poller's posted work and MyHandler all run on the main
 * thread, so the fields are read and written there.
 */
public class SfidaActionActivity extends AppCompatActivity {
    Button accetta, rinuncia;
    CircularNetworkImageView sfidante_img,sfidato_img;
    /**
     * p1 to p6 show the first score value of each game and p1_2 to p6_2 the second; counter1 and
     * counter2 show the unread chat count beside the sfidante and sfidato sides; p_sfidante and
     * p_sfidato show the totals from the server.
     */
    TextView versus, sfidante_txt, sfidato_txt,stato_txt, gioco1_txt, gioco2_txt, gioco3_txt, gioco4_txt, gioco5_txt, gioco6_txt, counter1, counter2, p_sfidante, p_sfidato, p1, p1_2, p2, p2_2, p3, p3_2, p4, p4_2, p5, p5_2, p6, p6_2;
    /**
     * tempo shows the current user's remaining seconds as a percentage of 120; the six gioco bars
     * show the share of points or the finished state of each game.
     */
    ProgressBar gioco1_prg,gioco2_prg,gioco3_prg,gioco4_prg,gioco5_prg,gioco6_prg, tempo;
    RelativeLayout main_layout;
    /**
     * True when the current user is guid_sfidante; it is reset on every successful load and read
     * by MyHandler to pick which counter to fill. Before the first load it stays true.
     */
    Boolean sfidante= true;
    /**
     * Last status string from carica_sfida; the load handler has branches for "0" to "5" and
     * unlocks the game screens only for "1".
     */
    String stato = "0";
    String guid_sfidante="";
    String guid_sfidato="";
    /**
     * Current user's id from account_data, or empty when no user_id is stored; sent with most
     * requests and compared with both player ids to pick this user's side.
     */
    String guid = "";
    /**
     * Match id taken from the starting intent; it is sent with every match request and compared
     * with the id carried by incoming broadcasts.
     */
    String id_sfida = "";
    /**
     * Guid of each of the six games, copied from the last load. The click listeners read these
     * fields when clicked, not when created, so a later load updates the target without the
     * listeners being rebuilt.
     */
    String gioco1_guid,gioco2_guid,gioco3_guid,gioco4_guid,gioco5_guid,gioco6_guid;
    /**
     * Remaining seconds for the current user, kept as the string the server sent. It is passed to
     * the game screens and parsed by CheckFine, and stays null until the first successful load.
     */
    String secondi;

    /**
     * Image loader shared through AppController; both avatars load their URLs with it.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    /**
     * The running poller, if any; each successful load replaces it with a new thread.
     */
    private MyThread thr;
    /** Set in onDestroy, so a load that returns later starts no poller. */
    private boolean distrutta = false;
    /**
     * Built while the activity is constructed on the main thread, so the default Handler binds to
     * the main looper: work the poller posts and the count messages it sends both run on the UI
     * thread.
     */
    private Handler handler = new MyHandler();

    SharedPreferences settings;

    /**
     * Reloads the match when a DISPLAY_MESSAGE broadcast names this screen's match.
     */
    private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The match id arrives as the id_sfida extra of the broadcast.
            String id = intent.getExtras().getString("id_sfida");

            WakeLocker.acquire(getApplicationContext());

            // Releasing wake lock
            WakeLocker.release();
            // Broadcasts for any other match are ignored; a matching one runs a full reload, which
            // also restarts the poller.
            if(id.equals(id_sfida)) {
                CaricaSfida(id_sfida);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sfida_action);

        // The action bar is hidden, so the screen shows only its own layout.
        getSupportActionBar().hide();

        // account_data holds user_id and the per-game played flags read by CheckFine.
        settings = getSharedPreferences("account_data", MODE_PRIVATE);



        // Read once here; the load and chat requests use this cached value, while the prize
        // requests read user_id from settings again.
        guid = settings.getString("user_id", "");

        // Register custom Broadcast receiver to show messages on activity
        registerReceiver(mHandleMessageReceiver, new IntentFilter(
                "belnotro.tremarella.DISPLAY_MESSAGE"));

        // The whole match layout stays hidden until a load succeeds and makes it visible, so a
        // failed first load closes the screen without showing empty views.
        main_layout = (RelativeLayout)findViewById(R.id.main_layout);
        main_layout.setVisibility(View.GONE);


        // The font is loaded from assets once and applied to the labels and buttons below; the
        // dialogs built later load it again for their own views.
        Typeface badaboom = Typeface.createFromAsset(getAssets(),"badaboom.ttf");

        versus = (TextView)findViewById(R.id.versus);
        sfidante_txt = (TextView)findViewById(R.id.sfidante_txt);
        sfidato_txt = (TextView)findViewById(R.id.sfidato_txt);
        stato_txt = (TextView)findViewById(R.id.stato_txt);
        gioco1_txt = (TextView)findViewById(R.id.gioco1_txt);
        gioco2_txt = (TextView)findViewById(R.id.gioco2_txt);
        gioco3_txt = (TextView)findViewById(R.id.gioco3_txt);
        gioco4_txt = (TextView)findViewById(R.id.gioco4_txt);
        gioco5_txt = (TextView)findViewById(R.id.gioco5_txt);
        gioco6_txt = (TextView)findViewById(R.id.gioco6_txt);
        counter1 = (TextView)findViewById(R.id.counter1);
        counter2 = (TextView)findViewById(R.id.counter2);
        p_sfidante = (TextView)findViewById(R.id.p_sfidante);
        p_sfidato = (TextView)findViewById(R.id.p_sfidato);

        p1 = (TextView)findViewById(R.id.p1);
        p2 = (TextView)findViewById(R.id.p2);
        p3 = (TextView)findViewById(R.id.p3);
        p4 = (TextView)findViewById(R.id.p4);
        p5 = (TextView)findViewById(R.id.p5);
        p6 = (TextView)findViewById(R.id.p6);

        p1_2 = (TextView)findViewById(R.id.p1_2);
        p2_2 = (TextView)findViewById(R.id.p2_2);
        p3_2 = (TextView)findViewById(R.id.p3_2);
        p4_2 = (TextView)findViewById(R.id.p4_2);
        p5_2 = (TextView)findViewById(R.id.p5_2);
        p6_2 = (TextView)findViewById(R.id.p6_2);


        sfidante_img = (CircularNetworkImageView)findViewById(R.id.sfidante_img);
        sfidato_img = (CircularNetworkImageView)findViewById(R.id.sfidato_img);

        accetta = (Button)findViewById(R.id.accetta);
        rinuncia = (Button)findViewById(R.id.rinuncia);

        gioco1_prg = (ProgressBar)findViewById(R.id.gioco1_prg);
        gioco2_prg = (ProgressBar)findViewById(R.id.gioco2_prg);
        gioco3_prg = (ProgressBar)findViewById(R.id.gioco3_prg);
        gioco4_prg = (ProgressBar)findViewById(R.id.gioco4_prg);
        gioco5_prg = (ProgressBar)findViewById(R.id.gioco5_prg);
        gioco6_prg = (ProgressBar)findViewById(R.id.gioco6_prg);
        tempo = (ProgressBar)findViewById(R.id.tempo);

        versus.setTypeface(badaboom);
        sfidante_txt.setTypeface(badaboom);
        sfidato_txt.setTypeface(badaboom);
        stato_txt.setTypeface(badaboom);
        gioco1_txt.setTypeface(badaboom);
        gioco2_txt.setTypeface(badaboom);
        gioco3_txt.setTypeface(badaboom);
        gioco4_txt.setTypeface(badaboom);
        gioco5_txt.setTypeface(badaboom);
        gioco6_txt.setTypeface(badaboom);
        p_sfidante.setTypeface(badaboom);
        p_sfidato.setTypeface(badaboom);
        accetta.setTypeface(badaboom);
        rinuncia.setTypeface(badaboom);

        p1.setTypeface(badaboom);
        p2.setTypeface(badaboom);
        p3.setTypeface(badaboom);
        p4.setTypeface(badaboom);
        p5.setTypeface(badaboom);
        p6.setTypeface(badaboom);

        p1_2.setTypeface(badaboom);
        p2_2.setTypeface(badaboom);
        p3_2.setTypeface(badaboom);
        p4_2.setTypeface(badaboom);
        p5_2.setTypeface(badaboom);
        p6_2.setTypeface(badaboom);


        // onCreate sends no request itself; the first load comes from onPostResume, which runs
        // after onCreate on the way to the foreground.
        id_sfida = getIntent().getStringExtra("id_sfida");

        // Accepting sends this user's id with the match id; a successful answer reloads the match
        // so buttons and game listeners follow the new status.
        accetta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Accetta(id_sfida,guid);

            }
        });


        // Giving up asks for confirmation first: the dialog cannot be dismissed with back, only
        // the positive button sends the request, and the negative one just cancels the dialog.
        rinuncia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SfidaActionActivity.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder.setMessage("Sei sicuro di voler rinunciare?").setCancelable(false).setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Rinuncia(id_sfida, guid);
                    }

                });
                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });






    }


    /**
     * Tells the server this user gives up the match. Every outcome closes the screen: a true esito
     * closes it quietly, while a false esito, a parse error or a failed request shows the network
     * toast first.
     */
    public void Rinuncia(String id_sfida,String user_id){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("guid", user_id);
        params.put("id_sfida", id_sfida);
        client.post(Params.SERVER_URL + "rinuncia_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {


            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
//Ricevo la risposta
                try {
                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        // On success the screen closes with no message; the list or screen below
                        // shows the result.
                        if (esito){

                            finish();


                        }else{
                            // A false esito is handled like a network failure: toast, then close.
                            Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();

            }

            @Override
            public void onRetry(int retryNo) {


            }
        });


    }

    /**
     * Accepts the match for user_id. Only a true esito keeps the screen open, by reloading through
     * CaricaSfida; any other outcome toasts and closes it.
     */
    public void Accetta(final String id_sfida,String user_id){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("guid", user_id);
        params.put("id_sfida", id_sfida);
        client.post(Params.SERVER_URL + "accetta_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {


            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
//Ricevo la risposta
                try {
                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito){

                            // The reload repaints the status and wires the game listeners, so the
                            // accept button goes away only after the new state arrives.
                            CaricaSfida(id_sfida);


                        }else{
                            Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();

            }

            @Override
            public void onRetry(int retryNo) {


            }
        });


    }


    /**
     * Loads the whole match from carica_sfida and repaints the screen from the reply. It stops the
     * current poller first, shows a blocking progress dialog, and on success sets the roles,
     * status controls, timer, names, avatars, six game bars, score labels and game listeners, then
     * calls CheckFine and starts a new poller.
     */
    public void CaricaSfida(final String id_sfida){

        if(thr!=null) {

            handler.removeCallbacks(thr);
            // This only raises the stop flag. The thread ends after its current 3 second sleep; a
            // VerificoMessaggi it still posts is skipped.
            thr.killRunnable();

        }

        // Totals and unread counters are hidden at the start of every load; the totals come back
        // only in stati "2" to "5", and a counter only when the next poll reports messages.
        p_sfidante.setVisibility(View.GONE);
        p_sfidato.setVisibility(View.GONE);
        counter1.setVisibility(View.GONE);
        counter2.setVisibility(View.GONE);


        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("id_sfida", id_sfida);
        params.put("guid", guid);
        client.post(Params.SERVER_URL + "carica_sfida", params, new AsyncHttpResponseHandler() {

            // One dialog per request: created in onStart and dismissed on every success, error and
            // failure path below before the screen may close.
            ProgressDialog pdia;

            @Override
            public void onStart() {
                // The dialog cannot be cancelled, so the screen takes no input until the reply is
                // handled.
                pdia = new ProgressDialog(SfidaActionActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();

            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
//Ricevo la risposta
                try {
                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito){

                            // Stored in the field because the listener wiring further down and the
                            // next load's branches both read it.
                            stato = jsonReturn.getString("stato");
                            String message = jsonReturn.getString("message");

                            guid_sfidante = jsonReturn.getString("guid_sfidante");
                            guid_sfidato = jsonReturn.getString("guid_sfidato");

                            String to_guid;

                            // The user's side decides the chat partner, the timer field, the
                            // counter used by MyHandler, and which finish flags colour the game
                            // labels.
                            if(guid.equals(guid_sfidante)){

                                to_guid=guid_sfidato;
                                sfidante=true;
                            }else{

                                to_guid=guid_sfidante;
                                sfidante=false;

                            }

                            // Copied into a final local so both avatar listeners can capture the
                            // opponent's id.
                            final String s = to_guid;

                            // Both avatars open the same chat, with this match and the opponent as
                            // recipient, whichever avatar is tapped.
                            sfidante_img.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Intent sf = new Intent(SfidaActionActivity.this, ChatActivity.class);
                                    sf.putExtra("id_sfida", id_sfida);
                                    sf.putExtra("to_guid", s);
                                    startActivity(sf);

                                }
                            });

                            sfidato_img.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    Intent sf = new Intent(SfidaActionActivity.this, ChatActivity.class);
                                    sf.putExtra("id_sfida", id_sfida);
                                    sf.putExtra("to_guid", s);
                                    startActivity(sf);

                                }
                            });


                            // Each status branch sets only the views it names; a status outside
                            // "0" to "5" matches no branch, and the views keep what the previous
                            // load set.
                            if(stato.equals("0")){

                                // In status "0" the sfidante only sees the status text, while the
                                // other player gets the accept button.
                                if (guid.equals(guid_sfidante)) {
                                    stato_txt.setText("In attesa dell'avversario");
                                    stato_txt.setVisibility(View.VISIBLE);
                                }else{
                                    accetta.setVisibility(View.VISIBLE);
                                }

                            }else if(stato.equals("1")){

                                // Status "1" hides accept but keeps the give-up button; the game
                                // screens are unlocked further down only in this status.
                                stato_txt.setText("Partita in corso!");
                                stato_txt.setVisibility(View.VISIBLE);
                                accetta.setVisibility(View.GONE);


                            }else if(stato.equals("2")){

                                // Status "2" shows the server's own message and both totals, hides
                                // both buttons, and is the only branch that starts the
                                // CheckSfideVinte, CheckNumeriSfide prize chain.
                                stato_txt.setText(message);
                                stato_txt.setVisibility(View.VISIBLE);
                                rinuncia.setVisibility(View.GONE);
                                accetta.setVisibility(View.GONE);
                                p_sfidante.setVisibility(View.VISIBLE);
                                p_sfidato.setVisibility(View.VISIBLE);
                                p_sfidante.setText(jsonReturn.getString("p_sfidante"));
                                p_sfidato.setText(jsonReturn.getString("p_sfidato"));
                                CheckSfideVinte();

                            }else if(stato.equals("3")){

                                // Status "3" picks the first-person text when the user is
                                // guid_sfidante; status "4" below makes the same choice for
                                // guid_sfidato.
                                if (guid.equals(guid_sfidante)) {
                                    stato_txt.setText("Hai rinunciato!");
                                } else {
                                    stato_txt.setText("Il tuo avversario ha rinunciato!");
                                }
                                stato_txt.setVisibility(View.VISIBLE);
                                rinuncia.setVisibility(View.GONE);
                                accetta.setVisibility(View.GONE);
                                p_sfidante.setVisibility(View.VISIBLE);
                                p_sfidato.setVisibility(View.VISIBLE);
                                p_sfidante.setText(jsonReturn.getString("p_sfidante"));
                                p_sfidato.setText(jsonReturn.getString("p_sfidato"));


                            }else if(stato.equals("4")){

                                if (guid.equals(guid_sfidato)) {
                                    stato_txt.setText("Hai rinunciato!");
                                } else {
                                    stato_txt.setText("Il tuo avversario ha rinunciato!");
                                }
                                stato_txt.setVisibility(View.VISIBLE);
                                rinuncia.setVisibility(View.GONE);
                                accetta.setVisibility(View.GONE);
                                p_sfidante.setVisibility(View.VISIBLE);
                                p_sfidato.setVisibility(View.VISIBLE);
                                p_sfidante.setText(jsonReturn.getString("p_sfidante"));
                                p_sfidato.setText(jsonReturn.getString("p_sfidato"));


                            }else if(stato.equals("5")){

                                    // Status "5" shows the same layout as "3" and "4" with a fixed
                                    // text instead of the give-up text.
                                    stato_txt.setText("Partita scaduta!");
                                stato_txt.setVisibility(View.VISIBLE);
                                rinuncia.setVisibility(View.GONE);
                                accetta.setVisibility(View.GONE);
                                p_sfidante.setVisibility(View.VISIBLE);
                                p_sfidato.setVisibility(View.VISIBLE);
                                p_sfidante.setText(jsonReturn.getString("p_sfidante"));
                                p_sfidato.setText(jsonReturn.getString("p_sfidato"));


                            }

                            // t is the user's remaining seconds as a percentage of 120, with
                            // integer division: 60 seconds gives 60 * 100 / 120 = 50, and 1 second
                            // gives 0.
                            int t;

                            if(guid.equals(guid_sfidante)){

                                t = Integer.valueOf(jsonReturn.getString("secondi_sfidante")) * 100 / 120;
                                tempo.setProgress(t);
                                // The raw string is kept for the game screens and CheckFine; a
                                // value that is not an integer has already thrown at the parse
                                // just above.
                                secondi = jsonReturn.getString("secondi_sfidante");
                            }else{

                                t = Integer.valueOf(jsonReturn.getString("secondi_sfidato")) * 100 / 120;
                                tempo.setProgress(t);
                                secondi = jsonReturn.getString("secondi_sfidato");
                            }

                            // Names and avatar URLs are refreshed on every load.
                            sfidante_txt.setText(jsonReturn.getString("sfidante"));
                            sfidato_txt.setText(jsonReturn.getString("sfidato"));

                            sfidante_img.setImageUrl(jsonReturn.getString("img_sfidante"), imageLoader);
                            sfidato_img.setImageUrl(jsonReturn.getString("img_sfidato"), imageLoader);

                            // Per game, gioco<N>_1 and gioco<N>_2 are the two score values shown
                            // in p<N> and p<N>_2; they are compared as strings against "0" and
                            // parsed as integers only in the last branch.
                            String   gioco1_1 = jsonReturn.getString("gioco1_1");
                            String   gioco1_2 = jsonReturn.getString("gioco1_2");
                            String   gioco2_1 = jsonReturn.getString("gioco2_1");
                            String   gioco2_2 = jsonReturn.getString("gioco2_2");
                            String   gioco3_1 = jsonReturn.getString("gioco3_1");
                            String   gioco3_2 = jsonReturn.getString("gioco3_2");
                            String   gioco4_1 = jsonReturn.getString("gioco4_1");
                            String   gioco4_2 = jsonReturn.getString("gioco4_2");
                            String   gioco5_1 = jsonReturn.getString("gioco5_1");
                            String   gioco5_2 = jsonReturn.getString("gioco5_2");
                            String   gioco6_1 = jsonReturn.getString("gioco6_1");
                            String   gioco6_2 = jsonReturn.getString("gioco6_2");

                            // fine1_<N> and fine2_<N> are finish flags for game N; fine1 belongs
                            // to the sfidante side and fine2 to the sfidato side, as the label
                            // colouring below shows. The bar rules test them against "0", the
                            // colouring against "1".
                            String   fine1_1 = jsonReturn.getString("fine1_1");
                            String   fine1_2 = jsonReturn.getString("fine1_2");
                            String   fine1_3 = jsonReturn.getString("fine1_3");
                            String   fine1_4 = jsonReturn.getString("fine1_4");
                            String   fine1_5 = jsonReturn.getString("fine1_5");
                            String   fine1_6 = jsonReturn.getString("fine1_6");

                            String   fine2_1 = jsonReturn.getString("fine2_1");
                            String   fine2_2 = jsonReturn.getString("fine2_2");
                            String   fine2_3 = jsonReturn.getString("fine2_3");
                            String   fine2_4 = jsonReturn.getString("fine2_4");
                            String   fine2_5 = jsonReturn.getString("fine2_5");
                            String   fine2_6 = jsonReturn.getString("fine2_6");

                            // Each of the six games uses the same four-way choice. All four values
                            // "0" gives the null drawable. Only the first side scoring or finished
                            // gives red, and only the second side gives green; in those branches
                            // the progress is set to 100 only when that side's finish flag is set,
                            // otherwise it keeps its earlier value. Anything else reaches the
                            // split bar.
                            if(gioco1_1.equals("0") && gioco1_2.equals("0") && fine1_1.equals("0") && fine2_1.equals("0")){

                                gioco1_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_null));

                            }else if((!gioco1_1.equals("0") && gioco1_2.equals("0")) || (!fine1_1.equals("0") && fine2_1.equals("0"))){

                                gioco1_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_red));

                                // Red with a full bar when the first side has finished this game;
                                // red from scores alone leaves the progress untouched.
                                if(!fine1_1.equals("0")){

                                    gioco1_prg.setProgress(100);

                                }


                            }else if((gioco1_1.equals("0") && !gioco1_2.equals("0")) || (fine1_1.equals("0") && !fine2_1.equals("0"))){

                                gioco1_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_green));

                                // Green with a full bar when the second side has finished; green
                                // from scores alone leaves the progress as it was.
                                if(!fine2_1.equals("0")){

                                    gioco1_prg.setProgress(100);

                                }

                            }else{

                                // Reached when both sides scored, or both finished, or one scored
                                // while the other finished. The bar shows the first side's share
                                // of the total.
                                gioco1_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco));

                                int v1 = Integer.valueOf(gioco1_1);
                                int v2 = Integer.valueOf(gioco1_2);

                                // Both scores can be 0 here only when both finish flags are set;
                                // 50 and 50 then give a half bar instead of dividing by zero.
                                if(v1==0 && v2==0){
                                    v1=50;
                                    v2=50;

                                }

                                // Integer share of the first side: scores 3 and 1 give 3 * 100 / 4
                                // = 75, scores 1 and 2 give 33, and the 50/50 fallback gives 50.
                                int p = v1 * 100 / (v1+v2);

                                gioco1_prg.setProgress(p);

                            }

                            // The labels show the raw strings, whichever branch drew the bar.
                            p1.setText(gioco1_1);
                            p1_2.setText(gioco1_2);

                            // Same four-way choice as game 1, using gioco2 scores and the fine1_2
                            // and fine2_2 flags.
                            if(gioco2_1.equals("0") && gioco2_2.equals("0") && fine1_2.equals("0") && fine2_2.equals("0")){

                                gioco2_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_null));

                            }else if((!gioco2_1.equals("0") && gioco2_2.equals("0")) || (!fine1_2.equals("0") && fine2_2.equals("0"))){

                                gioco2_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_red));

                                if(!fine1_2.equals("0")){

                                    gioco2_prg.setProgress(100);

                                }


                            }else if((gioco2_1.equals("0") && !gioco2_2.equals("0")) || (fine1_2.equals("0") && !fine2_2.equals("0"))){

                                gioco2_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_green));

                                if(!fine2_2.equals("0")){

                                    gioco2_prg.setProgress(100);

                                }

                            }else{

                                gioco2_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco));

                                int v1 = Integer.valueOf(gioco2_1);
                                int v2 = Integer.valueOf(gioco2_2);

                                if(v1==0 && v2==0){
                                    v1=50;
                                    v2=50;

                                }

                                // Share of the first side for game 2, for example 2 and 2 give 50.
                                int p = v1 * 100 / (v1+v2);

                                gioco2_prg.setProgress(p);

                            }

                            p2.setText(gioco2_1);
                            p2_2.setText(gioco2_2);

                            // Same four-way choice as game 1, using gioco3 scores and the fine1_3
                            // and fine2_3 flags.
                            if(gioco3_1.equals("0") && gioco3_2.equals("0") && fine1_3.equals("0") && fine2_3.equals("0")){

                                gioco3_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_null));

                            }else if((!gioco3_1.equals("0") && gioco3_2.equals("0")) || (!fine1_3.equals("0") && fine2_3.equals("0"))){

                                gioco3_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_red));

                                if(!fine1_3.equals("0")){

                                    gioco3_prg.setProgress(100);

                                }


                            }else if((gioco3_1.equals("0") && !gioco3_2.equals("0")) || (fine1_3.equals("0") && !fine2_3.equals("0"))){

                                gioco3_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_green));

                                if(!fine2_3.equals("0")){

                                    gioco3_prg.setProgress(100);

                                }

                            }else{

                                gioco3_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco));

                                int v1 = Integer.valueOf(gioco3_1);
                                int v2 = Integer.valueOf(gioco3_2);

                                if(v1==0 && v2==0){
                                    v1=50;
                                    v2=50;

                                }

                                int p = v1 * 100 / (v1+v2);

                                gioco3_prg.setProgress(p);

                            }

                            p3.setText(gioco3_1);
                            p3_2.setText(gioco3_2);

                            // Same four-way choice as game 1, using gioco4 scores and the fine1_4
                            // and fine2_4 flags.
                            if(gioco4_1.equals("0") && gioco4_2.equals("0") && fine1_4.equals("0") && fine2_4.equals("0")){

                                gioco4_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_null));

                            }else if((!gioco4_1.equals("0") && gioco4_2.equals("0")) || (!fine1_4.equals("0") && fine2_4.equals("0"))){

                                gioco4_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_red));

                                if(!fine1_4.equals("0")){

                                    gioco4_prg.setProgress(100);

                                }


                            }else if((gioco4_1.equals("0") && !gioco4_2.equals("0")) || (fine1_4.equals("0") && !fine2_4.equals("0"))){

                                gioco4_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_green));

                                if(!fine2_4.equals("0")){

                                    gioco4_prg.setProgress(100);

                                }

                            }else{

                                gioco4_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco));

                                int v1 = Integer.valueOf(gioco4_1);
                                int v2 = Integer.valueOf(gioco4_2);

                                if(v1==0 && v2==0){
                                    v1=50;
                                    v2=50;

                                }

                                int p = v1 * 100 / (v1+v2);

                                gioco4_prg.setProgress(p);

                            }

                            p4.setText(gioco4_1);
                            p4_2.setText(gioco4_2);

                            // Same four-way choice as game 1, using gioco5 scores and the fine1_5
                            // and fine2_5 flags.
                            if(gioco5_1.equals("0") && gioco5_2.equals("0") && fine1_5.equals("0") && fine2_5.equals("0")){

                                gioco5_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_null));

                            }else if((!gioco5_1.equals("0") && gioco5_2.equals("0")) || (!fine1_5.equals("0") && fine2_5.equals("0"))){

                                gioco5_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_red));

                                if(!fine1_5.equals("0")){

                                    gioco5_prg.setProgress(100);

                                }


                            }else if((gioco5_1.equals("0") && !gioco5_2.equals("0")) || (fine1_5.equals("0") && !fine2_5.equals("0"))){

                                gioco5_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_green));

                                if(!fine2_5.equals("0")){

                                    gioco5_prg.setProgress(100);

                                }

                            }else{

                                gioco5_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco));

                                int v1 = Integer.valueOf(gioco5_1);
                                int v2 = Integer.valueOf(gioco5_2);

                                if(v1==0 && v2==0){
                                    v1=50;
                                    v2=50;

                                }

                                int p = v1 * 100 / (v1+v2);

                                gioco5_prg.setProgress(p);

                            }

                            p5.setText(gioco5_1);
                            p5_2.setText(gioco5_2);

                            // Same four-way choice as game 1, using gioco6 scores and the fine1_6
                            // and fine2_6 flags.
                            if(gioco6_1.equals("0") && gioco6_2.equals("0") && fine1_6.equals("0") && fine2_6.equals("0")){

                                gioco6_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_null));

                            }else if((!gioco6_1.equals("0") && gioco6_2.equals("0")) || (!fine1_6.equals("0") && fine2_6.equals("0"))){

                                gioco6_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_red));

                                if(!fine1_6.equals("0")){

                                    gioco6_prg.setProgress(100);

                                }


                            }else if((gioco6_1.equals("0") && !gioco6_2.equals("0")) || (fine1_6.equals("0") && !fine2_6.equals("0"))){

                                gioco6_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco_green));

                                if(!fine2_6.equals("0")){

                                    gioco6_prg.setProgress(100);

                                }

                            }else{

                                gioco6_prg.setProgressDrawable(getResources().getDrawable(R.drawable.progress_gioco));

                                int v1 = Integer.valueOf(gioco6_1);
                                int v2 = Integer.valueOf(gioco6_2);

                                if(v1==0 && v2==0){
                                    v1=50;
                                    v2=50;

                                }

                                int p = v1 * 100 / (v1+v2);

                                gioco6_prg.setProgress(p);

                            }

                            p6.setText(gioco6_1);
                            p6_2.setText(gioco6_2);


                            // Game guids are stored in fields so the click listeners below pick up
                            // the latest values.
                            gioco1_guid = jsonReturn.getString("gioco1");
                            gioco2_guid = jsonReturn.getString("gioco2");
                            gioco3_guid = jsonReturn.getString("gioco3");
                            gioco4_guid = jsonReturn.getString("gioco4");
                            gioco5_guid = jsonReturn.getString("gioco5");
                            gioco6_guid = jsonReturn.getString("gioco6");

                            // Each game label the current user has finished on their own side, a
                            // flag of exactly "1", is drawn in colorPrimaryDark; nothing here
                            // resets a label's colour, so once a label is coloured it stays so for
                            // the rest of the screen's life.
                            if (guid.equals(guid_sfidante)) {

                                if(fine1_1.equals("1")){

                                    gioco1_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine1_2.equals("1")){

                                    gioco2_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine1_3.equals("1")){

                                    gioco3_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine1_4.equals("1")){

                                    gioco4_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine1_5.equals("1")){

                                    gioco5_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine1_6.equals("1")){

                                    gioco6_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                            }

                            // A separate check rather than an else: a user who matches neither
                            // player id colours nothing.
                            if (guid.equals(guid_sfidato)) {

                                if(fine2_1.equals("1")){

                                    gioco1_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine2_2.equals("1")){

                                    gioco2_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine2_3.equals("1")){

                                    gioco3_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine2_4.equals("1")){

                                    gioco4_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine2_5.equals("1")){

                                    gioco5_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                                if(fine2_6.equals("1")){

                                    gioco6_txt.setTextColor(getResources().getColor(R.color.colorPrimaryDark));

                                }

                            }

                            // Game screens can be opened only while stato is "1". Each game's
                            // label and bar open the same screen, with id_sfida, that game's guid
                            // and the remaining seconds. Any other stato clears those listeners,
                            // which an earlier load in stato "1" may have set.
                            if(stato.equals("1")) {


                                // Label and bar of game 1 both open FullscreenSfidaActivity with
                                // the same three extras; secondi and the guid are read at click
                                // time.
                                gioco1_txt.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco1_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);

                                    }
                                });

                                gioco1_prg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco1_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);
                                    }
                                });

                                gioco2_txt.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Game 2 opens FullscreenSfidaActivity2.
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity2.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco2_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);

                                    }
                                });

                                gioco2_prg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity2.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco2_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);
                                    }
                                });


                                gioco3_txt.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Game 3 opens FullscreenSfidaActivity3.
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity3.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco3_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);

                                    }
                                });

                                gioco3_prg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity3.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco3_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);
                                    }
                                });


                                gioco4_txt.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Game 4 opens FullscreenSfidaActivity4.
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity4.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco4_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);

                                    }
                                });

                                gioco4_prg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity4.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco4_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);
                                    }
                                });


                                gioco5_txt.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Game 5 opens FullscreenSfidaActivity5.
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity5.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco5_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);

                                    }
                                });

                                gioco5_prg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity5.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco5_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);
                                    }
                                });


                                gioco6_txt.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        // Game 6 opens FullscreenSfidaActivity7, with the same
                                        // extras as the other games.
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity7.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco6_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);

                                    }
                                });

                                gioco6_prg.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        Intent sf = new Intent(SfidaActionActivity.this, FullscreenSfidaActivity7.class);
                                        sf.putExtra("id_sfida", id_sfida);
                                        sf.putExtra("gioco_guid", gioco6_guid);
                                        sf.putExtra("secondi", secondi);
                                        startActivity(sf);
                                    }
                                });


                            }else{

                                // All twelve listeners are removed, so taps on a game do nothing
                                // outside status "1".
                                gioco1_txt.setOnClickListener(null);
                                gioco1_prg.setOnClickListener(null);
                                gioco2_txt.setOnClickListener(null);
                                gioco2_prg.setOnClickListener(null);
                                gioco3_txt.setOnClickListener(null);
                                gioco3_prg.setOnClickListener(null);
                                gioco4_txt.setOnClickListener(null);
                                gioco4_prg.setOnClickListener(null);
                                gioco5_txt.setOnClickListener(null);
                                gioco5_prg.setOnClickListener(null);
                                gioco6_txt.setOnClickListener(null);
                                gioco6_prg.setOnClickListener(null);

                            }

                            // The layout becomes visible only after every view above has been
                            // filled.
                            main_layout.setVisibility(View.VISIBLE);

                            pdia.dismiss();

                            // Runs after secondi has been set, so every successful load ends with
                            // one fine_sfida request.
                            CheckFine();

                            // The poller is restarted on every successful load. The previous one
                            // is stopped here too, as a load running alongside may have started
                            // it, and none starts once the screen is destroyed.
                            if(thr!=null) {
                                thr.killRunnable();
                            }
                            if(!distrutta) {
                                thr = new MyThread(handler);
                                thr.start();
                            }

                        }else{

                            // A false esito closes the screen after dismissing the dialog; the
                            // views filled by earlier loads are not touched.
                            pdia.dismiss();
                            Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();

                        }

                    } catch (JSONException e) {
                        // A missing key or malformed number in the reply lands here, possibly
                        // after part of the screen has already been repainted.
                        pdia.dismiss();
                        Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    pdia.dismiss();
                    Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // A failed request dismisses the dialog and closes the screen, so the poller
                // stopped at the start of this load is not restarted.
                pdia.dismiss();
                Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();

            }

            @Override
            public void onRetry(int retryNo) {


            }
        });


    }

    /**
     * The match is reloaded every time the screen comes back to the foreground, for example after
     * a game or chat screen closes, so scores and finish flags are always fresh.
     */
    @Override
    protected void onPostResume() {

        CaricaSfida(id_sfida);

        super.onPostResume();
    }

    /**
     * Decides what to send to fine_sfida from the per-game played flags this device stores and the
     * remaining time. The server is told check=false when all six games are flagged or secondi is
     * 0, and check=true otherwise.
     */
    public void CheckFine(){

        // Keys combine match, user and game number: match "12", user "abc" and game 3 read the key
        // "12_abc_3". A key not yet written reads as false.
        Boolean giocato1 = settings.getBoolean(id_sfida+"_"+guid+"_1",false);
        Boolean giocato2 = settings.getBoolean(id_sfida+"_"+guid+"_2",false);
        Boolean giocato3 = settings.getBoolean(id_sfida+"_"+guid+"_3",false);
        Boolean giocato4 = settings.getBoolean(id_sfida+"_"+guid+"_4",false);
        Boolean giocato5 = settings.getBoolean(id_sfida+"_"+guid+"_5",false);
        Boolean giocato6 = settings.getBoolean(id_sfida+"_"+guid+"_6",false);

        // One unplayed game with time left is enough for check=true; secondi "0" gives check=false
        // even when no game is flagged.
        if((giocato1 && giocato2 && giocato3 && giocato4 && giocato5 && giocato6) || Integer.valueOf(secondi)==0){

            FinePartita(false);

        }else{

            FinePartita(true);

        }

    }


    /**
     * Posts the match, user and check flag to fine_sfida. The reply's esito only decides whether a
     * toast is shown, and metti_la_quinta decides whether the MettiLaQuinta request follows; no
     * outcome closes the screen.
     */
    public void FinePartita(final boolean check){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("id_sfida", id_sfida);
        params.put("user_id", guid);
        params.put("check", check);
        client.post(Params.SERVER_URL + "fine_sfida", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {


            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
//Ricevo la risposta
                try {
                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes, "UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // Both keys are read before either is used, so a reply without
                        // metti_la_quinta goes to the JSONException toast even when esito is true.
                        Boolean mlq = jsonReturn.getBoolean("metti_la_quinta");

                        // A false esito only shows a toast; the screen stays open.
                        if (!esito){

                            Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        }

                        // Chained independently of esito: a true flag starts the MettiLaQuinta
                        // request even when esito was false.
                        if(mlq){

                            MettiLaQuinta();
                        }

                    } catch (JSONException e) {
                        Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // A failed request shows a toast; unlike the load, accept and give-up requests, it
                // leaves the screen open.
                Toast.makeText(SfidaActionActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onRetry(int retryNo) {


            }
        });


    }

    @Override
    protected void onDestroy() {

        // Pairs with the registration in onCreate, so reloads from broadcasts stop with the
        // screen.
        unregisterReceiver(mHandleMessageReceiver);

        // Set before the poller is stopped, so a load whose reply arrives later starts no new
        // thread.
        distrutta = true;
        if(thr!=null) {

            handler.removeCallbacks(thr);
            thr.killRunnable();

        }

        super.onDestroy();
    }


    /**
     * Asks nuovi_messaggi_check how many chat messages are waiting for this user in this match. It
     * runs only from work the poller posts, so it runs on the main thread, and a true esito passes
     * the count back through the poller to MyHandler.
     */
    public void VerificoMessaggi(){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("guid", guid);
        params.put("id_sfida", id_sfida);
        client.post(Params.SERVER_URL + "nuovi_messaggi_check", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {



            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                try {

                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes,"UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito){

                            // The count arrives as a string and is parsed; a zero count still
                            // sends a message, which MyHandler ignores.
                            int count = Integer.valueOf(jsonReturn.getString("messaggi"));

                            // thr may already be a newer poller than the one that posted this
                            // check; every poller holds the same activity handler, so the count
                            // reaches MyHandler through whichever instance is current.
                            thr.NotificaMessaggi(count);

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            // A failed check is dropped; the next tick, 3 seconds later, asks again.
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }


    /**
     * Second step of the status "2" prize chain, called only after check_sfide_vinte returns true.
     * It posts the user id with fixed selector values to check_numeri and, on a true esito, shows
     * a dialog with the two numbers and the message from the reply.
     */
    public void CheckNumeriSfide(){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        // Fixed values: dotazione "0", sfide_vinte "1" and metti_la_quinta "0" are sent on every
        // call.
        params.put("dotazione","0");
        params.put("sfide_vinte","1");
        params.put("metti_la_quinta","0");
        client.post(Params.SERVER_URL + "check_numeri", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {



            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                try {

                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes,"UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito){

                            // The dialog uses the myDialog style and a transparent window
                            // background, so only the inflated layout is drawn.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SfidaActionActivity.this, R.style.myDialog);
                            LayoutInflater inflater = LayoutInflater.from(SfidaActionActivity.this);
                            final View dialogView = inflater.inflate(R.layout.dialog_layout_numeri, null);
                            dialogBuilder.setView(dialogView);

                            TextView message = (TextView)dialogView.findViewById(R.id.message);
                            TextView n1 = (TextView)dialogView.findViewById(R.id.n1);
                            TextView n2 = (TextView)dialogView.findViewById(R.id.n2);

                            Button chiudi = (Button) dialogView.findViewById(R.id.chiudi);

                            Typeface badaboom = Typeface.createFromAsset(SfidaActionActivity.this.getAssets(),"badaboom.ttf");

                            message.setTypeface(badaboom);
                            n1.setTypeface(badaboom);
                            n2.setTypeface(badaboom);
                            chiudi.setTypeface(badaboom);

                            n1.setText(jsonReturn.getString("n1"));
                            n2.setText(jsonReturn.getString("n2"));
                            message.setText(jsonReturn.getString("message"));

                            // The dialog cannot be cancelled, so the chiudi button is the only way
                            // to close it; the listener is attached after show, which is fine
                            // because the view already exists.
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

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Called by FinePartita when the reply asks for it. It posts the user id with a random number
     * to mettilaquinta and, on a true esito, shows the server's message in a dialog whose button
     * leaves this screen for FullscreenActivity8.
     */
    public void MettiLaQuinta(){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        Random r = new Random();
        // nextInt(5) returns 0 to 4, so randomNum is 1 to 5.
        int randomNum = r.nextInt(5) + 1;
        params.put("randomNum", randomNum);
        client.post(Params.SERVER_URL + "mettilaquinta", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {



            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                try {

                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes,"UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito){

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SfidaActionActivity.this, R.style.myDialog);
                            LayoutInflater inflater = LayoutInflater.from(SfidaActionActivity.this);
                            final View dialogView = inflater.inflate(R.layout.dialog_layout_message, null);
                            dialogBuilder.setView(dialogView);

                            TextView message = (TextView)dialogView.findViewById(R.id.message);

                            Button chiudi = (Button) dialogView.findViewById(R.id.exit);

                            Typeface badaboom = Typeface.createFromAsset(SfidaActionActivity.this.getAssets(),"badaboom.ttf");

                            message.setTypeface(badaboom);
                            chiudi.setTypeface(badaboom);

                            // The dialog layout's exit button is relabelled for this dialog.
                            chiudi.setText("Partecipa!");

                            message.setText(jsonReturn.getString("message"));

                            final AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialog.show();

                            chiudi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    alertDialog.dismiss();

                                    // Leaving through the button opens FullscreenActivity8 and
                                    // closes this screen, which runs onDestroy and stops the
                                    // poller.
                                    Intent i = new Intent(SfidaActionActivity.this,FullscreenActivity8.class);
                                    startActivity(i);
                                    finish();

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
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * First step of the prize chain started only by a status "2" load: a true esito from
     * check_sfide_vinte calls CheckNumeriSfide, while any failure or false reply ends the chain
     * silently.
     */
    public void CheckSfideVinte(){

        //creo nuova connessione
        AsyncHttpClient client = new AsyncHttpClient();

        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id",""));
        client.post(Params.SERVER_URL + "check_sfide_vinte", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {



            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                try {

                    //codifichiamo i nostri dati in utf-8
                    String decodedDataUsingUTF8 = new String(bytes,"UTF-8");

                    //estraggo l'oggetto json di risposta
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);

                        //l'esito è quì
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito){

                            CheckNumeriSfide();

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }


    /**
     * Background poller: one instance per successful load, sharing the activity's handler. It
     * keeps no match state itself and only schedules VerificoMessaggi and relays counts to
     * MyHandler.
     */
    class MyThread extends Thread {

        /**
         * Stop flag, set by killRunnable and read both by the loop and by each posted runnable.
         */
        private boolean killMe = false;

        private Handler handler;

        public MyThread(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {

            // Gives this thread its own looper; the posted work still runs on the main thread
            // because it goes through the activity's handler.
            Looper.prepare();

            // Polls for new chat messages every 3 seconds until killed
            while(!killMe) {

                try {
                    // An interrupt is only printed; the loop goes on and checks the stop flag as
                    // usual.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // One chat check is posted per 3-second tick; the flag is tested again when the
                // runnable runs, so a check queued just before the poller was stopped sends no
                // request.
                handler.post(new Runnable() {
                    public void run() {
                        if (!killMe) VerificoMessaggi();
                    }
                });
            }
            if (!killMe) {
                Looper.loop();
            }
        }

        /**
         * Only raises the flag; the thread notices it after its current sleep.
         */
        private void killRunnable(){

            killMe=true;

        }

        /**
         * Wraps the count in a Bundle under "fp" and sends it through the shared handler, so
         * MyHandler updates the counter on the main thread.
         */
        private void NotificaMessaggi(int f){

            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt("fp", f);
            msg.setData(b);
            handler.sendMessage(msg);

        }

    }

    /**
     * Receives the counts sent by NotificaMessaggi on the main thread and shows them on the
     * current user's own counter.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Only messages with the fp key are handled; any other message is ignored.
            if (bundle.containsKey("fp")) {
                int value = bundle.getInt("fp");
                // A count of 0 leaves the counter as it is, hidden by the last load or showing an
                // earlier count.
                if(value>0) {

                    // The sfidante's counter is counter1 and the sfidato's is counter2, chosen by
                    // the role set at the last load.
                    if (sfidante) {
                        counter1.setText(String.valueOf(value));
                        counter1.setVisibility(View.VISIBLE);
                    } else {
                        counter2.setText(String.valueOf(value));
                        counter2.setVisibility(View.VISIBLE);
                    }

                }
            }

        }
    }
}
