/*
 * Displays pairs of values from Numeri items, two text fields per row in the cronospro font. A
 * recycled row is reused as is since all rows share numeri_item, and both texts are set on every
 * call so stale values are replaced. Row ids come from each item's id.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import belnotro.tremarella.R;
import belnotro.tremarella.model.Numeri;

public class NumeriAdapter extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<Numeri> numeri;
    private String user_id;


    public NumeriAdapter(Context context, List<Numeri> numeri, String user_id) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.numeri = numeri;
        mContext=context;
        this.user_id=user_id;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return numeri.size();
    }

    @Override
    public Numeri getItem(int location) {
        return numeri.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf on the item id; if that id is a String that is not a number, this throws
        // NumberFormatException.
        return Long.valueOf(getItem(position).getId());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.numeri_item, parent, false);

        }

        // Position indexes the list passed to the constructor directly, so changes to that list
        // must be followed by a data-set notification before the view asks again.
        Numeri n=numeri.get(position);
        TextView n1=(TextView)convertView.findViewById(R.id.n1);
        TextView n2=(TextView)convertView.findViewById(R.id.n2);


        //imposta i font
        Typeface cronos = Typeface.createFromAsset(mContext.getAssets(), "cronospro.ttf");
        // The typeface is created from the asset file on every call.
        n1.setTypeface(cronos);
        n2.setTypeface(cronos);

        n1.setText(n.getN1());
        n2.setText(n.getN2());


        return convertView;
    }
}
