/*
 * Lists the texts of the picked answers in plain one-line rows and offers getMax for scoring. The
 * adapter reads the same list object that was passed in, so changes to it appear after a refresh.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import belnotro.tremarella.model.Risposta;

/**
 * The answers picked so far, in pick order. getMax() is the highest valore among all the
 * question's answers once setTutte gives them (game 3: the most voted), else among the picks.
 */
public class RisposteDateList extends BaseAdapter {

    private LayoutInflater inflater;
    ArrayList<Risposta> risposte, tutte;

    public RisposteDateList(Context context, ArrayList<Risposta> risposte) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.risposte = risposte;
    }

    /**
     * Once set, getMax ignores the picks and scans this list instead.
     */
    public void setTutte(ArrayList<Risposta> tutte) {
        this.tutte = tutte;
    }

    /**
     * Starts from 0, so an empty list or only negative valori give 0. Example: picks worth 5 and
     * 12 give 12, unless setTutte supplied a list whose highest is 20, which gives 20.
     */
    public int getMax() {
        int max = 0;
        for (Risposta r : tutte != null ? tutte : risposte)
            max = Math.max(max, r.getValore());
        return max;
    }

    @Override
    public int getCount() {
        return risposte.size();
    }

    @Override
    public Risposta getItem(int position) {
        return risposte.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their layout; only the text is rewritten below.
        if (convertView == null)
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(risposte.get(position).getTesto());
        return convertView;
    }
}
