// Fuochi d'artificio di RecordActivity: come SkyView, con i suoni di RecordActivity.
package belnotro.tremarella.view;

import android.content.Context;
import android.util.AttributeSet;

import belnotro.tremarella.RecordActivity;

/**
 * Same animation, with sounds sent to RecordActivity's sound thread. It keeps its own activity
 * field, separate from the parent's, and overrides suona and fermaSuoni to use that field.
 */
public class SkyViewRecord extends SkyView {
    private RecordActivity activity;

    public SkyViewRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An overload, since it takes a RecordActivity. It starts that activity's sound thread under
     * the same once-only and effects rules, then the shared loop.
     */
    public void setActivity(RecordActivity activity) {
        this.activity = activity;
        if (activity.soundThread.getState() == Thread.State.NEW && effetti()) {
            activity.soundThread.setRunning(true);
            activity.soundThread.start();
        }
        avvia();
    }

    @Override
    protected void suona(int suono) {
        activity.soundThread.play(suono);
    }

    @Override
    protected void fermaSuoni() {
        // The null check covers detachment before setActivity was called.
        if (activity != null) activity.soundThread.setRunning(false);
    }
}
