// Fuochi d'artificio di FullscreenActivity6: razzi ed esplosioni (preset objects/Explosion*) con i suoni della SoundThread.
package belnotro.tremarella.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import belnotro.tremarella.FullscreenActivity6;
import belnotro.tremarella.objects.Explosion;
import belnotro.tremarella.objects.ExplosionCircle;
import belnotro.tremarella.objects.ExplosionCircleOutline;
import belnotro.tremarella.objects.ExplosionDiamond;
import belnotro.tremarella.objects.ExplosionHorLine;

/**
 * Self-timed view. Once setActivity starts the loop, passo runs every PASSO ms to move rockets and
 * explosions and redraw, until the view is detached. In MODE_CONTINUOUS rockets launch on a timer;
 * in MODE_ONTOUCH a touch makes an explosion directly.
 */
public class SkyView extends View {
    private static final int PASSO = 30; // ms per fotogramma

    /**
     * Read only in continuous mode, each time the countdown in attesa reaches zero. Example:
     * frequency 300 with PASSO 30 launches a rocket every 10 frames.
     */
    public int frequency; // ms fra un razzo e l'altro in MODE_CONTINUOUS
    public int fireworksGenerationMode = FullscreenActivity6.MODE_ONTOUCH;
    private FullscreenActivity6 activity;
    /**
     * Keeps the loop from being posted twice, and sends touches to default handling until the loop
     * runs.
     */
    private boolean attiva = false;
    /**
     * Countdown in ms to the next rocket; starting at 0 launches the first rocket on the first
     * frame.
     */
    private int attesa = 0;
    /**
     * Rocket and particle radius of 2 dp in pixels, at least 1. Example: density 1.5 gives 3 px;
     * density 0.4 would give 0, raised to 1.
     */
    private final int size;
    private final Random rand = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Explosion> esplosioni = new ArrayList<Explosion>();
    private final ArrayList<float[]> razzi = new ArrayList<float[]>(); // {x, y, y di scoppio}

    private final Runnable passo = new Runnable() {
        @Override
        public void run() {
            aggiorna();
            invalidate();
            // Reposting from inside run keeps the loop going; only removeCallbacks in
            // onDetachedFromWindow stops it.
            postDelayed(this, PASSO);
        }
    };

    public SkyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        size = Math.max(1, (int) (2 * getResources().getDisplayMetrics().density));
    }

    public void setActivity(FullscreenActivity6 activity) {
        this.activity = activity;
        // A Thread can be started only once, so the NEW check keeps a repeated setActivity from
        // throwing IllegalThreadStateException. With effects turned off, the thread is never
        // started.
        if (activity.soundThread.getState() == Thread.State.NEW && effetti()) {
            activity.soundThread.setRunning(true);
            activity.soundThread.start();
        }
        // avvia ignores repeat calls, so a second setActivity does not add a second loop.
        avvia();
    }

    // i suoni dei fuochi sono effetti: con deactive_effetti (SettingsActivity) la SoundThread non parte
    protected boolean effetti() {
        return !getContext().getSharedPreferences("account_data", Context.MODE_PRIVATE).getBoolean("deactive_effetti", false);
    }

    protected void avvia() {
        if (attiva) return;
        attiva = true;
        post(passo);
    }

    // i valori SOUND_* sono gli stessi in FullscreenActivity6 e RecordActivity
    protected void suona(int suono) {
        // Reached only from the loop or from accepted touches, both of which follow setActivity.
        activity.soundThread.play(suono);
    }

    protected void fermaSuoni() {
        // The null check covers a view detached before setActivity was ever called.
        if (activity != null) activity.soundThread.setRunning(false);
    }

    private void aggiorna() {
        int w = getWidth(), h = getHeight();
        // Zero width or height means layout has not happened yet, so no rocket is created with a
        // meaningless position.
        if (fireworksGenerationMode == FullscreenActivity6.MODE_CONTINUOUS && w > 0 && h > 0) {
            attesa -= PASSO;
            if (attesa <= 0) {
                attesa = frequency;
                // x falls in the middle 70% of the width, the rocket starts at the bottom edge,
                // and it bursts between 15% and 50% of the height from the top. Example: on an
                // 800×1000 view with both random draws at 0.5, x is 400 and the burst is at y 325.
                razzi.add(new float[]{w * (0.15f + 0.7f * rand.nextFloat()), h, h * (0.15f + 0.35f * rand.nextFloat())});
                suona(FullscreenActivity6.SOUND_ROCKET);
            }
        }
        for (Iterator<float[]> it = razzi.iterator(); it.hasNext(); ) {
            float[] r = it.next();
            // Each frame lifts the rocket by h/40, so a climb from bottom to top takes 40 frames,
            // 1.2 s at PASSO 30.
            r[1] -= h / 40f;
            if (r[1] <= r[2]) {
                it.remove();
                // Bursts at the planned height rather than the overshot y, so the burst point does
                // not depend on the step size.
                esplodi((int) r[0], (int) r[2]);
            }
        }
        for (Iterator<Explosion> it = esplosioni.iterator(); it.hasNext(); ) {
            Explosion e = it.next();
            // Passing PASSO as elapsed time lets each explosion's sleep delay count in ms; an
            // explosion is dropped once every particle has faded.
            e.update(PASSO);
            if (e.isDead()) it.remove();
        }
    }

    private void esplodi(int x, int y) {
        // Each burst picks one of the four presets with equal chance.
        switch (rand.nextInt(4)) {
            case 0: esplosioni.add(new ExplosionCircle(x, y, size)); break;
            case 1: esplosioni.add(new ExplosionCircleOutline(x, y, size)); break;
            case 2: esplosioni.add(new ExplosionDiamond(x, y, size)); break;
            default: esplosioni.add(new ExplosionHorLine(x, y, size));
        }
        suona(FullscreenActivity6.SOUND_EXPLOSION);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Explosion e : esplosioni) e.draw(canvas, paint);
        // setColor also resets alpha to opaque, so rockets are not drawn with the last particle's
        // fade on the shared paint.
        paint.setColor(Color.WHITE);
        for (float[] r : razzi) canvas.drawCircle(r[0], r[1], size, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // In continuous mode, or before the loop starts, touches fall back to default handling.
        if (!attiva || fireworksGenerationMode != FullscreenActivity6.MODE_ONTOUCH)
            return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) esplodi((int) event.getX(), (int) event.getY());
        // Returning true for every event in touch mode claims the gesture, so the following events
        // keep arriving.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame loop and clears attiva, so a later setActivity can start it again.
        removeCallbacks(passo);
        attiva = false;
        fermaSuoni();
        super.onDetachedFromWindow();
    }
}
