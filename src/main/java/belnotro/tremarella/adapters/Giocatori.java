/*
 * Renders a ranking list of Utente rows, each with a profile thumbnail, nickname, average, score
 * and a medal icon for the top three. getView inflates a new row on every call, fills it from the
 * user at that position in the list passed to the constructor, and applies the badaboom font
 * loaded from assets. Row ids come from each user's id rather than from the position.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;

import java.util.List;

import belnotro.tremarella.R;
import belnotro.tremarella.app.AppController;
import belnotro.tremarella.lib.CircularNetworkImageView;
import belnotro.tremarella.model.Utente;

public class Giocatori extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<Utente> utenti;
    ImageLoader imageLoader =AppController.getInstance().getImageLoader();

    public Giocatori(Context context, List<Utente> utenti) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.utenti = utenti;
        mContext=context;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return utenti.size();
    }

    @Override
    public Utente getItem(int location) {
        return utenti.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf turns the user id into the row id; if that id is a String that is not a
        // number, this throws NumberFormatException.
        return Long.valueOf(getItem(position).getUser_id());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflating against parent with attachToRoot false keeps the row's layout parameters
        // without adding it to the list; convertView is not reused.
        View view = inflater.inflate(R.layout.giocatore, parent, false);
        Utente u=null;

        u=utenti.get(position);


        CircularNetworkImageView c1=(CircularNetworkImageView)view.findViewById(R.id.foto_profilo);
        c1.setImageUrl(u.getThumbnail(),imageLoader);

        TextView nome=(TextView)view.findViewById(R.id.titolo);
        TextView media=(TextView)view.findViewById(R.id.descrizione);
        TextView punteggio=(TextView)view.findViewById(R.id.punteggio);

        ImageView medaglia=(ImageView)view.findViewById(R.id.medaglia);

        nome.setText(u.getNickname());
        media.setText("Media partite: "+u.getMedia());
        punteggio.setText(u.getScore());

        // The flags are tested in the order first, second, third, so a user with more than one set
        // gets the highest medal; with none set the icon is hidden with GONE and takes no space.
        if(u.getFirst())
            {
                medaglia.setImageDrawable(mContext.getResources().getDrawable(R.drawable.oro));
                medaglia.setVisibility(View.VISIBLE);
            }
            else if(u.getSecond())
            {
                medaglia.setImageDrawable(mContext.getResources().getDrawable(R.drawable.argento));
                medaglia.setVisibility(View.VISIBLE);
            }
        else if(u.getThird())
            {
                medaglia.setImageDrawable(mContext.getResources().getDrawable(R.drawable.bronzo));
                medaglia.setVisibility(View.VISIBLE);
            }
         else
            medaglia.setVisibility(View.GONE);



        //imposta i font
        Typeface badaboom = Typeface.createFromAsset(mContext.getAssets(), "badaboom.ttf");
        // The font file is read from assets on every getView call, once per row drawn.
        nome.setTypeface(badaboom);
        media.setTypeface(badaboom);
        punteggio.setTypeface(badaboom);

        return view;
    }
}
