/*
 * Binds a list of Sfida records to R.layout.sfida rows for the viewer identified by user_id. Each
 * row shows the opposing side's photo and name, the score with the viewer's side first, and the
 * date. Whether user_id equals guid_sfidante decides which fields are shown and which control
 * appears. While stato is "0", the other side gets an accetta button that posts to SERVER_URL +
 * "accetta_sfida". On a JSON reply whose esito is true, it opens SfidaActionActivity with the
 * id_sfida; on any other outcome it shows the "Errore di rete" toast.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import belnotro.tremarella.R;
import belnotro.tremarella.SfidaActionActivity;
import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.lib.Params;
import belnotro.tremarella.model.Sfida;

public class Sfide extends BaseAdapter {
    /**
     * Shared loader from the AppController singleton; every setImageUrl call in this adapter
     * fetches and caches photos through it.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    private LayoutInflater inflater;
    private List<Sfida> sfide;
    Context mContext;
    /**
     * Compared with each row's guid_sfidante to decide which side the viewer is on; if it is null,
     * the equals calls in getView throw NullPointerException.
     */
    private String user_id;
    public Sfide(Context context, List<Sfida> sfide, String user_id) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sfide = sfide;
        this.mContext = context;
        this.user_id = user_id;
    }

    @Override public boolean isEnabled(int position) { return true; }

    @Override
    public int getCount() {
        return sfide.size();
    }

    @Override
    public Sfida getItem(int location) {
        return sfide.get(location);
    }

    @Override
    public long getItemId(int position) {

        // The id is parsed from the id_sfida string, so "42" gives 42L and a non-numeric id throws
        // NumberFormatException.
        return Long.valueOf(getItem(position).getId_sfida());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is, so every field and visibility below is set again on each
        // call; both branches set accetta and messaggio visibility so no earlier row's state
        // survives.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.sfida, parent, false);
        // Final so the anonymous click listener below can capture this row's record.
        final Sfida s = sfide.get(position);
        CircularNetworkImageView c1 = (CircularNetworkImageView) convertView
                .findViewById(R.id.foto_profilo);
        // The photo is always the other side's: the viewer as sfidante sees img_sfidato, otherwise
        // img_sfidante.
        if(this.user_id.equals(s.getGuid_sfidante()))
            c1.setImageUrl(s.getImg_sfidato(), imageLoader);
        else
            c1.setImageUrl(s.getImg_sfidante(), imageLoader);
        TextView nome = (TextView) convertView.findViewById(R.id.titolo);
        TextView media = (TextView) convertView.findViewById(R.id.descrizione);
        TextView messaggio = (TextView) convertView.findViewById(R.id.messaggio);
        TextView data_ora = (TextView) convertView.findViewById(R.id.data_ora);
        // Scores read from the viewer's side, e.g. p_sfidante "3" and p_sfidato "1" show "3 - 1"
        // to the sfidante and "1 - 3" to the other side.
        if(this.user_id.equals(s.getGuid_sfidante())) {
            nome.setText(s.getSfidato());
            media.setText(s.getP_sfidante() + " - " + s.getP_sfidato());
        }else {
            nome.setText(s.getSfidante());
            media.setText(s.getP_sfidato() + " - " + s.getP_sfidante());
        }
        final Button accetta = (Button) convertView.findViewById(R.id.accetta);
        // The font is created from the asset on every getView call and applied to all four text
        // views plus the button.
        Typeface badaboom = Typeface.createFromAsset(mContext.getAssets(), "badaboom.ttf");
        nome.setTypeface(badaboom); media.setTypeface(badaboom);
        accetta.setTypeface(badaboom); messaggio.setTypeface(badaboom);
        data_ora.setTypeface(badaboom); data_ora.setText(s.getData_ora());
        // Only stato "0" shows anything extra: the sfidante gets messaggio and never the button,
        // the other side gets accetta and never messaggio; a null stato throws here.
        if(this.user_id.equals(s.getGuid_sfidante())) {
            accetta.setVisibility(View.GONE);
            if(s.getStato().equals("0"))
                messaggio.setVisibility(View.VISIBLE);
            else
                messaggio.setVisibility(View.GONE);
        }else{
            messaggio.setVisibility(View.GONE);
            if(s.getStato().equals("0"))
                accetta.setVisibility(View.VISIBLE);
            else
                accetta.setVisibility(View.GONE);
        }

        // A new listener is set on each bind so a recycled button always acts on the record
        // currently shown, not the one it was first built for.
        accetta.setOnClickListener(new View.OnClickListener() {
           public void onClick(View w) {
               AsyncHttpClient client = new AsyncHttpClient();
               RequestParams params = new RequestParams();
               // The guid sent is guid_sfidato taken from the record, not user_id.
               params.put("guid", s.getGuid_sfidato());
               params.put("id_sfida", s.getId_sfida());
               client.post(Params.SERVER_URL + "accetta_sfida", params, new AsyncHttpResponseHandler() {
                   @Override
                   public void onStart() {
                       // called before request is started
                   }

                   @Override
                   public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                       // The raw body is decoded as UTF-8 before JSON parsing; a decoding failure
                       // ends in the same toast as a network error.
                       String decoded_response = "";
                       try {
                           decoded_response = new String(response, "UTF-8");
                           try {
                               JSONObject json = new JSONObject(decoded_response);
                               // getBoolean throws JSONException when esito is missing or not a
                               // boolean, which the catch below turns into the same toast.
                               Boolean esito = json.getBoolean("esito");
                               if (!esito) {
                                   Toast.makeText(mContext, "Errore di rete", Toast.LENGTH_SHORT).show();
                               } else {
                                   String id_sfida = s.getId_sfida();
                                   // Only the id_sfida string is passed on; the opened activity
                                   // gets no other field of the record.
                                   Intent sf = new Intent(mContext, SfidaActionActivity.class);
                                   sf.putExtra("id_sfida", id_sfida);
                                   mContext.startActivity(sf);
                               }
                           } catch (JSONException e) {
                               Toast.makeText(mContext, "Errore di rete", Toast.LENGTH_SHORT).show();
                               e.printStackTrace();
                           }
                       } catch (UnsupportedEncodingException e) {
                           Toast.makeText(mContext, "Errore di rete", Toast.LENGTH_SHORT).show();
                           e.printStackTrace();
                       }
                   }
                   @Override
                   public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                       // Called for non-success status codes and connection errors; the body and
                       // status code are ignored.
                       Toast.makeText(mContext, "Errore di rete", Toast.LENGTH_SHORT).show();
                   }
                   @Override
                   public void onRetry(int retryNo) {
                       // called when request is retried
                   }
               });
           }
       });
        return convertView;

    }

}
