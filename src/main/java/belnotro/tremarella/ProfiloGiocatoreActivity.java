/*
 * Shows another player's profile and lets the current user challenge them. onCreate reads the
 * player id from the intent and sends two separate POST requests. The "user_exist" reply fills the
 * name, statistics and round thumbnail. The "avatar" reply gives one URL per clothing or face
 * layer, and each URL is fetched by a DownloadImageTask into its own stacked ImageView. The
 * challenge button posts to "sfida" and opens SfidaActionActivity with the returned id. Every
 * error shows the same network toast and closes the screen: finishAffinity for the profile
 * request, finish for the avatar and challenge requests.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.lib.Params;

public class ProfiloGiocatoreActivity extends AppCompatActivity {

    /**
     * Taken from the application singleton so thumbnails share its cache; setImageUrl on thumbNail
     * needs this loader.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();


    /**
     * Profile being shown, from the "giocatore_id" extra; user_id is the logged-in account from
     * the "account_data" preferences, or "" when absent.
     */
    String giocatore_id;
    String user_id;
    SharedPreferences settings;
    Typeface badaboom;
    TextView t1, t2, t3, t4, avatar_text;
    TextView mediaValue, puntiValue, bonusValue;
    CircularNetworkImageView thumbNail;

    Button sfida;



    ImageView im1;
    // Avatar

    ImageView faccia, corpo;
    ImageView capelli, sopracciglia, occhi, naso, bocca, cappelli;
    ImageView maglia, pantaloni;


    /**
     * Layer URLs copied from the avatar reply; an empty string means that layer has nothing to
     * download.
     */
    String capelli_url;
    String sopracciglia_url;
    String occhi_url;
    String naso_url;
    String bocca_url;
    String cappelli_url;
    String maglia_url;
    String faccia_url;
    String corpo_url;
    String pantaloni_url;
    String sesso;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profilo_giocatore);
        getSupportActionBar().hide();

        giocatore_id = getIntent().getStringExtra("giocatore_id");
        // A missing or empty id closes the screen at once, and the return stops setup before any
        // request is sent with no id.
        if (giocatore_id == null || giocatore_id.equals("")) {
            finish();
            return;
        }

        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        user_id = settings.getString("user_id", "");

        badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        t1 = (TextView) findViewById(R.id.nickname);
        t1.setTypeface(badaboom);
        t2 = (TextView) findViewById(R.id.textView2);
        t3 = (TextView) findViewById(R.id.textView3);
        t4 = (TextView) findViewById(R.id.textView4);
        avatar_text = (TextView) findViewById(R.id.avatar_text);
        t2.setTypeface(badaboom);
        t3.setTypeface(badaboom);
        t4.setTypeface(badaboom);
        avatar_text.setTypeface(badaboom);

        mediaValue = (TextView) findViewById(R.id.mediaValue);
        puntiValue = (TextView) findViewById(R.id.puntiValue);
        bonusValue = (TextView) findViewById(R.id.bonusValue);
        mediaValue.setTypeface(badaboom);
        puntiValue.setTypeface(badaboom);
        bonusValue.setTypeface(badaboom);


        sfida = (Button) findViewById(R.id.sfida);
        // Hides the challenge button on one's own profile. With no stored user_id the default ""
        // never equals the non-empty giocatore_id, so the button stays visible.
        if (user_id.equals(giocatore_id)) {
            sfida.setVisibility(View.GONE);
        }

        sfida.setTypeface(badaboom);

        im1 = (ImageView) findViewById(R.id.foto_profilo);
        // The layout must declare foto_profilo as a CircularNetworkImageView, or this cast throws
        // ClassCastException.
        thumbNail = (CircularNetworkImageView) im1;


        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid", giocatore_id);

        // Runs on its own, separate from the avatar request sent by CaricaAvatar, so the two
        // replies can arrive in either order.
        client.post(Params.SERVER_URL + "user_exist", params, new AsyncHttpResponseHandler() {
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
                        // getBoolean throws JSONException if "esito" is missing, which the catch
                        // below treats like a negative result.
                        Boolean esito = jsonReturn.getBoolean("esito");
                        if (!esito) {
                            // Errore di rete
                            Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            // finishAffinity also closes the activities below this one that share
                            // its task affinity, not just this screen.
                            finishAffinity();
                        } else {



                            // Any missing key throws JSONException partway through, so fields set
                            // before it keep their new text while the screen closes.
                            t1.setText(jsonReturn.getString("name"));
                            avatar_text.setText("L'AVATAR DI "+jsonReturn.getString("name"));
                            mediaValue.setText(jsonReturn.getString("media"));
                            puntiValue.setText(jsonReturn.getString("score"));
                            // The bonus label is filled from the "partite" value of the reply.
                            bonusValue.setText(jsonReturn.getString("partite"));
                            thumbNail.setImageUrl(jsonReturn.getString("thumbnail"),imageLoader);









                        }
                    }  catch (JSONException e) {
                        // Errore di rete
                        Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finishAffinity();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    // Errore di rete
                    Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finishAffinity();
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finishAffinity();
            }
        });


        // Each tap calls Sfida, which sends a new challenge request; the progress dialog it opens
        // is not cancelable, which blocks further taps until the reply.
        sfida.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sfida();
            }
        });




        //INIZIO SETTING LAYER IMAGE view
        capelli = (ImageView)findViewById(R.id.capelli);
        // The layer views are bound before CaricaAvatar is called, because its success callback
        // hands them to DownloadImageTask.
        sopracciglia = (ImageView)findViewById(R.id.sopracciglia);
        occhi = (ImageView)findViewById(R.id.occhi);
        naso = (ImageView)findViewById(R.id.naso);
        bocca = (ImageView)findViewById(R.id.bocca);
        faccia = (ImageView)findViewById(R.id.faccia);
        corpo = (ImageView)findViewById(R.id.corpo);
        cappelli = (ImageView)findViewById(R.id.cappelli);
        maglia = (ImageView)findViewById(R.id.maglia);
        pantaloni = (ImageView)findViewById(R.id.pantaloni);

        CaricaAvatar(giocatore_id);
    }


    /**
     * Posts the stored user id as the challenger and giocatore_id as the one challenged. On a
     * positive reply it starts SfidaActionActivity with "id_sfida" and finishes this screen;
     * otherwise it toasts and finishes.
     */
    public void Sfida(){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid_sfidante", settings.getString("user_id",""));
        params.put("guid_sfidato", giocatore_id);

        client.post(Params.SERVER_URL + "sfida", params, new AsyncHttpResponseHandler() {

            // One dialog per request, created in onStart and dismissed on every success, error and
            // failure path below.
            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(ProfiloGiocatoreActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();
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
                            // Errore di rete
                            pdia.dismiss();
                            Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {


                            String id_sfida = jsonReturn.getString("id_sfida");


                            // The next activity is started and this one finished before the dialog
                            // is dismissed, so the dialog stays up until the switch is in
                            // progress.
                            Intent sf = new Intent(ProfiloGiocatoreActivity.this, SfidaActionActivity.class);
                            sf.putExtra("id_sfida", id_sfida);
                            startActivity(sf);
                            finish();

                            pdia.dismiss();

                        }
                    }  catch (JSONException e) {
                        // Errore di rete
                        pdia.dismiss();
                        Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    // Errore di rete
                    pdia.dismiss();
                    Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pdia.dismiss();
                Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }
        });

    }

    /**
     * Fetches the avatar layers for guid under a blocking progress dialog, stores every layer URL
     * in the fields, and starts one download per non-empty URL.
     */
    public void CaricaAvatar(String guid){
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("guid",guid);

        client.post(Params.SERVER_URL + "avatar", params, new AsyncHttpResponseHandler() {

            ProgressDialog pdia;

            @Override
            public void onStart() {
                pdia = new ProgressDialog(ProfiloGiocatoreActivity.this);
                pdia.setMessage("Attendere...");
                pdia.setCancelable(false);
                pdia.show();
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
                            // Errore di rete
                            pdia.dismiss();
                            Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                        else{



                            // getString throws if any of these keys is absent, sending the whole
                            // reply to the JSONException branch, so no layer is drawn.
                            capelli_url = jsonReturn.getString("capelli");
                            bocca_url = jsonReturn.getString("bocca");
                            occhi_url = jsonReturn.getString("occhi");
                            naso_url = jsonReturn.getString("naso");
                            faccia_url = jsonReturn.getString("faccia");
                            corpo_url = jsonReturn.getString("corpo");
                            sopracciglia_url = jsonReturn.getString("sopracciglia");
                            sesso = jsonReturn.getString("sesso");
                            cappelli_url = jsonReturn.getString("cappelli");
                            maglia_url = jsonReturn.getString("maglia");
                            pantaloni_url = jsonReturn.getString("pantaloni");


                            // Each layer is checked on its own; a layer with an empty URL keeps
                            // whatever its ImageView already shows.
                            if (!capelli_url.equals(""))
                                new DownloadImageTask(capelli).execute(capelli_url);
                            if (!bocca_url.equals(""))
                                new DownloadImageTask(bocca).execute(bocca_url);
                            if (!occhi_url.equals(""))
                                new DownloadImageTask(occhi).execute(occhi_url);
                            if (!faccia_url.equals(""))
                                new DownloadImageTask(faccia).execute(faccia_url);
                            if (!corpo_url.equals(""))
                                new DownloadImageTask(corpo).execute(corpo_url);
                            if (!sopracciglia_url.equals(""))
                                new DownloadImageTask(sopracciglia).execute(sopracciglia_url);
                            if (!naso_url.equals(""))
                                new DownloadImageTask(naso).execute(naso_url);

                            if (!cappelli_url.equals(""))
                                new DownloadImageTask(cappelli).execute(cappelli_url);

                            if (!maglia_url.equals(""))
                                new DownloadImageTask(maglia).execute(maglia_url);

                            if (!pantaloni_url.equals(""))
                                new DownloadImageTask(pantaloni).execute(pantaloni_url);


                            // The dialog closes as soon as the downloads are started, not when
                            // their images arrive, so layers can appear one by one afterwards.
                            pdia.dismiss();
                        }
                    }  catch (JSONException e) {
                        // Errore di rete
                        pdia.dismiss();
                        Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                        finish();
                        e.printStackTrace();
                    }
                } catch (UnsupportedEncodingException e) {
                    // Errore di rete
                    pdia.dismiss();
                    Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                    finish();
                    e.printStackTrace();
                }
            }

            @Override
            public void onRetry(int retryNo) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                pdia.dismiss();
                Toast.makeText(ProfiloGiocatoreActivity.this, "Errore di rete", Toast.LENGTH_SHORT).show();
                finish();
            }
        });



    }

    /**
     * Downloads one image and decodes it off the UI thread, then sets it on the ImageView given to
     * the constructor.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is used. On any error the bitmap stays null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            // try-with-resources closes the stream whether decoding succeeds or throws.
            try (InputStream in = new URL(urldisplay).openStream()) {
                mIcon11 = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        /**
         * Runs on the UI thread; a null result from a failed download clears the layer's image.
         */
        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

}
