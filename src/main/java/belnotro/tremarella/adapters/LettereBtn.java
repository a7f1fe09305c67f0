/*
 * Drives the letter keyboard of the puzzle: each key comes from the lettere array, and a tap is
 * forwarded to the Lettere adapter given to the constructor. "." is drawn as a delete icon that
 * calls RestoreLast, ".." as a refresh icon that calls RestoreText, and any other string is a
 * letter key that calls SetText with that string. Lettere performs the state change and the
 * redraw, so this adapter keeps no game state of its own.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import belnotro.tremarella.R;
import belnotro.tremarella.interfacce.CambioRisposte;

public class LettereBtn extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    CambioRisposte responder;
    Lettere adpt;

    String[] lettere;


    public LettereBtn(Context context, String[] lettere, CambioRisposte responder,Lettere lettere_adpt) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.lettere = lettere;

        mContext=context;
        this.responder=responder;

        adpt=lettere_adpt;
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
        // A view recycled from the other kind of key (icon or letter) is inflated anew, so no
        // icon background or letter text is carried over.
        boolean icona = lettere[position].equals(".") || lettere[position].equals("..");
        if (convertView == null || !Boolean.valueOf(icona).equals(convertView.getTag())) {
            convertView = inflater.inflate(R.layout.lettera_btn, parent, false);
            convertView.setTag(icona);
        }

        Button l = (Button) convertView.findViewById(R.id.letterabtn);

        Typeface cronos = Typeface.createFromAsset(mContext.getAssets(), "cronospro.ttf");
        l.setTypeface(cronos);


        // Every branch sets a new click listener, so a recycled button never keeps the action of
        // the key it showed before.
        if (lettere[position].equals(".")){
            l.setBackgroundResource(android.R.drawable.ic_menu_delete);

            l.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adpt.RestoreLast();
                }
            });

        }
        else
            if(lettere[position].equals(".."))
            {
                l.setBackgroundResource(android.R.drawable.ic_popup_sync);
                l.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adpt.RestoreText();
                    }
                });

            }
            else
                {

                    l.setText(lettere[position]);


                    l.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The listener captures position and reads lettere[position] when
                            // tapped, so the letter sent is whatever the array holds at click
                            // time.
                            adpt.SetText(lettere[position]);

                        }
                    });

                }




        return convertView;
    }
}
