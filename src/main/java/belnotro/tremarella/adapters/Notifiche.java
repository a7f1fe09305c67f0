/*
 * Lists Notifica entries, each row showing title, description and time in the cronospro font.
 * getView recycles convertView when given one, since every row uses the same notifica_item layout,
 * and overwrites all three texts so nothing from the previous entry remains. Row ids come from
 * each notification's id.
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
import belnotro.tremarella.model.Notifica;

public class Notifiche extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<Notifica> notifiche;
    ImageLoader imageLoader =AppController.getInstance().getImageLoader();
    private String user_id;


    public Notifiche(Context context, List<Notifica> notifiche, String user_id) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.notifiche = notifiche;
        mContext=context;
        this.user_id=user_id;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return notifiche.size();
    }

    @Override
    public Notifica getItem(int location) {
        return notifiche.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf on the notification id; an id String that is not a number throws
        // NumberFormatException.
        return Long.valueOf(getItem(position).getId());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // With one layout for all rows, any recycled view fits; a new one is inflated only when
        // the list offers none.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.notifica_item, parent, false);

        }

        Notifica r=notifiche.get(position);

        TextView titolo=(TextView)convertView.findViewById(R.id.titolo);
        TextView descrizione=(TextView)convertView.findViewById(R.id.descrizione);
        TextView quando=(TextView)convertView.findViewById(R.id.quando);


        //imposta i font
        Typeface cronos = Typeface.createFromAsset(mContext.getAssets(), "cronospro.ttf");
        // The font is loaded from assets on each call, even for recycled rows.
        titolo.setTypeface(cronos);
        descrizione.setTypeface(cronos);
        quando.setTypeface(cronos);

        titolo.setText(r.getTitolo());
        descrizione.setText(r.getDescrizione());
        quando.setText(r.getQuando());


        return convertView;
    }
}
