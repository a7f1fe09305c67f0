/*
 * Adapter for a tappable answer list that also scores each tap. Clicking a row calls Scelta, which
 * records the answer in date and reports the last touch position and the score through the
 * CambioRisposte callback. Scelta then ends the round with Perso or Vinto, after which finita
 * makes further taps ignored. getView colours each row from date. A touch listener stores raw
 * screen coordinates so the click that follows can pass them on. risposteCheck is the caller's
 * list and, in game 2, is emptied in place.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import belnotro.tremarella.R;
import belnotro.tremarella.interfacce.CambioRisposte;
import belnotro.tremarella.model.Risposta;

/**
 * Answer list of games 1 and 2. Tipo 1 (game 1): tap the right answers; all found wins, a wrong
 * one loses. Tipo 2 (game 2): tap the answers from the highest valore down; risposteCheck holds
 * the ones still to find, and the first (highest) scores as "first". A wrong tap loses.
 */
public class Risposte extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    List<Risposta> risposte, risposteCheck;
    CambioRisposte responder;
    /**
     * Answers already tapped; tapping one of them again is ignored.
     */
    List<Risposta> date = new ArrayList<>();
    boolean finita = false;
    /**
     * Raw screen coordinates of the last touch, written by the touch listener before the click
     * handler reads them.
     */
    int xtouch, ytouch;
    Typeface cronos;

    public Risposte(Context context, List<Risposta> risposte, List<Risposta> risposteCheck, CambioRisposte responder, int modalita) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        this.risposte = risposte;
        this.risposteCheck = risposteCheck;
        this.responder = responder;
        cronos = Typeface.createFromAsset(context.getAssets(), "cronospro.ttf");
    }

    /**
     * Order matters: record the pick, report the position, report the score, decide whether the
     * round ended, then redraw so the tapped row takes its colour.
     */
    public void Scelta(Risposta r) {
        if (finita || date.contains(r))
            return;
        date.add(r);
        responder.UpdateXY(xtouch, ytouch);

        boolean giusta, first = false, tutte = true;
        if (r.getTipo() == 1) {
            giusta = r.isCorretta();
            // Game 1 is won only when every correct answer in risposteCheck has been tapped, so
            // the loop checks all of them, not just this pick.
            for (Risposta c : risposteCheck)
                if (c.isCorretta() && !date.contains(c))
                    tutte = false;
        } else {
            // Game 2 example: with remaining valori 30, 20 and 10, a tap on 30 is right and
            // removes it, leaving 20 as the next maximum. A tap on 20 first is wrong and loses.
            // Any answer equal to the maximum counts, so ties are accepted in any order.
            int max = Integer.MIN_VALUE;
            for (Risposta c : risposteCheck)
                max = Math.max(max, c.getValore());
            giusta = r.getValore() == max;
            if (giusta) {
                // first is true only while nothing has been removed, which is the first right tap
                // of the round; this requires risposteCheck to start with the same size as
                // risposte.
                first = risposteCheck.size() == risposte.size();
                risposteCheck.remove(r);
                // getView colours tapped rows by isCorretta, so this is what turns a right game-2
                // pick green.
                r.setCorretta(true);
            }
            tutte = risposteCheck.isEmpty();
        }
        // The score is reported for every pick, right or wrong, before Perso or Vinto.
        responder.UpdateScore(giusta, first, 0);
        if (!giusta) {
            finita = true;
            responder.Perso();
        } else if (tutte) {
            finita = true;
            responder.Vinto();
        }
        notifyDataSetChanged();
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
        // Rows are recycled, so every field below is set again each time; otherwise a reused view
        // would keep another answer's colour, value or listener.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.risposta_item, parent, false);

        final Risposta r = risposte.get(position);
        TextView testo = (TextView) convertView.findViewById(R.id.risposta_testo);
        TextView valore = (TextView) convertView.findViewById(R.id.risposta_valore);
        testo.setTypeface(cronos);
        testo.setText(r.getTesto());

        // Tapped answers turn green or red; in game 2 they also show their valore.
        boolean data = date.contains(r);
        if (data)
            convertView.setBackgroundColor(mContext.getResources().getColor(r.isCorretta() ? R.color.corretta : R.color.errata));
        else
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.colorPrimary));
        valore.setText(String.valueOf(r.getValore()));
        valore.setVisibility(data && r.getTipo() == 2 ? View.VISIBLE : View.GONE);

        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                xtouch = (int) event.getRawX();
                ytouch = (int) event.getRawY();
                // Returning false lets the event continue, so the click listener still fires.
                return false;
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Scelta(r);
            }
        });
        return convertView;
    }
}
