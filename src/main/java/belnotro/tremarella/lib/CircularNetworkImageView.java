/*
 * Every bitmap set on this view passes through Cerchio first. Cerchio returns a new square bitmap
 * whose side is the shorter side of the source, centres the source on it and paints only the
 * inscribed circle. null passes straight through, so clearing the image still works.
 */
package belnotro.tremarella.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Volley NetworkImageView that shows each loaded bitmap cropped to a centred circle.
 */
public class CircularNetworkImageView extends NetworkImageView {

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm == null ? null : Cerchio(bm));
    }

    private static Bitmap Cerchio(Bitmap bm) {
        // Example: a 200×100 bitmap gives lato 100, and the translate below is (-50, 0), so the
        // circle shows the middle 100×100 of the source.
        int lato = Math.min(bm.getWidth(), bm.getHeight());
        Bitmap out = Bitmap.createBitmap(lato, lato, Bitmap.Config.ARGB_8888);
        // Because of the centring, the source covers the whole square, so CLAMP never stretches
        // edge pixels into the circle.
        BitmapShader shader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        m.setTranslate((lato - bm.getWidth()) / 2f, (lato - bm.getHeight()) / 2f);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Only the circle is painted; the rest of the ARGB_8888 bitmap stays transparent.
        new Canvas(out).drawCircle(lato / 2f, lato / 2f, lato / 2f, paint);
        return out;
    }
}
