/*
 * Feeds a fixed TipoRicarica array to a spinner-style widget, showing each entry's name in the
 * cronospro font. It uses R.layout.ricarica_tipo for the selected item and
 * R.layout.ricarica_tipo_drop for the open list.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import belnotro.tremarella.R;
import belnotro.tremarella.model.TipoRicarica;

public class TipoRicariche extends ArrayAdapter<TipoRicarica>{
    private LayoutInflater inflater;
    /**
     * The count, items and text come from this array directly, not through ArrayAdapter's own
     * copy.
     */
    private TipoRicarica values[];
    private Context context;

    public TipoRicariche(Context context, int textViewResourceId, TipoRicarica[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.values = objects;
    }

    @Override
    public int getCount(){
        return values.length;
    }

    @Override
    public TipoRicarica getItem(int position){
        return values[position];
    }

    @Override
    public long getItemId(int position){
        // The position is the id, because TipoRicarica exposes no id used here.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Builds the closed, selected view; getDropDownView below does the same for the open
            // list's rows.
            convertView = inflater.inflate(R.layout.ricarica_tipo, parent, false);
        }
        TextView content = (TextView) convertView.findViewById(R.id.content);
        content.setText(values[position].getName());
        // The font is created from the asset on each call, for both views.
        Typeface cronos = Typeface.createFromAsset(context.getAssets(), "cronospro.ttf");
        content.setTypeface(cronos);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // Uses its own layout for the open list, but still expects a TextView with id content
            // inside it.
            convertView = inflater.inflate(R.layout.ricarica_tipo_drop, parent, false);
        }
        TextView content = (TextView) convertView.findViewById(R.id.content);
        content.setText(values[position].getName());
        Typeface cronos = Typeface.createFromAsset(context.getAssets(), "cronospro.ttf");
        content.setTypeface(cronos);
        return convertView;
    }


}
