/*
 * Renders a list of UtenteRicarica rows, each with a thumbnail, nickname, a "Ricariche Vinte"
 * count and a medal for the first three places. getView inflates the giocatore_ricarica layout
 * fresh on every call, reads the user at that position from the list passed to the constructor,
 * and sets the badaboom font loaded from assets. Row ids are taken from each user's id, not from
 * the position.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import belnotro.tremarella.R;
import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.model.UtenteRicarica;

public class GiocatoriRicariche extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<UtenteRicarica> utenti;
    ImageLoader imageLoader =AppController.getInstance().getImageLoader();

    public GiocatoriRicariche(Context context, List<UtenteRicarica> utenti) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.utenti = utenti;
        mContext=context;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return utenti.size();
    }

    @Override
    public UtenteRicarica getItem(int location) {
        return utenti.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf on the user id; if that id is a String that is not a number, this throws
        // NumberFormatException.
        return Long.valueOf(getItem(position).getUser_id());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is ignored, so each row starts from a freshly inflated layout; attachToRoot
        // false leaves adding it to the list view.
        View view = inflater.inflate(R.layout.giocatore_ricarica, parent, false);
        UtenteRicarica u=null;

        u=utenti.get(position);


        CircularNetworkImageView c1=(CircularNetworkImageView)view.findViewById(R.id.foto_profilo);
        c1.setImageUrl(u.getThumbnail(),imageLoader);

        TextView nome=(TextView)view.findViewById(R.id.titolo);
        TextView media=(TextView)view.findViewById(R.id.descrizione);


        ImageView medaglia=(ImageView)view.findViewById(R.id.medaglia);

        nome.setText(u.getNickname());
        media.setText("Ricariche Vinte: "+u.getRicariche());

        // Only the first matching flag in the order first, second, third picks the medal; a row
        // with none hides the icon with GONE, so it takes no space.
        if(u.getFirst())
            {
                medaglia.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oro));
                medaglia.setVisibility(View.VISIBLE);
            }
            else if(u.getSecond())
            {
                medaglia.setImageDrawable(mContext.getResources().getDrawable(R.drawable.argento));
                medaglia.setVisibility(View.VISIBLE);
            } else if(u.getThird())
            {
                medaglia.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bronzo));
                medaglia.setVisibility(View.VISIBLE);
            }
         else
                medaglia.setVisibility(View.GONE);



        //imposta i font
        Typeface badaboom = Typeface.createFromAsset(mContext.getAssets(), "badaboom.ttf");
        // The font is loaded from the asset file on each call and applied to the two texts; this
        // row has no score field.
        nome.setTypeface(badaboom);
        media.setTypeface(badaboom);

        return view;
    }
}
