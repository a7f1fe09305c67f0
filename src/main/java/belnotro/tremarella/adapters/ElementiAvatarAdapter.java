/*
 * Feeds a grid with one image cell per ElementoAvatar, loading each cell's picture from the
 * element's URL through the image loader obtained from AppController. The list passed to the
 * constructor is kept by reference, so getCount always reports its current length. getItem and
 * getItemId return fixed values, so a tapped cell can only be matched to its element by position
 * in that list.
 */
package belnotro.tremarella.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.util.List;

import belnotro.tremarella.R;
import belnotro.tremarella.app.AppController;
import belnotro.tremarella.model.ElementoAvatar;

public class ElementiAvatarAdapter extends BaseAdapter {

    Context mContext;
    private LayoutInflater inflater;
    private List<ElementoAvatar> elementi;
    ImageLoader imageLoader =AppController.getInstance().getImageLoader();

    public ElementiAvatarAdapter(Context context, List<ElementoAvatar> elementi) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.elementi = elementi;
        mContext=context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View gridView = new View(mContext);

        // Each call inflates a fresh cell and ignores convertView, so no image or URL from a
        // recycled cell carries over.
        gridView = inflater.inflate(R.layout.elemento_avatar, null);

        NetworkImageView img = (NetworkImageView) gridView
                .findViewById(R.id.grid_item_image);

        ElementoAvatar e=elementi.get(position);

        img.setImageUrl(e.getUrl(), imageLoader);

        return gridView;
    }

    @Override
    public int getCount() {
        return elementi.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
