/*
 * Lists Ricarica entries, showing for each the type, the recharge value and when it happened, in
 * the cronospro font. getView reuses convertView when available, since all rows share
 * ricarica_item, and sets all three texts every time so a recycled row shows only the current
 * entry. Row ids come from each entry's id.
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
import belnotro.tremarella.model.Ricarica;

public class Ricariche extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<Ricarica> ricariche;
    ImageLoader imageLoader =AppController.getInstance().getImageLoader();
    private String user_id;


    public Ricariche(Context context, List<Ricarica> ricariche, String user_id) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.ricariche = ricariche;
        mContext=context;
        this.user_id=user_id;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return ricariche.size();
    }

    @Override
    public Ricarica getItem(int location) {
        return ricariche.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf on the entry id; an id String that is not a number throws
        // NumberFormatException.
        return Long.valueOf(getItem(position).getId());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.ricarica_item, parent, false);

        }

        Ricarica r=ricariche.get(position);

        // The type is shown in the titolo view and the recharge value in the descrizione view.
        TextView tipo=(TextView)convertView.findViewById(R.id.titolo);
        TextView ricarica=(TextView)convertView.findViewById(R.id.descrizione);
        TextView quando=(TextView)convertView.findViewById(R.id.quando);


        //imposta i font
        Typeface cronos = Typeface.createFromAsset(mContext.getAssets(), "cronospro.ttf");
        // The font asset is loaded again on every call.
        tipo.setTypeface(cronos);
        ricarica.setTypeface(cronos);
        quando.setTypeface(cronos);

        tipo.setText(r.getTipo());
        ricarica.setText(r.getRicarica());
        quando.setText(r.getQuando());


        return convertView;
    }
}
