/*
 * Entry screen for a user with no stored account. It hides the action bar and wires two buttons,
 * each of which starts a separate form activity.
 */
package belnotro.tremarella;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Start screen of a logged-out user: Accedi opens the login form, Registrati the sign-up form.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // getSupportActionBar() returns null when the theme has no action bar, so this line
        // depends on the theme supplying one.
        getSupportActionBar().hide();

        ((Button) findViewById(R.id.accedi)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No finish() follows, so Back from either form returns to this screen.
                startActivity(new Intent(LoginActivity.this, AccediActivity.class));
            }
        });
        ((Button) findViewById(R.id.registrati)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegistrazioneActivity.class));
            }
        });
    }
}
