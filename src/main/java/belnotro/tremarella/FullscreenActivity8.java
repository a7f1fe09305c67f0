/*
 * Runs one quiz round. OpenPartita posts the stored user_id to the domanda8 endpoint while a
 * non-cancelable progress dialog is shown. On success it fills the four hint views, keeps the
 * lowercased answer in risposta_text and enables the share icon; if the server refuses or the
 * reply can't be parsed, the screen closes. The confirm button compares the typed text with
 * risposta_text. A correct answer leads to CheckNumeri, whose dialog closes the screen. The exit
 * button shows a notice and then closes the screen.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.mikepenz.iconics.context.IconicsLayoutInflater;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.lib.Params;

public class FullscreenActivity8 extends AppCompatActivity {
    TextView aiuto1, aiuto2, aiuto3, aiuto4, testo, testo2;
    EditText risposta;
    ImageView condividi;
    Button conferma, esci;
    /**
     * Preferences file that supplies user_id for both requests and the share link, plus the two
     * flags read in onCreate.
     */
    SharedPreferences account_data;
    public boolean vinto = false;
    public boolean perso = false;
    /**
     * Expected answer, already lowercased. It is written only by OpenPartita's success callback
     * and read by the confirm listener, so it stays empty until the question has loaded.
     */
    String risposta_text = "";
    Boolean deactive_audio = false;
    Boolean deactive_effetti = false;

    SharedPreferences settings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory has to be installed before super.onCreate, because AppCompat
        // installs its own factory there and a LayoutInflater accepts only one factory. Passing
        // getDelegate() lets the Iconics inflater still hand view creation back to AppCompat.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen8);
        getSupportActionBar().hide();

        // Both flags fall back to false when the file has no such keys, for example before any
        // settings were saved.
        account_data = getSharedPreferences("account_data", MODE_PRIVATE);
        deactive_audio = account_data.getBoolean("deactive_audio", false);
        deactive_effetti = account_data.getBoolean("deactive_effetti", false);


        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        aiuto1 = (TextView) findViewById(R.id.aiuto1);
        aiuto2 = (TextView) findViewById(R.id.aiuto2);
        aiuto3 = (TextView) findViewById(R.id.aiuto3);
        aiuto4 = (TextView) findViewById(R.id.aiuto4);
        testo = (TextView) findViewById(R.id.testo);
        testo2 = (TextView) findViewById(R.id.testo2);
        risposta = (EditText) findViewById(R.id.risposta);
        // The AllCaps filter only changes what is displayed and stored in the field. Matching is
        // case-insensitive because both sides are lowercased: a server answer "Roma" is stored as
        // "roma", and typed "roma" shows as "ROMA" but lowercases back to "roma" and matches.
        risposta.setFilters(new InputFilter[] {new InputFilter.AllCaps()});

        conferma = (Button) findViewById(R.id.conferma);
        esci = (Button) findViewById(R.id.esci);
        condividi = (ImageView) findViewById(R.id.share);

        Typeface cronos = Typeface.createFromAsset(getAssets(), "cronospro.ttf");
        aiuto1.setTypeface(cronos);
        aiuto2.setTypeface(cronos);
        aiuto3.setTypeface(cronos);
        aiuto4.setTypeface(cronos);
        risposta.setTypeface(cronos);
        testo.setTypeface(cronos);
        testo2.setTypeface(cronos);


        conferma.setTypeface(badaboom);
        esci.setTypeface(badaboom);

        conferma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exact string equality after lowercasing the input, so leading or trailing spaces
                // make an otherwise correct answer count as wrong.
                if (risposta_text.equals(risposta.getText().toString().toLowerCase())) {

                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenActivity8.this,R.style.myDialog);
                    final View dialogView = LayoutInflater.from(FullscreenActivity8.this).inflate(R.layout.dialog_layout_message,null);
                    dialogBuilder.setView(dialogView);
                    final TextView message = (TextView) dialogView.findViewById(R.id.message);
                    final Button chiudi = (Button) dialogView.findViewById(R.id.exit);
                    final Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                    message.setTypeface(badaboom);
                    chiudi.setTypeface(badaboom);
                    message.setText("Hai indovinato!!!");
                    final AlertDialog alertDialog = dialogBuilder.create();
                    // Making the dialog non-cancelable forces the user through the chiudi button,
                    // so the follow-up request in that button's listener can't be skipped with the
                    // back key or an outside tap.
                    alertDialog.setCancelable(false);
                    // A transparent window background lets the custom dialog_layout_message
                    // drawable provide the visible shape instead of the default dialog frame.
                    alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    alertDialog.show();
                    chiudi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            alertDialog.dismiss();
                            // Runs only after a correct answer has been acknowledged. The screen
                            // stays open until CheckNumeri's own dialog is closed.
                            CheckNumeri();
                        }
                    });



                } else {
                    // Wrong answer: the dialog only dismisses itself, so the user can edit the
                    // field and confirm again as often as they like.
                    final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenActivity8.this,R.style.myDialog);
                    final View dialogView = LayoutInflater.from(FullscreenActivity8.this).inflate(R.layout.dialog_layout_message,null);
                    dialogBuilder.setView(dialogView);
                    final TextView message = (TextView) dialogView.findViewById(R.id.message);
                    final Button chiudi = (Button) dialogView.findViewById(R.id.exit);
                    final Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                    message.setTypeface(badaboom);
                    chiudi.setTypeface(badaboom);
                    message.setText("Sbagliato!!!");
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


            }
        });

        // Leaving the round goes through a notice dialog, and finish() runs only when that
        // dialog's button is pressed.
        esci.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenActivity8.this,R.style.myDialog);
                final View dialogView = LayoutInflater.from(FullscreenActivity8.this).inflate(R.layout.dialog_layout_message,null);
                dialogBuilder.setView(dialogView);
                final TextView message = (TextView) dialogView.findViewById(R.id.message);
                final Button chiudi = (Button) dialogView.findViewById(R.id.exit);
                final Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                message.setTypeface(badaboom);
                chiudi.setTypeface(badaboom);
                message.setText("Per provare di nuovo a rispondere vai sul tuo profilo!!!");
                final AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.setCancelable(false);
                alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                alertDialog.show();
                chiudi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                        finish();
                    }
                });

            }
        });


        OpenPartita();

    }



    /**
     * Posts user_id with the fixed values dotazione=0, sfide_vinte=0 and metti_la_quinta=1 to
     * check_numeri. Only when the reply has esito true does it show a dialog with the n1, n2 and
     * message fields, and closing that dialog finishes the activity. If esito is false, a key is
     * missing or the request fails, nothing is shown and the screen stays open.
     */
    public void CheckNumeri() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rq = new RequestParams();
        rq.put("user_id", account_data.getString("user_id",""));
        rq.put("dotazione", "0");
        rq.put("sfide_vinte", "0");
        rq.put("metti_la_quinta", "1");
        client.post(Params.SERVER_URL + "check_numeri", rq, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String decodedDataUsingUTF8;
                try {
                    // UTF-8 is a charset every Java platform must support, so the checked
                    // exception below is required by the String constructor's signature rather
                    // than by a reachable failure.
                    decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {

                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        // getBoolean throws JSONException when the key is missing or isn't a
                        // boolean, so a malformed reply jumps to the catch below without showing a
                        // dialog.
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (esito) {

                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(FullscreenActivity8.this,R.style.myDialog);
                            final View dialogView = LayoutInflater.from(FullscreenActivity8.this).inflate(R.layout.dialog_layout_numeri,null);
                            dialogBuilder.setView(dialogView);
                            final TextView message = (TextView) dialogView.findViewById(R.id.message);
                            final TextView n1 = (TextView) dialogView.findViewById(R.id.n1);
                            final TextView n2 = (TextView) dialogView.findViewById(R.id.n2);
                            final Button chiudi = (Button) dialogView.findViewById(R.id.chiudi);
                            final Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                            message.setTypeface(badaboom);
                            n1.setTypeface(badaboom);
                            n2.setTypeface(badaboom);
                            chiudi.setTypeface(badaboom);
                            // Each getString can throw before alertDialog.show(), so a reply
                            // lacking n1, n2 or message shows nothing at all rather than a
                            // half-filled dialog.
                            n1.setText(jsonReturn.getString("n1"));
                            n2.setText(jsonReturn.getString("n2"));
                            message.setText(jsonReturn.getString("message"));
                            final AlertDialog alertDialog = dialogBuilder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialog.show();
                            chiudi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    alertDialog.dismiss();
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
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Loads the question for the current user. Its response handler shows the progress dialog in
     * onStart and dismisses it in onFailure and in the success paths that finish or complete the
     * load.
     */
    public void OpenPartita() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams rq = new RequestParams();
        rq.put("user_id", account_data.getString("user_id",""));
        client.post(Params.SERVER_URL + "domanda8", rq, new AsyncHttpResponseHandler() {
            // Held on the handler instance so that onStart, onSuccess and onFailure all reach the
            // same dialog. It is only assigned in onStart, which the library calls before the
            // result callbacks.
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(FullscreenActivity8.this);
                pdia.setMessage("Caricamento in corso");
                pdia.setCancelable(false);
                pdia.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(bytes, "UTF-8");
                    try {

                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // The server refused a round, so the loading dialog is removed and the
                        // screen closes. The return keeps the code from reading a domanda object
                        // that may not exist.
                        if (!esito) {
                            pdia.dismiss();
                            finish();
                            return;
                        }
                        // The domanda value is read as a string and parsed again as its own JSON
                        // object, which holds the hints, the answer and the guid.
                        final JSONObject jsonDomanda = new JSONObject(jsonReturn.getString("domanda"));
                        aiuto1.setText(jsonDomanda.getString("aiuto1"));
                        aiuto2.setText(jsonDomanda.getString("aiuto2"));
                        aiuto3.setText(jsonDomanda.getString("aiuto3"));
                        aiuto4.setText(jsonDomanda.getString("aiuto4"));
                        // The answer is lowercased once here so that the confirm listener only has
                        // to lowercase the user's input.
                        risposta_text = jsonDomanda.getString("risposta").toLowerCase();
                        // Declared final so that the share listener created below can capture it.
                        final String guid = jsonDomanda.getString("guid");

                        // The share listener is attached only after a successful load, so before
                        // then tapping the icon does nothing, and the link always carries a real
                        // question guid.
                        condividi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                Intent shareIntent = new Intent();
                                shareIntent.setAction(Intent.ACTION_SEND);
                                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "La Tremarella - Aiutami!!!");
                                // The question's guid goes in the did parameter, and the user's
                                // own id goes in the guid parameter.
                                shareIntent.putExtra(Intent.EXTRA_TEXT, "http://www.gamesite.example/?did=" + guid + "&guid=" + account_data.getString("user_id", ""));
                                shareIntent.setType("text/plain");
                                // When the task is reset, for example by relaunching the app from
                                // the launcher, the activity chosen from the share chooser is
                                // cleared from this task.
                                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                                startActivity(Intent.createChooser(shareIntent, "Condividi tramite..."));
                            }
                        });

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

            // A network or HTTP error leaves no question to play, so the screen closes after the
            // loading dialog is removed.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                pdia.dismiss();
                finish();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });

    }
}
