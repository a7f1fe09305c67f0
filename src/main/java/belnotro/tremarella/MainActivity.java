/*
 * Decides at launch whether a stored user id exists: with none, it hands off to LoginActivity and
 * closes itself; otherwise it shows the home menu. It also makes sure the device has a GCM
 * registration: it asks GCM for one when none is cached, or re-sends the cached id together with
 * the user id to the server on a background thread.
 */
package belnotro.tremarella;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gcm.GCMRegistrar;

/**
 * Launcher and home. A logged-out user goes to LoginActivity; a logged-in one gets the menu of
 * the screens that no other screen opens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String userId = getSharedPreferences("account_data", MODE_PRIVATE).getString("user_id", "");
        // An empty string is also the default when the key is missing, so a missing key and an
        // empty value both count as logged out.
        if (userId.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            // finish() plus return skips the rest of onCreate, which would otherwise look up views
            // that were never inflated because setContentView has not run.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();

        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.isEmpty()) {
            // When registration completes, GCMIntentService.onRegistered sends the new id to the
            // server, so nothing more is done here.
            GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
        } else {
            // The network call runs off the main thread, and nothing waits for its result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ServerUtilities.update_register(regId, userId);
                }
            }).start();
        }

        apri(R.id.profilo, ProfiloActivity.class);
        apri(R.id.classifica, ClassificaActivity.class);
        apri(R.id.classifica_bonus, ClassificaBonusActivity.class);
        apri(R.id.bonus, BonusActivity.class);
        apri(R.id.check_bonus, CheckBonusActivity.class);

    }

    /**
     * Binds a button to open the given activity; screen is final so each listener keeps its own
     * target class.
     */
    private void apri(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
