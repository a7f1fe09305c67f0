package belnotro.tremarella;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SfideGiochiTest extends AppTest {

    /** The screens that poll the server, closed after each test as leaving them would. */
    private final List<ActivityController<?>> aperte = new ArrayList<ActivityController<?>>();

    @After
    public void chiudiSchermate() {
        for (ActivityController<?> c : aperte) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
    }

    @Test
    public void whenBothHavePlayedAllSixTheChallengeClosesAndTheWinnerGetsNumbersAndMettiLaQuinta() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String id = sfidaInCorso(mario, luigi);
        for (int n = 1; n <= 6; n++) {
            gioca(id, mario, n, 20, 100 - n);
            gioca(id, luigi, n, 10, 90 - n);
        }

        accedi(luigi, "luigi");
        ActivityController<SfidaActionActivity> perdente = apri(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id));
        waitFor(() -> "2".equals(chiama("carica_sfida", "id_sfida", id, "guid", luigi).getString("stato")));
        perdente.pause().resume();
        waitFor(() -> "Ha vinto mario!".equals(testo(perdente.get(), R.id.stato_txt)));
        assertEquals("120", testo(perdente.get(), R.id.p_sfidante));
        assertEquals("60", testo(perdente.get(), R.id.p_sfidato));
        perdente.pause().stop().destroy();

        accedi(mario, "mario");
        SfidaActionActivity vincitore = apri(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id)).get();
        Dialog[] numeri = new Dialog[1];
        Dialog[] quinta = new Dialog[1];
        waitFor(() -> (numeri[0] = dialogo(R.id.n1)) != null && (quinta[0] = dialogo(R.id.exit)) != null);
        assertEquals("Ha vinto mario!", testo(vincitore, R.id.stato_txt));
        assertTrue(Integer.parseInt(((TextView) numeri[0].findViewById(R.id.n1)).getText().toString()) > 0);
        assertFalse(((TextView) numeri[0].findViewById(R.id.message)).getText().toString().isEmpty());
        numeri[0].findViewById(R.id.chiudi).performClick();
        assertFalse(numeri[0].isShowing());

        Button partecipa = (Button) quinta[0].findViewById(R.id.exit);
        assertEquals("Partecipa!", partecipa.getText().toString());
        partecipa.performClick();
        Intent perQuinta = nextStarted(vincitore);
        assertEquals(FullscreenActivity8.class.getName(), perQuinta.getComponent().getClassName());
        assertTrue(vincitore.isFinishing());
        FullscreenActivity8 metti = open(FullscreenActivity8.class, perQuinta);
        waitFor(() -> !testo(metti, R.id.aiuto1).isEmpty());
    }

    /** A shown dialog holding a view with this id, or null. */
    private static Dialog dialogo(int id) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** Stores a played game of the challenge as the user's app would, the local played flag too. */
    private void gioca(String id, String userId, int gioco, int score, int secondi) throws Exception {
        chiama("update_sfida", "id_sfida", id, "user_id", userId, "gioco", String.valueOf(gioco),
                "score", String.valueOf(score), "secondi", String.valueOf(secondi));
        RuntimeEnvironment.getApplication().getSharedPreferences("account_data", 0).edit()
                .putBoolean(id + "_" + userId + "_" + gioco, true).commit();
    }

    /** Creates a challenge in the stand-in and has it accepted, as the two users' apps would; returns its id. */
    private String sfidaInCorso(String sfidante, String sfidato) throws Exception {
        String id = chiama("sfida", "guid_sfidante", sfidante, "guid_sfidato", sfidato).getString("id_sfida");
        chiama("accetta_sfida", "guid", sfidato, "id_sfida", id);
        return id;
    }

    private <T extends Activity> ActivityController<T> apri(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        aperte.add(c);
        return c;
    }

    private static String testo(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }
}
