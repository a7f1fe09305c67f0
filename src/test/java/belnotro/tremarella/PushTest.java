/*
 * Robolectric tests of the GCM flow: registration sends the device id to the server for the
 * logged-in user, and a push about a challenge reloads the open challenge list and that
 * challenge's screen. runService takes the next service start the app requested and runs
 * GCMIntentService on it. Each test calls it after every step that starts the service.
 */
package belnotro.tremarella;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;

import belnotro.tremarella.model.Sfida;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /** Runs the GCM service on the intent that the GCM receiver started, as the system would. */
    private static void runService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A one-slot array lets the lambda keep the intent it found, since a lambda can only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildIntentService(GCMIntentService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void theRegistrationIdReachesTheServerForTheLoggedInUser() throws Exception {
        String id = registra("mario", "segreto1");
        accedi(id, "mario");
        // Opening the home screen starts registration; the service run then sends
        // register_notification with regId and the user's guid.
        Robolectric.buildActivity(MainActivity.class).setup();
        runService();

        Map<String, String> p = richiesta("register_notification");
        assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()), p.get("regId"));
        assertEquals(id, p.get("guid"));
    }

    @Test
    public void aPushAboutAChallengeReloadsTheListAndThatChallenge() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String id = chiama("sfida", "guid_sfidante", mario, "guid_sfidato", luigi).getString("id_sfida");
        accedi(luigi, "luigi");
        SfidaActivity elenco = open(SfidaActivity.class, new Intent());
        ListView lista = (ListView) elenco.findViewById(R.id.lista_sfide);
        waitFor(() -> lista.getChildCount() == 1);
        ActivityController<SfidaActionActivity> sfida = Robolectric.buildActivity(SfidaActionActivity.class,
                new Intent().putExtra("id_sfida", id)).setup();
        aperte.add(sfida);
        TextView stato = (TextView) sfida.get().findViewById(R.id.stato_txt);
        // Luigi is the one challenged, so his challenge screen offers accept.
        waitFor(() -> sfida.get().findViewById(R.id.accetta).isShown());

        // A new challenge is made and the first one renounced, so after the push the list holds
        // only the new one.
        String nuova = chiama("sfida", "guid_sfidante", mario, "guid_sfidato", luigi).getString("id_sfida");
        chiama("rinuncia_sfida", "guid", mario, "id_sfida", id);
        // Registering first gives the app a registration, before the receive broadcast.
        GCMRegistrar.register(elenco);
        runService();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(GCMBaseIntentService.RECEIVE)
                .addCategory(elenco.getPackageName()).setPackage(elenco.getPackageName())
                .putExtra("message", "Il tuo avversario ha rinunciato").putExtra("id_sfida", id));
        runService();

        waitFor(() -> lista.getCount() == 1 && nuova.equals(((Sfida) lista.getItemAtPosition(0)).getId_sfida()));
        // The status must read the push message followed by an exclamation mark.
        waitFor(() -> "Il tuo avversario ha rinunciato!".equals(stato.getText().toString()));
    }
}
