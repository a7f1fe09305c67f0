/*
 * Shows a fixed number of rows, each holding a spinner over the texts of all answers, and records
 * in scelte which index each row has chosen. Every entry of scelte starts at zero, so each spinner
 * opens on the first entry. When the user picks a different entry, the row's index is updated and
 * the callback receives the row and the chosen answer. getItem returns the answer a row currently
 * points to.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

import belnotro.tremarella.R;
import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.model.Risposta;

/**
 * nrisposte rows, each a dropdown over the same answers (index 0 is the caller's "Scegli una
 * risposta" placeholder). A new pick is reported with SetRisposaData(row, answer).
 */
public class RisposteDateDropdown extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    ArrayList<Risposta> risposte;
    int nrisposte;
    CambioRisposte responder;
    /**
     * One index into risposte per row; a new int array is all zeros.
     */
    int[] scelte;

    public RisposteDateDropdown(Context context, ArrayList<Risposta> risposte, int nrisposte, CambioRisposte responder) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.risposte = risposte;
        this.nrisposte = nrisposte;
        this.responder = responder;
        scelte = new int[nrisposte];
    }

    @Override
    public int getCount() {
        return nrisposte;
    }

    @Override
    public Risposta getItem(int position) {
        return risposte.get(scelte[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh view is inflated every time instead of reusing convertView, so each row gets a
        // new spinner and a listener bound to its own position.
        View view = inflater.inflate(R.layout.risposta_dropdown_item, parent, false);
        Spinner spinner = (Spinner) view.findViewById(R.id.risposta_spinner);

        ArrayList<String> testi = new ArrayList<>();
        for (Risposta r : risposte)
            testi.add(r.getTesto());
        ArrayAdapter<String> opzioni = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, testi);
        opzioni.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(opzioni);
        // Restores the row's earlier choice, so a row rebuilt while scrolling shows its pick
        // rather than index 0.
        spinner.setSelection(scelte[position], false);

        // The spinner also reports its starting selection; only a change is passed on.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int i, long id) {
                if (i != scelte[position]) {
                    scelte[position] = i;
                    // Example: row 2 moves from index 0 to 3, so scelte[2] becomes 3 and the
                    // callback receives (2, risposte.get(3)).
                    responder.SetRisposaData(position, risposte.get(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return view;
    }
}
