// Base dei preset objects/Explosion*: i sottotipi riempiono particles, questa classe le muove e le disegna.
package belnotro.tremarella.objects;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Explosion {
    protected int numParticles;
    protected Particle[] particles;
    protected int sleep; // ms di attesa prima che le particelle partano
    private int eta;

    public Explosion(int sx, int sy, int size) {
    }

    public void update(int dt) {
        eta += dt;
        if (eta < sleep) return;
        for (Particle p : particles) p.update();
    }

    public void draw(Canvas canvas, Paint paint) {
        for (Particle p : particles) p.draw(canvas, paint);
    }

    public boolean isDead() {
        for (Particle p : particles) if (p.alpha > 0) return false;
        return true;
    }
}
