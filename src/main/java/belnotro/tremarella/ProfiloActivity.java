/*
 * Shows the signed-in user's profile screen. It loads the user's stats and avatar from the server,
 * sends each button to another screen, and checks with the server before a new game may start.
 * Every request carries the id stored under "user_id" in the "account_data" preferences, and each
 * result lands either in the views or in the "escluse" preferences. onPostResume re-runs four
 * status requests each time the screen comes to the front: UpdateUser fills the stats, and the
 * other three only show or hide one button each. Tapping gioca calls CheckPartite, which either
 * resets the stored game state and opens a new game or shows a countdown dialog, while a repeating
 * colour animation runs from onCreate until onDestroy cancels it.
 */
package belnotro.tremarella;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.LayoutInflaterCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
 * Keeps a direct reference to every view it changes, so the asynchronous response handlers below
 * can write straight into these fields when a reply arrives.
 */
public class ProfiloActivity extends AppCompatActivity {

    Button gioca;
    Button sfida;
    Button logout;
    Button avatar_button;
    Button ricarica_button;
    Button ricariche_view_button;
    Button abbassa_media;
    Button comunicazioni;
    Button metti;
    Button numeri;
    Button regolamento;
    Button storico_sfide;
    TextView nicknameText, subtitleText, thirdText, fourthText, avatar_text;
    TextView mediaValue, puntiValue, bonusValue;
    ImageView fotoProfilo, impostazioni;
    CircularNetworkImageView thumbNail;
    /**
     * settings is the "account_data" file holding user_id and nickname; settings2 is the "escluse"
     * file holding the bonus and the per-game keys that CheckPartite resets.
     */
    SharedPreferences settings, settings2;

    RelativeLayout mediaContainer;

    /**
     * HSV triple reused by every animation frame: onCreate fixes saturation and value at 1, and
     * only the hue at index 0 changes.
     */
    float[] hsv = new float[3];
    /**
     * Colour computed on the latest frame; it is set and read only inside the update listener.
     */
    int runColor;
    /**
     * Started in onCreate with infinite repeats and cancelled in onDestroy.
     */
    ValueAnimator animator;

    /**
     * Taken from the AppController singleton when the activity object is constructed, before
     * onCreate; UpdateUser hands it to thumbNail to fetch the avatar URL.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The inflater factory must be installed before super.onCreate, because a LayoutInflater
        // accepts only one factory and AppCompat installs its own during onCreate; wrapping
        // getDelegate() keeps AppCompat's view handling behind the Iconics one.
        LayoutInflaterCompat.setFactory(getLayoutInflater(), new IconicsLayoutInflater(getDelegate()));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilo);
        getSupportActionBar().hide();
        // Both preference files are opened here, before any listener or request that reads them
        // can run.
        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        settings2 = getSharedPreferences("escluse", MODE_PRIVATE);

        // One asset font is loaded once and applied to every text view and button below.
        Typeface badaboom =  Typeface.createFromAsset(getAssets(), "badaboom.ttf");
        nicknameText = (TextView) findViewById(R.id.nickname);
        nicknameText.setTypeface(badaboom);
        subtitleText = (TextView) findViewById(R.id.textView2);
        thirdText = (TextView) findViewById(R.id.textView3);
        fourthText = (TextView) findViewById(R.id.textView4);
        subtitleText.setTypeface(badaboom);
        thirdText.setTypeface(badaboom);
        fourthText.setTypeface(badaboom);
        avatar_text = (TextView) findViewById(R.id.avatar_text);
        avatar_text.setTypeface(badaboom);
        mediaValue = (TextView) findViewById(R.id.mediaValue);
        puntiValue = (TextView) findViewById(R.id.puntiValue);
        bonusValue = (TextView) findViewById(R.id.bonusValue);
        mediaValue.setTypeface(badaboom);
        puntiValue.setTypeface(badaboom);
        bonusValue.setTypeface(badaboom);
        gioca = (Button) findViewById(R.id.gioca);
        sfida = (Button) findViewById(R.id.sfida);
        storico_sfide = (Button) findViewById(R.id.storico_sfide);
        avatar_button = (Button) findViewById(R.id.avatar_button);
        // The field names differ from the layout ids: ricarica_button is the view with id
        // descrizione, and ricariche_view_button is ricarihe_view.
        ricarica_button = (Button) findViewById(R.id.descrizione);
        ricariche_view_button = (Button) findViewById(R.id.ricarihe_view);
        abbassa_media = (Button) findViewById(R.id.abbassa);
        comunicazioni = (Button) findViewById(R.id.comunicazioni);
        metti = (Button) findViewById(R.id.metti);
        regolamento = (Button) findViewById(R.id.regolamento);
        numeri = (Button) findViewById(R.id.numeri);
        logout = (Button) findViewById(R.id.logout);
        gioca.setTypeface(badaboom);
        sfida.setTypeface(badaboom);
        logout.setTypeface(badaboom);
        avatar_button.setTypeface(badaboom);
        storico_sfide.setTypeface(badaboom);
        ricarica_button.setTypeface(badaboom);
        ricariche_view_button.setTypeface(badaboom);
        abbassa_media.setTypeface(badaboom);
        comunicazioni.setTypeface(badaboom);
        metti.setTypeface(badaboom);
        regolamento.setTypeface(badaboom);
        numeri.setTypeface(badaboom);

        fotoProfilo = (ImageView) findViewById(R.id.foto_profilo);
        // thumbNail is the same view as fotoProfilo, cast so it can load a URL; the cast throws
        // ClassCastException if the foto_profilo view in the layout is any other type.
        thumbNail = (CircularNetworkImageView) fotoProfilo;
        impostazioni = (ImageView) findViewById(R.id.settings);

        impostazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // Only the animated fraction is used; the 0 to 100 int values are never read, and the one
        // second duration sets the length of one full hue cycle.
        animator = ValueAnimator.ofInt(0, 100);
        int duration = 1000;
        animator.setDuration(duration);
        // Saturation and value stay at 1 so every frame is a fully saturated, full-brightness
        // colour.
        hsv[1] = 1;
        hsv[2] = 1;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The fraction runs 0..1 each second, so the hue runs 0..360. For example, a
                // fraction of 0.5 gives hue 180, a full-saturation cyan. The colour cycle repeats
                // until onDestroy cancels the animator.
                hsv[0] = 360 * animation.getAnimatedFraction();
                runColor = Color.HSVToColor(hsv);
                // All three buttons get the same colour on each frame, so they change colour in
                // step.
                avatar_button.setTextColor(runColor);
                ricarica_button.setTextColor(runColor);
                metti.setTextColor(runColor);
            }
        });
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.start();
        // gioca opens no screen by itself; CheckPartite asks the server and then either starts a
        // game or shows the wait dialog.
        gioca.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckPartite();
            }
        });

        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys are set to empty strings rather than removed, so getString("user_id",
                // "") reads "" either way; commit writes them synchronously, before LoginActivity
                // starts.
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("user_id", "");
                editor.putString("nickname", "");
                editor.commit();
                Intent act = new Intent(v.getContext(), LoginActivity.class);
                act.putExtra("exit", true);
                // The clear-task flags drop this activity and the rest of the back stack, so Back
                // from the login screen cannot return to this profile.
                act.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(act);
            }
        });

        // This listener and the others down to numeri each start one screen with no extras and
        // keep this activity on the back stack; returning brings it back to the front, so
        // onPostResume refreshes the profile.
        sfida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, SfidaActivity.class);
                startActivity(intent);
            }
        });

        storico_sfide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, StoricoSfideActivity.class);
                startActivity(intent);
            }
        });

        avatar_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, AvatarActivity.class);
                startActivity(intent);
            }
        });

        // This button is shown only while CheckRiscuoti's last successful reply had esito true.
        ricarica_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, RiscuotiActivity.class);
                startActivity(intent);
            }
        });

        // Shown or hidden by CheckRicariche after each resume.
        ricariche_view_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, RicaricheActivity.class);
                startActivity(intent);
            }
        });

        comunicazioni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, NotificheActivity.class);
                startActivity(intent);
            }
        });

        // Shown or hidden by CheckMettiLaQuinta after each resume.
        metti.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, FullscreenActivity8.class);
                startActivity(intent);
            }
        });

        regolamento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, RegolamentoActivity.class);
                startActivity(intent);
            }
        });

        numeri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfiloActivity.this, NumeriActivity.class);
                startActivity(intent);
            }
        });

        mediaContainer = (RelativeLayout) findViewById(R.id.mediaContainer);
        // Tapping the media area opens the same confirmation as the abbassa_media button.
        mediaContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfiloActivity.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder
                        .setMessage(R.string.messaggio_abbassa_media)
                        .setCancelable(false)
                        .setPositiveButton("Abbassa media di 10 punti",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                // AbbassaMedia runs only on the positive choice, and it refreshes
                                // mediaValue and bonusValue from its own reply.
                                AbbassaMedia();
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
        });

        // This is the second of three identical copies of the confirmation dialog (mediaContainer,
        // this button, end of onCreate), so a change to its text or actions must be made in all
        // three.
        abbassa_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProfiloActivity.this);
                alertDialogBuilder.setTitle(R.string.app_name);
                alertDialogBuilder
                        .setMessage(R.string.messaggio_abbassa_media)
                        .setCancelable(false)
                        .setPositiveButton("Abbassa media di 10 punti",new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                AbbassaMedia();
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
        });

        // Built and shown every time onCreate runs, without waiting for any request, so the
        // confirmation appears as soon as the screen is created.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.app_name);
        alertDialogBuilder
        .setMessage(R.string.messaggio_abbassa_media)
        .setCancelable(false)
        .setPositiveButton("Abbassa media di 10 punti",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                AbbassaMedia();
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

    /**
     * Posts the stored id to user_exist and fills nickname, media, score, bonus and avatar from
     * the reply. A reply with esito false, unreadable JSON, a missing key or a network failure all
     * end the same way: a toast, then finishAffinity.
     */
    public void UpdateUser() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // This request sends the id under "guid", while every other request in this class uses
        // "user_id"; an absent stored id is sent as "".
        params.put("guid", settings.getString("user_id", ""));
        // The handler is created on the main thread, so the library delivers its callbacks there,
        // which is why the views are updated directly.
        client.post(Params.SERVER_URL + "user_exist", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // finishAffinity closes this activity together with every activity below
                        // it in the same task.
                        if(!esito) {
                            Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finishAffinity();
                        }
                        else {
                            nicknameText.setText(jsonReturn.getString("nickname"));
                            mediaValue.setText(jsonReturn.getString("media"));
                            puntiValue.setText(jsonReturn.getString("score"));
                            bonusValue.setText(jsonReturn.getString("bonus"));
                            // The avatar URL is loaded into the circular view through the shared
                            // Volley image loader.
                            thumbNail.setImageUrl(jsonReturn.getString("thumbnail"), imageLoader);
                            SharedPreferences.Editor editor = settings2.edit();
                            // The bonus must be a plain decimal integer string: "15" is stored as
                            // the int 15.
                            editor.putInt("bonus", Integer.valueOf(jsonReturn.getString("bonus")));
                            editor.commit();
                        }


                    }
                    catch (JSONException e) {
                        // A parse failure or missing key is handled like esito false: toast and
                        // close.
                        Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finishAffinity();
                        e.printStackTrace();
                    }

                }
                catch (UnsupportedEncodingException e) {
                    Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finishAffinity();
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable throwable) {
                // Unlike the Check methods, a network failure here also closes the activities.
                Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finishAffinity();
            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }

    /**
     * Asks check_partite_oggi whether a new game may start. With esito true it resets the stored
     * game state and replaces this screen with NuovaPartitaActivity; with esito false it shows a
     * dialog counting down dt seconds.
     */
    public void CheckPartite() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        Random r = new Random();
        int min = 1;
        // nextInt(100000) returns 0 to 99999, so adding 1 gives 1 to 100000; for example, a draw
        // of 0 sends time=1. A new value is drawn on each call.
        int randomRequestCode = r.nextInt(100000)+min;
        params.put("user_id", settings.getString("user_id", ""));
        params.put("time", randomRequestCode);
        client.post(Params.SERVER_URL + "check_partite_oggi", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // dt is read before the branch, so a reply without dt takes the
                        // JSONException path even when esito is true, and no game starts.
                        int dt = jsonReturn.getInt("dt");
                        if(esito){
                            // Resets every per-game key before the game screen opens: the six
                            // gioco entries become "", scoreValue and punteggio_random become 0,
                            // time becomes 120000, progressStatus 100 and rinuncia false.
                            SharedPreferences.Editor editor = settings2.edit();
                            editor.putString("gioco1","");
                            editor.putString("gioco2","");
                            editor.putString("gioco3","");
                            editor.putString("gioco4","");
                            editor.putString("gioco5","");
                            editor.putString("gioco6","");
                            editor.putLong("scoreValue",0);
                            editor.putInt("time",120000);
                            editor.putFloat("progressStatus",100);
                            editor.putBoolean("rinuncia",false);
                            editor.putInt("punteggio_random",0);
                            editor.commit();
                            Intent act = new Intent(ProfiloActivity.this,NuovaPartitaActivity.class);
                            startActivity(act);
                            // finish removes this profile from the back stack, so leaving the new
                            // game does not return here.
                            finish();
                        }
                        else {
                            // The custom layout replaces the standard dialog body, and myDialog
                            // supplies its style.
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ProfiloActivity.this , R.style.myDialog);
                            LayoutInflater inflater = LayoutInflater.from(ProfiloActivity.this);
                            final View dialogView = inflater.inflate(R.layout.dialog_layout_partite, null);
                            dialogBuilder.setView(dialogView);
                            final TextView message = (TextView) dialogView.findViewById(R.id.message);
                            final TextView crono = (TextView) dialogView.findViewById(R.id.crono);
                            Button chiudi = (Button) dialogView.findViewById(R.id.chiudi);
                            // This local sfida is the dialog's button and hides the activity field
                            // of the same name within this block.
                            Button sfida = (Button) dialogView.findViewById(R.id.sfida);
                            Typeface badaboom =  Typeface.createFromAsset(getAssets(), "badaboom.ttf");
                            message.setTypeface(badaboom);
                            crono.setTypeface(badaboom);
                            chiudi.setTypeface(badaboom);
                            sfida.setTypeface(badaboom);

                            // dt is in seconds and the timer ticks once per second; for example,
                            // dt = 90 gives 90000 ms and about 90 ticks. dt*1000 is an int
                            // product, so it holds up to 2147483 seconds.
                            final CountDownTimer myCountDownTimer = new CountDownTimer(dt*1000, 1000) {

                                // Each tick also prints the formatted time to standard output.
                                public void onTick(long millisUntilFinished) {
                                    SimpleDateFormat df = new SimpleDateFormat("HH : mm : ss");
                                    // Formats the remaining milliseconds as a clock in UTC, so
                                    // the time zone adds nothing: with 90 s left it prints
                                    // "00 : 01 : 30". HH wraps at 24 hours.
                                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                                    String time = df.format(new Date(millisUntilFinished));
                                    System.out.println(time);
                                    crono.setText(time);
                                }

                                // When the count reaches zero, the clock is hidden and the message
                                // changes, but the dialog stays open until chiudi or sfida is
                                // pressed.
                                public void onFinish() {
                                    crono.setVisibility(View.GONE);
                                    message.setText("Adesso puoi continuare a giocare!");
                                }

                            }.start();
                            final AlertDialog alertDialog = dialogBuilder.create();
                            // Not cancelable, so only chiudi and sfida close it, and both cancel
                            // the timer; otherwise the timer would go on updating the dialog's
                            // views after it closes.
                            alertDialog.setCancelable(false);
                            // A transparent window background lets the custom layout's own
                            // background show without the default dialog frame.
                            alertDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                            alertDialog.show();

                            chiudi.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    if (myCountDownTimer != null) {
                                        myCountDownTimer.cancel();
                                    }
                                }
                            });

                            // Leaves the wait dialog and opens the same challenge screen as the
                            // main sfida button.
                            sfida.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog.dismiss();
                                    if (myCountDownTimer != null) {
                                        myCountDownTimer.cancel();
                                    }
                                    Intent intent = new Intent(ProfiloActivity.this, SfidaActivity.class);
                                    startActivity(intent);
                                }
                            });
                        }

                    }
                    catch (JSONException e) {
                        // Parse errors here only show a toast; the profile stays open.
                        Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                }
                catch (UnsupportedEncodingException e) {
                    //Something went wrong occurred
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable throwable) {
                // A network failure only shows a toast, unlike UpdateUser, which closes the
                // activities.
                Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }

    /**
     * Posts to check_domanda8 and shows metti when esito is true or hides it when false. On a
     * parse or network error it shows a toast and leaves metti's visibility unchanged.
     */
    public void CheckMettiLaQuinta() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id", ""));
        client.post(Params.SERVER_URL + "check_domanda8", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito) {
                            metti.setVisibility(View.VISIBLE);
                        } else {
                            metti.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    //Something went wrong occurred
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable throwable) {
                Toast.makeText(ProfiloActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }

    /**
     * Runs every time the activity returns to the foreground, including right after onCreate. The
     * profile values and the visibility of ricarica, metti and ricariche are therefore refreshed
     * after any other screen closes. The four requests run in parallel and can finish in any order.
     */
    @Override
    protected void onPostResume() {
        // super.onPostResume runs first, and then the four requests go out without waiting for
        // each other.
        super.onPostResume();
        UpdateUser();
        CheckRiscuoti();
        CheckMettiLaQuinta();
        CheckRicariche();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the infinite repeat; without it the animator would keep changing the
        // text colour of a destroyed activity's buttons.
        animator.cancel();
        super.onDestroy();
    }

    /**
     * Posts to check_riscuotere and sets ricarica_button to VISIBLE on esito true or GONE on
     * false. Every failure is silent, so the button keeps its layout visibility or the result of
     * the last successful reply.
     */
    public void CheckRiscuoti() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id", ""));
        client.post(Params.SERVER_URL + "check_riscuotere", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito) {
                            ricarica_button.setVisibility(View.VISIBLE);
                        } else {
                            ricarica_button.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    //Something went wrong occurred
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }

    /**
     * Posts to abbassa_media after the user confirms the dialog. On esito true it shows the new
     * media and bonus and confirms with a toast; on false it shows the server's msg text.
     */
    public void AbbassaMedia() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id", ""));
        client.post(Params.SERVER_URL + "abbassa_media", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");
                        // msg is read before the branch, so it must be present even in a
                        // successful reply; without it the JSONException path runs and nothing is
                        // updated.
                        String msg = jsonReturn.getString("msg");
                        if(esito) {
                            String media = jsonReturn.getString("media");
                            String bns = jsonReturn.getString("bonus");
                            mediaValue.setText(media);
                            // Only the text views change; the bonus saved in settings2 stays at
                            // its old value until the next UpdateUser reply rewrites it.
                            bonusValue.setText(bns);
                            Toast.makeText(ProfiloActivity.this, "La tua media adesso è "+media, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The server's message is shown exactly as sent, for the long toast
                            // duration.
                            Toast.makeText(ProfiloActivity.this, msg, Toast.LENGTH_LONG).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    //Something went wrong occurred
                    e.printStackTrace();
                }
            }

            // A network failure gives no feedback, so the media and bonus simply stay unchanged.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }

    /**
     * Posts to check_ricariche and sets ricariche_view_button to VISIBLE on esito true or GONE on
     * false; like CheckRiscuoti, it ignores parse and network failures, so the button keeps its
     * previous state.
     */
    public void CheckRicariche() {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("user_id", settings.getString("user_id", ""));
        client.post(Params.SERVER_URL + "check_ricariche", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String decodedDataUsingUTF8;
                try {
                    decodedDataUsingUTF8 = new String(responseBody, "UTF-8");
                    try {
                        JSONObject jsonReturn = new JSONObject(decodedDataUsingUTF8);
                        Boolean esito = jsonReturn.getBoolean("esito");

                        if (esito) {
                            ricariche_view_button.setVisibility(View.VISIBLE);
                        } else {
                            ricariche_view_button.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (UnsupportedEncodingException e) {
                    //Something went wrong occurred
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable throwable) {

            }

            @Override
            public void onRetry(int retryNo) {
                // Called when request is retried
            }
        });
    }


}
