/*
 * Shows a chat thread as a list of Messaggio rows, choosing between two bubble layouts by sender.
 * Each row compares the message's user id with the user_id given to the constructor: a match
 * inflates messaggio_sfidante, any other sender messaggio_sfidato, and both are filled with the
 * sender image, text and timestamp. CheckIfExists searches the same list by message id, and row
 * ids are parsed from message ids.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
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
import belnotro.tremarella.model.Messaggio;

public class Messaggi extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<Messaggio> messaggi;
    ImageLoader imageLoader =AppController.getInstance().getImageLoader();
    private String user_id;


    public Messaggi(Context context, List<Messaggio> messaggi, String user_id) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.messaggi = messaggi;
        mContext=context;
        this.user_id=user_id;
    }

    /**
     * Linear scan that stops at the first message whose id equals the argument; an empty list
     * returns false.
     */
    public boolean CheckIfExists(String id){
        boolean r=false;
        for(int i=0;i<messaggi.size();i++)
            if(messaggi.get(i).getId().equals(id))
                {
                    r=true;
                    break;
                }

        return r;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public int getCount() {
        return messaggi.size();
    }

    @Override
    public Messaggio getItem(int location) {
        return messaggi.get(location);
    }

    @Override
    public long getItemId(int position) {
        // Long.valueOf on the message id; if it is a String that is not a number,
        // NumberFormatException is thrown.
        return Long.valueOf(getItem(position).getId());
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Messaggio m=messaggi.get(position);
        View view ;


                // convertView is never reused, so a row built with one sender's layout is never
                // recycled into the other; each row drawn costs one inflation.
                if(m.getUser_id().equals(user_id)) {
                    //sei tu lo sfidante
                    view = inflater.inflate(R.layout.messaggio_sfidante
                            , parent, false);

                    CircularNetworkImageView profile_icon=(CircularNetworkImageView)view.findViewById(R.id.profile_icon);
                    profile_icon.setImageUrl(m.getFrom_user_img(),imageLoader);
                    TextView testo = (TextView) view.findViewById(R.id.testo);
                    testo.setText(m.getMessaggio());
                    TextView data_ora=(TextView)view.findViewById(R.id.data_ora);
                    data_ora.setText(m.getData_ora());

                } else {

                    //sei tu lo sfidato

                    view = inflater.inflate(R.layout.messaggio_sfidato
                            , parent, false);


                    CircularNetworkImageView profile_icon=(CircularNetworkImageView)view.findViewById(R.id.profile_icon);
                    profile_icon.setImageUrl(m.getFrom_user_img(),imageLoader);
                    TextView testo = (TextView) view.findViewById(R.id.testo);
                    testo.setText(m.getMessaggio());
                    TextView data_ora=(TextView)view.findViewById(R.id.data_ora);
                    data_ora.setText(m.getData_ora());

                }

        return view;
    }
}
