/*
 * Holds the answer grid of a word puzzle as three parallel arrays: lettere is the current state,
 * lettere_ori the starting state and lettere_reali the solution, with "_" marking an empty slot
 * and " " a gap. SetText fills the first empty slot and, once none is left, checks the solution
 * and reports through the CambioRisposte responder; RestoreLast and RestoreText undo toward the
 * starting state. Each mutating method ends with notifyDataSetChanged so the grid redraws. Every
 * loop runs to getCount, so the other two arrays must be at least as long as lettere.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import belnotro.tremarella.R;
import belnotro.tremarella.interfacce.CambioRisposte;

public class Lettere extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    String[] lettere,lettere_ori,lettere_reali;
    CambioRisposte responder;
    int lunghezza_max;


    String risposta;


    public Lettere(Context context, String[] lettere,String[] lettere_ori, String[] lettere_reali, String risposta, CambioRisposte responder,int lunghezza_max) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lettere = lettere;
        this.lettere_reali = lettere_reali;

        mContext=context;
        this.responder=responder;
        this.risposta=risposta;
        this.lettere_ori=lettere_ori;
        this.lunghezza_max=lunghezza_max;
    }


    /**
     * Stops at the first slot that differs from lettere_reali; an empty grid counts as correct.
     */
    public boolean CheckCorretta(){
        boolean b=true;
        for(int i=0;i<getCount();i++)
            if(!lettere[i].equals(lettere_reali[i])) {
                b = false;
                break;
            }

        return b;
    }

    public boolean AllComplete(){
        boolean b=true;
        for(int i=0;i<getCount();i++)
            if(lettere[i].equals("_")) {
                b = false;
                break;
            }

        return b;
    }

    /**
     * Only the leftmost "_" is replaced, so letters fill slots in reading order; if no slot is
     * empty, txt is dropped but the completion check below still runs and reports again.
     */
    public void SetText(String txt){
        for(int i=0;i<getCount();i++)
            if(lettere[i].equals("_")) {
               lettere[i]=txt;
                break;
            }

        if(AllComplete()){

            if(CheckCorretta()) {
                responder.UpdateScore(true,false,0);

                // The Handler binds to the calling thread's looper, so Vinto runs there one second
                // later, after notifyDataSetChanged below has redrawn the full grid.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        responder.Vinto();
                    }

                }, 1000);

            } else {
                responder.UpdateScore(false,false,0);
                // A wrong full answer puts every slot back to lettere_ori, so the word starts
                // over.
                for(int i=0;i<getCount();i++)
                        lettere[i]=lettere_ori[i];
            }
        }

        notifyDataSetChanged();

    }

    /**
     * SetText only ever writes into "_" slots, so copying every slot back leaves fixed letters at
     * their starting values.
     */
    public void RestoreText(){
        for(int i=0;i<getCount();i++)
        {
            lettere[i]=lettere_ori[i];
        }
        notifyDataSetChanged();
    }

    /**
     * Clears the editable slot just before the first empty one, i.e. the last letter placed.
     * Example: start "_ A _ _", now "X A Y _": the first "_" is at 3, scanning back finds index 2
     * empty in lettere_ori and resets it, giving "X A _ _". With no empty slot, or the first one
     * at index 0, nothing changes.
     */
    public void RestoreLast(){
        for(int i=0;i<getCount();i++) {
            if (lettere[i].equals("_")) {
                for (int j=i-1;j>=0;j--){
                    if (lettere_ori[j].equals("_")) {

                        lettere[j] = lettere_ori[j];
                        break;
                    }

                }

                break;
            }
        }
        notifyDataSetChanged();
    }

    public int GetFirstVuota() {
        // 9999 is the result when every slot is filled.
        int r=9999;
        for(int i=0;i<getCount();i++)
            if(lettere[i].equals("_")) {
               r=i;
                break;
            }

        return r;
    }

    @Override
    public int getCount() {
        return lettere.length;
    }

    @Override
    public Object getItem(int position) {
        return lettere[position];
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The layout is picked from the slot content; a recycled view of another slot type is
        // inflated anew, and text and background are reset below.
        String tipo = lettere[position].equals(" ") || lettere[position].equals("_") ? lettere[position] : "";
        if (convertView == null || !tipo.equals(convertView.getTag())) {

            if(lettere[position].equals(" ")) {
                convertView = inflater.inflate(R.layout.spazio, parent, false);
            }
            else if (lettere[position].equals("_")) {
                    convertView = inflater.inflate(R.layout.lettera_vuota, parent, false);
                }
                else {
                    convertView = inflater.inflate(R.layout.lettera, parent, false);

                }
            convertView.setTag(tipo);
        }

        TextView l = (TextView) convertView.findViewById(R.id.letteratext);

        Typeface cronos = Typeface.createFromAsset(mContext.getAssets(), "cronospro.ttf");
        l.setTypeface(cronos);

        if (lunghezza_max>12)
            l.setTextSize(TypedValue.COMPLEX_UNIT_SP,26);

        if (lettere[position].equals("_"))
            l.setText(" ");
        else
            l.setText(lettere[position]);

        Drawable transparentDrawable = new ColorDrawable(Color.TRANSPARENT);

        // The first empty slot gets the button-style background as the insertion point; the 9999
        // check leaves no slot marked when the grid is full.
        if(position==GetFirstVuota()&& GetFirstVuota()!=9999) {
            l.setBackgroundResource(R.drawable.background_letterabtn);
        } else {
            if(!lettere[position].equals(" "))
                l.setBackgroundResource(R.drawable.background_lettera);

            else
                {

                    l.setBackgroundDrawable(transparentDrawable);
                }
        }




        return convertView;
    }
}
