package belnotro.tremarella;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /** Runs the GCM service on the intent that the GCM receiver started, as the system would. */
    private static void runService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        Robolectric.buildIntentService(GCMIntentService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void theRegistrationIdReachesTheServerForTheLoggedInUser() throws Exception {
        String id = registra("mario", "segreto1");
        accedi(id, "mario");
        Robolectric.buildActivity(MainActivity.class).setup();
        runService();

        final String regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication());
        Map<String, String> p = new HashMap<String, String>();
        p.put("regId", regId);
        p.put("guid", id);
        waitFor(() -> {
            synchronized (server) {
                return server.received.contains(new java.util.AbstractMap.SimpleEntry<String, Map<String, String>>("register_notification", p));
            }
        });
    }
}
