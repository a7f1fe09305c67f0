/*
 * Binds a list of finished Sfida records to R.layout.sfida_storico rows from the viewpoint of
 * user_id. As in the open-challenge list, the viewer's match on guid_sfidante picks the opponent's
 * photo and name and orders the score with the viewer's side first. The messaggio line then turns
 * stato into an outcome. For "2" it compares the two numeric scores and shows Vittoria, Pareggio
 * or Sconfitta. For "3" and "4" it shows renunciation texts that swap with the viewer's side, and
 * for "5" it shows Partita scaduta.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Color;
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
import belnotro.tremarella.model.Sfida;

public class StoricoSfide extends BaseAdapter {
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();

    private LayoutInflater inflater;
    private List<Sfida> sfide;
    Context mContext;
    private String user_id;
    public StoricoSfide(Context context, List<Sfida> sfide, String user_id) {
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.sfide = sfide;
        this.mContext = context;
        this.user_id = user_id;
    }

    @Override public boolean isEnabled(int position) { return true; }

    @Override
    public int getCount() {
        return sfide.size();
    }

    @Override
    public Sfida getItem(int location) {
        return sfide.get(location);
    }

    @Override
    public long getItemId(int position) {

        // Parses the id_sfida string, so a non-numeric id throws NumberFormatException.
        return Long.valueOf(getItem(position).getId_sfida());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = inflater.inflate(R.layout.sfida_storico, parent, false);
        // Not final, because this adapter attaches no listener and so has nothing to capture the
        // record.
        Sfida s = sfide.get(position);
        CircularNetworkImageView c1 = (CircularNetworkImageView) convertView
                .findViewById(R.id.foto_profilo);
        // Shows the opposing side's photo, chosen by the same user_id test used for the name and
        // score.
        if(this.user_id.equals(s.getGuid_sfidante()))
            c1.setImageUrl(s.getImg_sfidato(), imageLoader);
        else
            c1.setImageUrl(s.getImg_sfidante(), imageLoader);
        TextView nome = (TextView) convertView.findViewById(R.id.titolo);
        TextView media = (TextView) convertView.findViewById(R.id.descrizione);
        TextView messaggio = (TextView) convertView.findViewById(R.id.messaggio);
        TextView data_ora = (TextView) convertView.findViewById(R.id.data_ora);
        // Puts the viewer's score first, e.g. p_sfidante "2" and p_sfidato "4" read "2 - 4" for
        // the sfidante and "4 - 2" for the other side.
        if(this.user_id.equals(s.getGuid_sfidante())) {
            nome.setText(s.getSfidato());
            media.setText(s.getP_sfidante() + " - " + s.getP_sfidato());
        }else {
            nome.setText(s.getSfidante());
            media.setText(s.getP_sfidato() + " - " + s.getP_sfidante());
        }
        // The font is loaded from the asset each time a row is bound.
        Typeface badaboom = Typeface.createFromAsset(mContext.getAssets(), "badaboom.ttf");
        nome.setTypeface(badaboom); media.setTypeface(badaboom);
        messaggio.setTypeface(badaboom);
        data_ora.setTypeface(badaboom); data_ora.setText(s.getData_ora());

        // The two branches mirror each other: the same stato and scores give opposite outcome
        // texts depending on whether the viewer is the sfidante.
        if(this.user_id.equals(s.getGuid_sfidante())) {
            if(s.getStato().equals("2")){
                // Scores are stored as strings and parsed here; with p_sfidante "5" and p_sfidato
                // "3" the sfidante sees "Vittoria" and the other side sees "Sconfitta", and a
                // non-numeric score throws NumberFormatException.
                if(Integer.valueOf(s.getP_sfidante()) > Integer.valueOf(s.getP_sfidato())) {
                    messaggio.setText("Vittoria");
                    messaggio.setTextColor(Color.parseColor("#00e100"));
                }else if(Integer.valueOf(s.getP_sfidante()).equals(Integer.valueOf(s.getP_sfidato()))) {
                    messaggio.setText("Pareggio");
                    messaggio.setTextColor(mContext.getResources()
                            .getColor(R.color.colorPrimaryDark));
                }else {
                    messaggio.setText("Sconfitta");
                    messaggio.setTextColor(Color.parseColor("#e10015"));
                }
            }else if(s.getStato().equals("3")) {
                messaggio.setText("Hai rinunciato");
                messaggio.setTextColor(mContext.getResources()
                        .getColor(R.color.colorPrimaryDark));
            }else if(s.getStato().equals("4")){
                messaggio.setText("Rinuncia avversario");
                messaggio.setTextColor(mContext.getResources()
                        .getColor(R.color.colorPrimaryDark));
            }else if(s.getStato().equals("5")){
                messaggio.setText("Partita scaduta");
                messaggio.setTextColor(mContext.getResources()
                        .getColor(R.color.colorPrimaryDark));
            }
        }else{
            // Mirror of the sfidante branch: the higher p_sfidante now means "Sconfitta" for this
            // viewer.
            if(s.getStato().equals("2")){
                if(Integer.valueOf(s.getP_sfidante()) > Integer.valueOf(s.getP_sfidato())) {
                    messaggio.setText("Sconfitta");
                    messaggio.setTextColor(Color.parseColor("#e10015"));
                }else if(Integer.valueOf(s.getP_sfidante()).equals(Integer.valueOf(s.getP_sfidato()))) {
                    messaggio.setText("Pareggio");
                    messaggio.setTextColor(mContext.getResources()
                            .getColor(R.color.colorPrimaryDark));
                }else {
                    messaggio.setText("Vittoria");
                    messaggio.setTextColor(Color.parseColor("#00e100"));
                }
            }else if(s.getStato().equals("3")) {
                messaggio.setText("Rinuncia avversario");
                messaggio.setTextColor(mContext.getResources()
                        .getColor(R.color.colorPrimaryDark));
            }else if(s.getStato().equals("4")){
                messaggio.setText("Hai rinunciato");
                messaggio.setTextColor(mContext.getResources()
                        .getColor(R.color.colorPrimaryDark));
            }else if(s.getStato().equals("5")){
                messaggio.setText("Partita scaduta");
                messaggio.setTextColor(mContext.getResources()
                        .getColor(R.color.colorPrimaryDark));
            }
        }

        return convertView;

    }

}
