// Particella di un fuoco d'artificio: si muove, cade per gravità e svanisce.
package belnotro.tremarella.objects;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Particle {
    private static final double GRAVITA = 0.03;
    private static final int SFUMATURA = 4;

    public double x, y;
    public double velocityX, velocityY;
    public int alpha = 255;
    private int colore;
    private int size;

    // color è una tinta HSV (i preset usano 0..323)
    public Particle(int x, int y, int color, int size) {
        this.x = x;
        this.y = y;
        this.colore = Color.HSVToColor(new float[]{color, 1f, 1f});
        this.size = size;
    }

    public void update() {
        x += velocityX;
        y += velocityY;
        velocityY += GRAVITA;
        alpha = Math.max(0, alpha - SFUMATURA);
    }

    public void draw(Canvas canvas, Paint paint) {
        paint.setColor(colore);
        paint.setAlpha(alpha);
        canvas.drawCircle((float) x, (float) y, size, paint);
    }
}
