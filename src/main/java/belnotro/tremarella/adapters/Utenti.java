/*
 * Binds a list of Utente records to R.layout.utente rows. Each row shows a thumbnail loaded
 * through the shared image loader, the nickname, and a "Media: " line, with the name and media
 * lines in the badaboom font. getItemId uses the user's numeric user_id, so row ids follow the
 * users, not their positions.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import belnotro.tremarella.R;
import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.model.Utente;

public class Utenti extends BaseAdapter {
    /**
     * Shared loader from the AppController singleton; it fetches and caches each row's thumbnail.
     */
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    private LayoutInflater inflater;
    private List<Utente> utenti;
    Context mContext;

    public Utenti(Context context, List<Utente> utenti) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.utenti = utenti;
        this.mContext = context;
    }

    @Override public boolean isEnabled(int position) { return true; }

    @Override
    public int getCount() {
        return utenti.size();
    }

    @Override
    public Utente getItem(int location) {
        return utenti.get(location);
    }

    @Override
    public long getItemId(int position) {

        // The user_id string is parsed as the row id, e.g. "17" gives 17L, and a non-numeric value
        // throws NumberFormatException.
        return Long.valueOf(getItem(position).getUser_id());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their old views, but the image, both texts and the fonts are all set
        // again below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.utente, parent, false);
        Utente u = utenti.get(position);
        CircularNetworkImageView c1 = (CircularNetworkImageView) convertView
                .findViewById(R.id.foto_profilo);
        // Passes the thumbnail URL with the shared loader so the view fetches the image itself.
        c1.setImageUrl(u.getThumbnail(), imageLoader);
        TextView nome = (TextView) convertView.findViewById(R.id.titolo);
        TextView media = (TextView) convertView.findViewById(R.id.descrizione);
            nome.setText(u.getNickname());
            // The media value is appended as it comes from the model, without any formatting.
            media.setText("Media: "+u.getMedia());
        // The font is loaded from the asset on each bind.
        Typeface badaboom = Typeface.createFromAsset(mContext.getAssets(), "badaboom.ttf");
        nome.setTypeface(badaboom); media.setTypeface(badaboom);

        return convertView;

    }

}
