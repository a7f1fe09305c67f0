/*
 * Robolectric tests of the account flow. They cover the launcher sending a logged-out user to
 * login, registration storing the account locally, the nickname length check, and login success
 * and failure. Each test drives real activities and checks both the screen that opens next and
 * what was saved in account_data.
 */
package belnotro.tremarella;

import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AccountTest extends AppTest {

    @Test
    public void startLeadsLoggedOutUserToLoginAndShowsMenuWhenLoggedIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no user_id stored, MainActivity's first intent must go to LoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());

        // After accedi, a new MainActivity must stay open and show the home menu instead of
        // redirecting.
        accedi("1", "mario");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(main.findViewById(R.id.profilo).isShown());
    }

    @Test
    public void registrationStoresTheAccountAndOpensHome() throws Exception {
        RegistrazioneActivity reg = Robolectric.buildActivity(RegistrazioneActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.nickname)).setText("mario");
        ((EditText) reg.findViewById(R.id.email)).setText("mario@Posta.example-1.com");
        ((EditText) reg.findViewById(R.id.password)).setText("segreto1");
        reg.findViewById(R.id.registra_button).performClick();

        assertEquals(MainActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
        SharedPreferences account = reg.getSharedPreferences("account_data", 0);
        assertEquals("mario", account.getString("nickname", ""));
        // A new account is expected to start with a bonus of 10 saved locally.
        assertEquals(10, account.getInt("bonus", 0));
        Map<String, String> p = new HashMap<String, String>();
        p.put("username", "mario");
        p.put("password", "segreto1");
        // The id saved on the device must equal the one a login with the same credentials returns,
        // so both sides point to the same account.
        assertEquals(account.getString("user_id", ""), server.call("login", p).getString("user_id"));
    }

    @Test
    public void shortNicknameShowsTheToastAndSendsNothing() throws Exception {
        RegistrazioneActivity reg = Robolectric.buildActivity(RegistrazioneActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.nickname)).setText("ma");
        ((EditText) reg.findViewById(R.id.email)).setText("mario@example.com");
        ((EditText) reg.findViewById(R.id.password)).setText("segreto1");
        reg.findViewById(R.id.registra_button).performClick();
        // The pause gives any background request time to run, so an empty ricevute() means nothing
        // was sent rather than nothing arrived yet.
        Thread.sleep(200);

        // "ma" has two characters, below the four-character minimum the message states.
        assertEquals("Il nickname deve essere almeno di 4 caratteri! Non sono ammessi spazi...", ShadowToast.getTextOfLatestToast());
        assertTrue(ricevute().isEmpty());
    }

    @Test
    public void loginWritesTheAccountOrRefusesAWrongPassword() throws Exception {
        // registra creates the account beforehand and returns its id for the final check.
        String id = registra("luigi", "segreto2");
        AccediActivity login = Robolectric.buildActivity(AccediActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("luigi");
        ((EditText) login.findViewById(R.id.password)).setText("sbagliata");
        login.findViewById(R.id.accedi_button).performClick();
        // The refusal arrives asynchronously, so the test waits for the toast; the screen must not
        // finish on a wrong password.
        waitFor(() -> "Username o password errate!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("segreto2");
        // The same screen is retried with the right password, which must open home and store both
        // id and nickname.
        login.findViewById(R.id.accedi_button).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        assertEquals(id, login.getSharedPreferences("account_data", 0).getString("user_id", ""));
        assertEquals("luigi", login.getSharedPreferences("account_data", 0).getString("nickname", ""));
    }
}
