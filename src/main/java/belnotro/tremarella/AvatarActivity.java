/*
 * Lets the stored user build a layered avatar: on start it asks the server for the user's score,
 * which decides how many category buttons get enabled, and it loads the saved avatar by
 * downloading an image into each stacked ImageView layer. Tapping a category button opens a
 * dialog. Its grid fills from the server with that category's options for the current sex, and
 * picking one downloads the image into the matching layer and posts the choice back. Flipping the
 * sex toggle posts the change and then reloads the whole avatar. Every request carries the guid
 * that onCreate reads from preferences, and all dialogs share one item list and one adapter.
 */
package belnotro.tremarella;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.adapters.ElementiAvatarAdapter;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.ElementoAvatar;

public class AvatarActivity extends AppCompatActivity {

    /**
     * One ImageView per avatar layer. CaricaAvatar and the grid click handler choose among them by
     * category name and fill them through DownloadImageTask.
     */
    ImageView capelli;
    ImageView sopracciglia;
    ImageView occhi;
    ImageView naso;
    ImageView bocca;
    ImageView faccia;
    ImageView corpo;
    ImageView cappelli;
    ImageView maglia;
    ImageView pantaloni;
    /**
     * User id read from the "account_data" preferences in onCreate, an empty string if none was
     * stored. Every request in this class sends it as "guid".
     */
    String guid;

    /**
     * Filled from the "avatar" response in CaricaAvatar and only read there, to decide which
     * layers to download. An empty string means the user has no item for that layer.
     */
    String capelli_url;
    String sopracciglia_url;
    String occhi_url;
    String naso_url;
    String bocca_url;
    String faccia_url;
    String corpo_url;
    /**
     * Set only by CaricaAvatar from the server's reply. The sex listener, CaricaElementi and
     * UpdateAvatar each declare a local variable with this name, so they never read or write this
     * field.
     */
    String sesso;
    String cappelli_url;
    String maglia_url;
    String pantaloni_url;

    /**
     * CheckPunteggio only ever calls setEnabled(true) on these buttons. No code here disables
     * them.
     */
    Button capelli_button;
    Button sopracciglia_button;
    Button occhi_button;
    Button naso_button;
    Button bocca_button;
    Button faccia_button;
    Button corpo_button;
    Button cappelli_button;
    Button maglia_button;
    Button pantaloni_button;

    /**
     * Checked means "donna" and unchecked means "uomo". CaricaElementi and UpdateAvatar read it at
     * call time to choose the "sesso" parameter, and CaricaAvatar sets it from the saved avatar.
     */
    ToggleButton sex;

    GridView gridView;
    /**
     * Shared backing list of the single adapter. CaricaElementi clears and refills it for each
     * dialog, and the grid click handler indexes it by position, so its order must match what the
     * grid shows.
     */
    List<ElementoAvatar> elementiAvatar = new ArrayList<ElementoAvatar>( );
    ElementiAvatarAdapter elementiAvatarAdapter;
    /**
     * Kept as a field but read only once, in onCreate, to get the user id.
     */
    SharedPreferences settings;

    TextView titolo;
    TextView messaggio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar);

        getSupportActionBar().hide();

        // Font loaded once from assets and applied to the title, the sex toggle and all ten
        // category buttons.
        Typeface badaboom = Typeface.createFromAsset(getAssets(), "badaboom.ttf");

        // A missing "user_id" key yields an empty guid, which is still sent as-is to the server in
        // every request below.
        settings = getSharedPreferences("account_data", MODE_PRIVATE);
        guid = settings.getString("user_id", "");

        titolo = (TextView) findViewById(R.id.titolo);
        sex = (ToggleButton) findViewById(R.id.sex);

        titolo.setTypeface(badaboom);
        sex.setTypeface(badaboom);

        capelli = (ImageView) findViewById( R.id.capelli );
        sopracciglia = (ImageView) findViewById( R.id.sopracciglia );
        occhi = (ImageView) findViewById( R.id.occhi );
        naso = (ImageView) findViewById( R.id.naso );
        bocca = (ImageView) findViewById( R.id.bocca );
        faccia = (ImageView) findViewById( R.id.faccia );
        corpo = (ImageView) findViewById( R.id.corpo );
        cappelli = (ImageView) findViewById( R.id.cappelli );
        maglia = (ImageView) findViewById( R.id.maglia );
        pantaloni = (ImageView) findViewById( R.id.pantaloni );

        capelli_button = ( Button ) findViewById( R.id.capelli_button );
        sopracciglia_button = ( Button ) findViewById( R.id.sopracciglia_button );
        occhi_button = ( Button ) findViewById( R.id.occhi_button );
        naso_button = ( Button ) findViewById( R.id.naso_button );
        bocca_button = ( Button ) findViewById( R.id.bocca_button );
        faccia_button = ( Button ) findViewById( R.id.faccia_button );
        corpo_button = ( Button ) findViewById( R.id.corpo_button );
        cappelli_button = ( Button ) findViewById( R.id.cappelli_button );
        maglia_button = ( Button ) findViewById( R.id.maglia_button );
        pantaloni_button = ( Button ) findViewById( R.id.pantaloni_button );

        capelli_button.setTypeface(badaboom);
        sopracciglia_button.setTypeface(badaboom);
        occhi_button.setTypeface(badaboom);
        naso_button.setTypeface(badaboom);
        bocca_button.setTypeface(badaboom);
        faccia_button.setTypeface(badaboom);
        corpo_button.setTypeface(badaboom);
        cappelli_button.setTypeface(badaboom);
        maglia_button.setTypeface(badaboom);
        pantaloni_button.setTypeface(badaboom);

        // Created once over the shared list. Each dialog built by CaricaElementi attaches its
        // fresh GridView to this same adapter instead of making a new one.
        elementiAvatarAdapter = new ElementiAvatarAdapter( AvatarActivity.this, elementiAvatar);

        //corpo
        corpo_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The category string passed here serves as the "elemento" request parameter and
                // also as the key the grid click handler uses to pick a layer. Each button
                // listener below follows the same pattern, and its name must match one of the ten
                // names tested in that handler.
                CaricaElementi("corpo");
            }
        });

        //capelli
        capelli_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("capelli");
            }
        });

        //occhi
        occhi_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("occhi");
            }
        });

        //naso
        naso_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("naso");
            }
        });

        //bocca
        bocca_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("bocca");
            }
        });

        //faccia
        faccia_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("faccia");
            }
        });

        //sopracciglia
        sopracciglia_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("sopracciglia");
            }
        });

        //cappelli
        cappelli_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("cappelli");
            }
        });

        //maglia
        maglia_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("maglia");
            }
        });

        //pantaloni
        pantaloni_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaricaElementi("pantaloni");
            }
        });

        // setChecked from code also fires this listener when the state actually changes. So when
        // CaricaAvatar switches the toggle to match the saved sex, this posts that same sex back
        // and triggers one more reload. The second reload finds the toggle already matching, so no
        // further event fires.
        sex.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener( ) {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {

                // Local variable, not the field of the same name. Unchecked maps to "uomo" and
                // checked to "donna".
                String sesso = "uomo";
                if ( isChecked ) {

                    sesso = "donna";

                }

                CambiaSessoAvatar( sesso );
            }
        } );

        // Both calls are asynchronous and return at once. Their responses can arrive in either
        // order, and neither depends on the other.
        CheckPunteggio( );
        CaricaAvatar( guid );
    }

    /**
     * Posts guid and the new sex to "change_sex_avatar". Only when the reply's "esito" is true
     * does it reload the avatar, so the layers show the images for the new sex. On any failure it
     * only shows a toast and leaves the toggle where the user put it, so toggle and server can
     * disagree until the next load.
     */
    public void CambiaSessoAvatar( String sesso ) {

        AsyncHttpClient client = new AsyncHttpClient( );
        RequestParams params = new RequestParams( );

        params.put( "guid", guid );
        params.put( "sesso", sesso );

        client.post( Params.SERVER_URL + "change_sex_avatar", params, new AsyncHttpResponseHandler( ) {
            @Override
            public void onStart( ) {
            }

            @Override
            public void onSuccess( int statusCode, Header[] headers, byte[ ] responseBody ) {

                try {

                    // UTF-8 is a charset every Java runtime must support, so the
                    // UnsupportedEncodingException branch is not reached in practice for this
                    // name.
                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );

                    try {

                        JSONObject jsonReturn = new JSONObject( decodedDataUsingUTF8 );
                        // getBoolean throws JSONException if "esito" is missing or not a boolean.
                        // The catch below turns that into the same network-error toast as a false
                        // result.
                        Boolean esito = jsonReturn.getBoolean( "esito" );

                        if( !esito ) {

                            Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                        } else {

                            CaricaAvatar( guid );

                        }

                    } catch( JSONException e ) {

                        Toast.makeText(AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                        e.printStackTrace( );

                    }

                } catch( UnsupportedEncodingException e ) {

                    Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                    e.printStackTrace( );

                }

            }

            @Override
            public void onFailure( int statusCode, Header[ ] headers, byte[ ] responseBody, Throwable error ) {

                // Reached on an HTTP error status or a transport failure. Like the JSON error
                // cases, it gives the user only a toast and keeps the activity open.
                Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

            }

            @Override
            public void onRetry( int retryNo ) {
            }

        } );

    }

    /**
     * Builds the picker dialog, attaches its grid to the shared adapter, empties the list, starts
     * the request and shows the dialog right away without waiting. The grid stays empty until
     * onSuccess refills the list and notifies the adapter. The click listener keeps the final
     * elemento so a tap knows which layer to update and which category to post.
     */
    public void CaricaElementi( final String elemento ) {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( AvatarActivity.this, R.style.myDialog );
        LayoutInflater inflater = LayoutInflater.from( AvatarActivity.this );
        View dialogView = inflater.inflate( R.layout.dialog_avatar, null );
        dialogBuilder.setView( dialogView );

        // The field is overwritten with the new dialog's grid on every call, so it only ever
        // refers to the most recently opened dialog.
        gridView = (GridView) dialogView.findViewById( R.id.gridView1 );

        gridView.setAdapter( elementiAvatarAdapter );

        // Emptied before the request so options from a previously opened category cannot mix with
        // the ones about to be added by onSuccess.
        elementiAvatar.clear( );

        AsyncHttpClient client = new AsyncHttpClient( );
        RequestParams params = new RequestParams( );

        params.put( "elemento", elemento );

        // Sex is taken from the toggle when the dialog opens. Flipping it later has no effect on
        // the options already requested.
        String sesso = "uomo";
        if( sex.isChecked( ) ) {

            sesso = "donna";

        }

        params.put( "sesso", sesso );

        client.post( Params.SERVER_URL + "elementi_avatar", params, new AsyncHttpResponseHandler( ) {

            // Each request gets its own progress dialog, created in onStart and dismissed on every
            // exit path of onSuccess and onFailure.
            ProgressDialog pdia;

            @Override
            public void onStart( ) {

                pdia = new ProgressDialog( AvatarActivity.this );
                pdia.setMessage( "Attendere..." );
                // Not cancelable, so the user cannot dismiss it with back and must wait for the
                // request to end.
                pdia.setCancelable( false );
                pdia.show( );

            }

            @Override
            public void onSuccess( int statusCode, Header[ ] headers, byte[ ] responseBody ) {

                try {

                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );

                    try {

                        JSONObject jsonReturn = new JSONObject( decodedDataUsingUTF8 );
                        Boolean esito = jsonReturn.getBoolean( "esito" );

                        // Unlike the sex change and the avatar update, a failure while loading
                        // options closes the whole activity through finish().
                        if( !esito ) {

                            pdia.dismiss( );

                            Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                            finish( );

                        } else {

                            // "elementi" is fetched as a string and parsed again as an array. Each
                            // entry must carry string "id" and "url" keys, or getString throws and
                            // the catch closes the activity. A reply with two entries adds two
                            // items at positions 0 and 1, which the grid then shows as two cells.
                            JSONArray jsonElementi = new JSONArray( jsonReturn.getString( "elementi" ) );

                            for( int j = 0; j < jsonElementi.length( ); j++ ) {

                                ElementoAvatar e = new ElementoAvatar( );
                                JSONObject elemento = jsonElementi.getJSONObject( j );


                                e.setId( elemento.getString( "id" ) );
                                e.setUrl( elemento.getString( "url" ) );

                                elementiAvatar.add( e );

                            }

                            // Notified once after the whole loop, so the grid redraws once with
                            // the full set instead of once per item.
                            elementiAvatarAdapter.notifyDataSetChanged( );

                            pdia.dismiss( );

                        }

                    } catch( JSONException e ) {

                        pdia.dismiss( );
                        Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );
                        finish( );
                        e.printStackTrace( );

                    }

                } catch( UnsupportedEncodingException e ) {

                    pdia.dismiss( );
                    Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );
                    finish( );
                    e.printStackTrace( );

                }

            }

            @Override
            public void onFailure( int statusCode, Header[ ] headers, byte[ ] responseBody, Throwable error ) {

                pdia.dismiss( );
                Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );
                finish( );

            }

            @Override
            public void onRetry( int retryNo ) {
            }

        } );

        // Shown right after the request is queued, before any response, so it first appears empty
        // over the progress dialog.
        final AlertDialog alertDialog = dialogBuilder.create( );
        alertDialog.setCancelable( true );
        // Transparent window background, so only the background drawn by the dialog's own layout
        // is visible.
        alertDialog.getWindow( ).setBackgroundDrawableResource( android.R.color.transparent );

        alertDialog.show( );

        // The tapped position indexes elementiAvatar directly. This holds only because the adapter
        // was built over that same list.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener( ) {

            @Override
            public void onItemClick( AdapterView<?> parent, View v, int position, long id ) {

                ElementoAvatar ne = elementiAvatar.get( position );

                // Picks the layer by the category captured when the dialog opened. A name outside
                // these ten downloads nothing but is still posted by UpdateAvatar below.
                if( elemento.equals( "capelli" ) ) {

                    // A new task is made for each download because an AsyncTask instance can be
                    // executed only once.
                    new DownloadImageTask( capelli ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "corpo" ) ) {

                    new DownloadImageTask( corpo ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "faccia" ) ) {

                    new DownloadImageTask( faccia ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "sopracciglia" ) ) {

                    new DownloadImageTask( sopracciglia ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "occhi" ) ) {

                    new DownloadImageTask( occhi ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "naso" ) ) {

                    new DownloadImageTask( naso ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "bocca" ) ) {

                    new DownloadImageTask( bocca ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "cappelli" ) ) {

                    new DownloadImageTask( cappelli ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "maglia" ) ) {

                    new DownloadImageTask( maglia ).execute( ne.getUrl( ) );

                } else if( elemento.equals( "pantaloni" ) ) {

                    new DownloadImageTask( pantaloni ).execute( ne.getUrl( ) );

                }

                // Sends the chosen item's id, not its URL, as "file". The image is already
                // downloading for display before the server confirms, so if the server rejects the
                // change the new image stays on screen and the user sees only a toast.
                UpdateAvatar( elemento, ne.getId( ) );

                // Closing here ends the dialog after one choice. Its grid and this listener are
                // not reused, because the next button tap builds a new dialog.
                alertDialog.dismiss( );

            }

        });

    }

    /**
     * Saves one layer choice for the user by posting guid, category, item id and the current sex
     * to "update_avatar". A true "esito" needs no further action, because the picture was already
     * updated locally before this call.
     */
    public void UpdateAvatar( final String elemento, String file ) {

        AsyncHttpClient client = new AsyncHttpClient( );
        RequestParams params = new RequestParams( );

        params.put( "guid", guid );
        params.put( "elemento", elemento );
        params.put( "file", file );

        String sesso = "uomo";
        if( sex.isChecked( ) ) {

            sesso = "donna";

        }

        params.put( "sesso", sesso );

        // The response is only checked for errors to report. Nothing on screen is rolled back or
        // reloaded when the reply is false or fails.
        client.post( Params.SERVER_URL + "update_avatar", params, new AsyncHttpResponseHandler( ) {
            @Override
            public void onStart( ) {
            }

            @Override
            public void onSuccess( int statusCode, Header[ ] headers, byte[ ] responseBody ) {

                try {

                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );

                    try {

                        JSONObject jsonReturn = new JSONObject( decodedDataUsingUTF8 );
                        Boolean esito = jsonReturn.getBoolean( "esito" );

                        if( !esito ) {

                            Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                        }

                    } catch( JSONException e ) {

                        Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                        e.printStackTrace( );

                    }

                } catch( UnsupportedEncodingException e ) {

                    Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                    e.printStackTrace( );

                }

            }

            @Override
            public void onFailure( int statusCode, Header[ ] headers, byte[ ] responseBody, Throwable error ) {

                Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

            }

            @Override
            public void onRetry( int retryNo ) {
            }
        } );

    }

    /**
     * The parameter shadows the guid field, and every caller passes that field. It fetches the
     * user's saved avatar, sets the sex toggle, and starts one image download per layer. Any error
     * closes the activity.
     */
    public void CaricaAvatar( String guid ) {

        AsyncHttpClient client = new AsyncHttpClient( );
        RequestParams params = new RequestParams( );

        params.put( "guid", guid );

        client.post( Params.SERVER_URL + "avatar", params, new AsyncHttpResponseHandler( ) {

            ProgressDialog pdia;

            @Override
            public void onStart( ) {

                pdia = new ProgressDialog( AvatarActivity.this );
                pdia.setMessage( "Attendere..." );
                pdia.setCancelable( false );
                pdia.show( );

            }

            @Override
            public void onSuccess( int statusCode, Header[ ] headers, byte[ ] responseBody ) {

                try {

                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );

                    try {

                        JSONObject jsonReturn = new JSONObject( decodedDataUsingUTF8 );
                        Boolean esito = jsonReturn.getBoolean( "esito" );

                        if( !esito ) {

                            pdia.dismiss( );

                            Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                            finish( );

                        } else {

                            // All eleven keys are read with getString, so if any is missing a
                            // JSONException is thrown. The catch then treats it as a network error
                            // and finishes the activity, and no layer is loaded.
                            capelli_url = jsonReturn.getString( "capelli" );
                            bocca_url = jsonReturn.getString( "bocca" );
                            occhi_url = jsonReturn.getString( "occhi" );
                            naso_url = jsonReturn.getString( "naso" );
                            faccia_url = jsonReturn.getString( "faccia" );
                            corpo_url = jsonReturn.getString( "corpo" );
                            sopracciglia_url = jsonReturn.getString( "sopracciglia" );
                            sesso = jsonReturn.getString( "sesso" );
                            cappelli_url = jsonReturn.getString( "cappelli" );
                            maglia_url = jsonReturn.getString( "maglia" );
                            pantaloni_url = jsonReturn.getString( "pantaloni" );

                            // Changing the toggle here fires the sex listener whenever the state
                            // differs from before, which posts this same sex back to the server
                            // and starts another CaricaAvatar. For example, a saved "donna" with
                            // the toggle still off causes one extra round trip.
                            if( sesso.equals( "donna" ) ) {

                                sex.setChecked( true );

                            } else {

                                sex.setChecked( false );

                            }

                            // An empty URL means the user has no item for this layer. The download
                            // is skipped and the ImageView keeps whatever image the layout gives
                            // it.
                            if( !capelli_url.equals( "" ) ) {

                                new DownloadImageTask( capelli ).execute( capelli_url );

                            }

                            if( !bocca_url.equals( "" ) ) {

                                new DownloadImageTask( bocca ).execute( bocca_url );

                            }

                            if( !occhi_url.equals( "" ) ) {

                                new DownloadImageTask( occhi ).execute( occhi_url );

                            }

                            if( !faccia_url.equals( "" ) ) {

                                new DownloadImageTask( faccia ).execute( faccia_url );

                            }

                            if( !corpo_url.equals( "" ) ) {

                                new DownloadImageTask( corpo ).execute( corpo_url );

                            }

                            if( !sopracciglia_url.equals( "" ) ) {

                                new DownloadImageTask( sopracciglia ).execute( sopracciglia_url );

                            }

                            if( !naso_url.equals( "" ) ) {

                                new DownloadImageTask( naso ).execute( naso_url );

                            }

                            // These three layers have no empty check. For an empty value, building
                            // the URL throws inside doInBackground, null is returned, and
                            // onPostExecute clears that layer's image.
                            new DownloadImageTask( cappelli ).execute( cappelli_url );
                            new DownloadImageTask( maglia ).execute( maglia_url );
                            new DownloadImageTask( pantaloni ).execute( pantaloni_url );

                            // Dismissed once the downloads are queued, not when they finish, so
                            // the layers can still appear one by one afterward.
                            pdia.dismiss( );

                        }

                    } catch( JSONException e ) {

                        pdia.dismiss( );

                        Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                        finish( );

                        e.printStackTrace( );

                    }

                } catch( UnsupportedEncodingException e ) {

                    pdia.dismiss( );

                    Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                    finish( );

                    e.printStackTrace( );

                }

            }

            @Override
            public void onFailure( int statusCode, Header[ ] headers, byte[ ] responseBody, Throwable error ) {

                pdia.dismiss( );

                Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                finish( );

            }

            @Override
            public void onRetry( int retryNo ) {
            }

        } );

    }

    /**
     * Checks the user's score with "user_exist" and enables category buttons in steps of five
     * points. A false "esito" or any error calls finishAffinity, which closes this activity and
     * the ones below it in the same task rather than just this one.
     */
    public void CheckPunteggio( ) {

        AsyncHttpClient client = new AsyncHttpClient( );
        RequestParams params = new RequestParams( );

        params.put( "guid", guid );

        client.post( Params.SERVER_URL + "user_exist", params, new AsyncHttpResponseHandler( ) {

            @Override
            public void onStart( ) {

            }

            @Override
            public void onSuccess( int statusCode, Header[ ] headers, byte[ ] responseBody ) {

                try {
                    String decodedDataUsingUTF8 = new String( responseBody, "UTF-8" );

                    try {

                        JSONObject jsonReturn = new JSONObject( decodedDataUsingUTF8 );
                        Boolean esito = jsonReturn.getBoolean( "esito" );

                        if( !esito ) {

                            Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                            finishAffinity( );

                        } else {

                            // The score comes as a string and is turned into an int.
                            int punteggio = Integer.valueOf( jsonReturn.getString( "score" ) );

                            // Each step of five points unlocks one more button, in the order
                            // faccia, capelli, sopracciglia, occhi, naso, bocca, corpo, cappelli,
                            // maglia, pantaloni. A score of 27 falls in the over 25 and up to 30
                            // branch, which enables the first five buttons, faccia through naso.
                            // Any score of 10 or less, including zero or a negative value, enables
                            // only faccia, and any score over 50 enables all ten.
                            if( punteggio <= 10 ) {

                                faccia_button.setEnabled( true );

                            } else if( punteggio > 10 && punteggio <= 15 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );

                            } else if( punteggio > 15 && punteggio <= 20 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );

                            } else if( punteggio > 20 && punteggio <= 25 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );

                            } else if( punteggio > 25 && punteggio <= 30 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );
                                naso_button.setEnabled( true );

                            } else if( punteggio > 30 && punteggio <= 35 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );
                                naso_button.setEnabled( true );
                                bocca_button.setEnabled( true );

                            } else if( punteggio > 35 && punteggio <= 40 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );
                                naso_button.setEnabled( true );
                                bocca_button.setEnabled( true );
                                corpo_button.setEnabled( true );

                            } else if( punteggio > 40 && punteggio <= 45 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );
                                naso_button.setEnabled( true );
                                bocca_button.setEnabled( true );
                                corpo_button.setEnabled( true );
                                cappelli_button.setEnabled( true );

                            } else if( punteggio > 45 && punteggio <= 50 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );
                                naso_button.setEnabled( true );
                                bocca_button.setEnabled( true );
                                corpo_button.setEnabled( true );
                                cappelli_button.setEnabled( true );
                                maglia_button.setEnabled( true );

                            } else if( punteggio > 50 ) {

                                faccia_button.setEnabled( true );
                                capelli_button.setEnabled( true );
                                sopracciglia_button.setEnabled( true );
                                occhi_button.setEnabled( true );
                                naso_button.setEnabled( true );
                                bocca_button.setEnabled( true );
                                corpo_button.setEnabled( true );
                                cappelli_button.setEnabled( true );
                                maglia_button.setEnabled( true );
                                pantaloni_button.setEnabled( true );

                            }

                        }

                    } catch( JSONException e ) {

                        Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                        finishAffinity( );

                        e.printStackTrace( );

                    }

                } catch( UnsupportedEncodingException e ) {

                    Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                    finishAffinity( );

                    e.printStackTrace( );

                }

            }

            @Override
            public void onFailure( int statusCode, Header[ ] headers, byte[ ] responseBody, Throwable error ) {

                Toast.makeText( AvatarActivity.this, "Errore di rete", Toast.LENGTH_SHORT ).show( );

                finishAffinity( );

            }

            @Override
            public void onRetry( int retryNo ) {
            }

        } );

    }

    /**
     * Loads one bitmap from a URL off the UI thread and then sets it on the ImageView given to the
     * constructor. Several tasks for the same layer can run at once, and whichever finishes last
     * sets the image that stays.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView bmImage;

        public DownloadImageTask( ImageView bmImage ) {

            this.bmImage = bmImage;

        }

        protected Bitmap doInBackground( String... urls ) {

            // Only the first URL passed to execute is used. Every call in this class passes
            // exactly one.
            String urldisplay = urls[ 0 ];

            Bitmap mIcon11 = null;

            // try-with-resources closes the stream even when decoding fails. Any exception,
            // whether a malformed URL, a network error or a read failure, is logged and leaves the
            // result null.
            try( InputStream in = new URL( urldisplay ).openStream( ) ) {

                mIcon11 = BitmapFactory.decodeStream( in );

            } catch( Exception e ) {

                Log.e( "Error", e.getMessage( ) );
                e.printStackTrace( );

            }

            // Null when the download failed, or when BitmapFactory could not decode the bytes as
            // an image.
            return mIcon11;

        }

        /**
         * Runs on the UI thread, so touching the view here is allowed. A null result clears the
         * layer rather than keeping its previous picture.
         */
        protected void onPostExecute( Bitmap result ) {

            bmImage.setImageBitmap( result );

        }
    }

}
