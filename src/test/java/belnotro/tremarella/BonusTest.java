package belnotro.tremarella;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import belnotro.tremarella.model.Risposta;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BonusTest extends AppTest {

    /** Logs in a new user and opens the menu. */
    private MainActivity menu(String nickname) throws Exception {
        accedi(registra(nickname, "segreto1"), nickname);
        // setup() runs create, start and resume, so the menu's buttons are live before the test
        // clicks them.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Clicks a button of the screen and opens the screen it starts. */
    private static <T extends Activity> T apri(Activity from, int button, Class<T> screen) throws Exception {
        from.findViewById(button).performClick();
        // nextStarted runs the main looper until the click has started an activity; Robolectric
        // does not launch that intent, so it is opened by hand once its target class has been
        // checked.
        Intent next = nextStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return open(screen, next);
    }

    /** The text of a TextView in a screen or a list row. */
    private static String testo(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The ranking list of a screen, once its rows are shown. */
    private static ListView lista(final Activity a) throws Exception {
        final ListView list = (ListView) a.findViewById(R.id.lista_giocatori);
        // Rows exist only once the ranking reply has been bound, so the wait ends when the first
        // child view is there; reading rows before that would find none.
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    @Test
    public void leaderboardRanksUsersByScoreWithMedalsAndOpensAProfile() throws Exception {
        // Scores 3, 9 and 5 rank bruno first, carla second and anna third; dario, logged in by
        // menu, joins with 0, which makes four rows.
        String[] ids = {registra("anna", "x12345"), registra("bruno", "x12345"), registra("carla", "x12345")};
        server.user(ids[0]).put("score", 3);
        server.user(ids[1]).put("score", 9);
        server.user(ids[2]).put("score", 5);
        MainActivity main = menu("dario");

        ClassificaActivity classifica = apri(main, R.id.classifica, ClassificaActivity.class);
        ListView list = lista(classifica);
        assertEquals(4, list.getAdapter().getCount());
        String[] nomi = {"bruno", "carla", "anna", "dario"};
        String[] punti = {"9", "5", "3", "0"};
        for (int i = 0; i < 4; i++) {
            assertEquals(nomi[i], testo(list.getChildAt(i), R.id.titolo));
            assertEquals(punti[i], testo(list.getChildAt(i), R.id.punteggio));
            // Only rows 0, 1 and 2 show a medal; dario in fourth place shows none.
            assertEquals(i < 3, list.getChildAt(i).findViewById(R.id.medaglia).getVisibility() == View.VISIBLE);
        }

        // Row 1 is carla, so the profile intent must carry ids[2].
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent profilo = nextStarted(classifica);
        assertEquals(ProfiloGiocatoreActivity.class.getName(), profilo.getComponent().getClassName());
        assertEquals(ids[2], profilo.getStringExtra("giocatore_id"));
    }

    @Test
    public void bonusLeaderboardRanksUsersByBonusAndOpensAProfile() throws Exception {
        String anna = registra("anna", "x12345");
        server.user(anna).put("bonus", 25);
        MainActivity main = menu("bruno");

        ClassificaBonusActivity classifica = apri(main, R.id.classifica_bonus, ClassificaBonusActivity.class);
        ListView list = lista(classifica);
        assertEquals("anna", testo(list.getChildAt(0), R.id.titolo));
        assertEquals("25", testo(list.getChildAt(0), R.id.punteggio));
        assertEquals("bruno", testo(list.getChildAt(1), R.id.titolo));
        assertEquals("10", testo(list.getChildAt(1), R.id.punteggio));
        // The second row still has a medal, as the top three rows do in the score ranking.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.medaglia).getVisibility());

        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        assertEquals(anna, nextStarted(classifica).getStringExtra("giocatore_id"));
    }

    /** The text of the message in the latest dialog. */
    private static String messaggio() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
    }

    /** BonusActivity once check_video_sondaggio has shown it. */
    private BonusActivity bonus(MainActivity main) throws Exception {
        BonusActivity bonus = apri(main, R.id.bonus, BonusActivity.class);
        final View root = bonus.findViewById(R.id.activity_bonus);
        // Button states read before this reply arrives would not reflect the user, so every bonus
        // test waits for the root to be shown.
        waitFor(() -> root.getVisibility() == View.VISIBLE);
        return bonus;
    }

    /** Delivers the result of the screen a button of BonusActivity started, as the system would. */
    private static void risultato(BonusActivity bonus, Intent request, Activity done) {
        // Requiring the child to be finishing makes sure its result code and intent are final
        // before they are delivered.
        assertTrue(done.isFinishing());
        // receiveResult passes the request, code and data to BonusActivity's onActivityResult, as
        // returning from the child screen would.
        shadowOf(bonus).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void watchingTheAdGivesOneBonusOnceADay() throws Exception {
        final MainActivity main = menu("anna");
        final BonusActivity bonus = bonus(main);
        // A user who has not watched today finds the ad button enabled.
        assertTrue(bonus.findViewById(R.id.button2).isEnabled());

        bonus.findViewById(R.id.button2).performClick();
        Intent request = nextStarted(bonus);
        AdsActivity ads = open(AdsActivity.class, request);
        // Marking the video as watched makes AdsActivity finish with a result, which risultato
        // then requires.
        ads.findViewById(R.id.video_guardato).performClick();
        risultato(bonus, request, ads);

        assertFalse(bonus.findViewById(R.id.button2).isEnabled());
        assertTrue(messaggio().startsWith("Grazie per aver visto il video promozionale!!!"));
        // A new user starts at 10, so 11 means exactly one bonus was credited.
        waitFor(() -> server.user("1").getInt("bonus") == 11);

        BonusActivity ancora = bonus(main);
        assertFalse(ancora.findViewById(R.id.button2).isEnabled());
        assertTrue(ancora.findViewById(R.id.button3).isEnabled());
    }

    @Test
    public void answeringTheSurveySendsThePicksAndGivesOneBonusOnceADay() throws Exception {
        final MainActivity main = menu("anna");
        final BonusActivity bonus = bonus(main);
        bonus.findViewById(R.id.button3).performClick();
        Intent request = nextStarted(bonus);
        SondaggioActivity sondaggio = open(SondaggioActivity.class, request);
        final ListView righe = (ListView) sondaggio.findViewById(R.id.risposte);
        // The wait ends only when every answer row has its own view, so the loop below can reach
        // each spinner.
        waitFor(() -> righe.getChildCount() > 0 && righe.getChildCount() == righe.getAdapter().getCount());

        StringBuilder scelte = new StringBuilder();
        for (int k = 0; k < righe.getChildCount(); k++) {
            Spinner spinner = (Spinner) righe.getChildAt(k).findViewById(R.id.risposta_spinner);
            // Each row gets a different position, counting down from the row count: with three
            // rows the picks are 3, 2 and 1.
            spinner.setSelection(righe.getChildCount() - k);
            // Idling lets the spinner's selection callback run before the next row is changed.
            shadowOf(getMainLooper()).idle();
            // The expected id list is the rows' answer guids, joined by commas in row order.
            scelte.append(k == 0 ? "" : ",").append(((Risposta) righe.getAdapter().getItem(k)).getGuid());
        }
        sondaggio.findViewById(R.id.conferma).performClick();
        synchronized (server) {
            // The stand-in holds its reply to the picks: the screen waits for it under its dialog.
            for (int i = 0; i < 10 && !sondaggio.isFinishing(); i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
            }
            // The waiting dialog must still be up while the reply is held.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
            assertFalse(sondaggio.isFinishing());
        }
        // Leaving the block lets the reply through; the screen then finishes, and its dialog must
        // be gone.
        waitFor(sondaggio::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        risultato(bonus, request, sondaggio);
        // The result intent names the kind of bonus earned, here the survey.
        assertEquals("sondaggio", shadowOf(sondaggio).getResultIntent().getStringExtra("tipo"));
        assertTrue(messaggio().startsWith("Grazie per aver risposto al nostro sondaggio!!!"));
        waitFor(() -> server.user("1").getInt("bonus") == 11);
        // richiesta gives the last update_value_risposte_date call, whose id list must match the
        // picks in row order.
        assertEquals(scelte.toString(), richiesta("update_value_risposte_date").get("id"));

        assertFalse(bonus.findViewById(R.id.button3).isEnabled());
        assertFalse(bonus(main).findViewById(R.id.button3).isEnabled());
    }

    /** CheckBonusActivity once user_exist has answered. */
    private CheckBonusActivity checkBonus(MainActivity main) throws Exception {
        final CheckBonusActivity check = apri(main, R.id.check_bonus, CheckBonusActivity.class);
        // Reading the buttons before button3 is shown would see the layout's defaults.
        waitFor(() -> check.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
        return check;
    }

    @Test
    public void checkBonusLetsPlayGameSixFromThirtyBonus() throws Exception {
        MainActivity main = menu("anna");
        // The bonus is set after login but before CheckBonusActivity opens, so its check reads 30.
        server.user("1").put("bonus", 30);
        CheckBonusActivity check = checkBonus(main);
        assertEquals("Complimenti!!!", testo(check.getWindow().getDecorView(), R.id.textView));
        assertTrue(testo(check.getWindow().getDecorView(), R.id.textView2).contains("(30)"));
        // With 30 bonus the play button is enabled and starts game 6.
        assertTrue(check.findViewById(R.id.button3).isEnabled());
        check.findViewById(R.id.button3).performClick();
        assertEquals(FullscreenActivity6.class.getName(), nextStarted(check).getComponent().getClassName());
    }

    @Test
    public void checkBonusClosesWithAMessageOnABonusThatIsNoNumber() throws Exception {
        MainActivity main = menu("anna");
        // An empty string where a number is expected makes the check fail: the screen closes and
        // shows the network error toast.
        server.user("1").put("bonus", "");
        CheckBonusActivity check = apri(main, R.id.check_bonus, CheckBonusActivity.class);
        waitFor(check::isFinishing);
        assertEquals("Errore di rete", ShadowToast.getTextOfLatestToast());
    }

    /** Game 6 from the menu, as a user with 30 bonus, once its riddle has loaded. */
    private ActivityController<FullscreenActivity6> gioco6() throws Exception {
        MainActivity main = menu("anna");
        server.user("1").put("bonus", 30);
        CheckBonusActivity check = checkBonus(main);
        check.findViewById(R.id.button3).performClick();
        // Built through a controller rather than open, so the tests can destroy the game and then
        // check its timer thread.
        ActivityController<FullscreenActivity6> c = Robolectric.buildActivity(FullscreenActivity6.class, nextStarted(check)).setup();
        final TextView aiuto1 = (TextView) c.get().findViewById(R.id.aiuto1);
        // aiuto1 gets text only when the riddle reply arrives, so an empty hint means it has not
        // loaded yet.
        waitFor(() -> aiuto1.getText().length() > 0);
        return c;
    }

    @Test
    public void theRightAnswerShowsFireworksAndAllowsAClaim() throws Exception {
        ActivityController<FullscreenActivity6> c = gioco6();
        FullscreenActivity6 gioco = c.get();
        // The finally block destroys the screen even when an assertion fails, so its timer does
        // not outlive the test.
        try {
            assertEquals("Ha le lancette ma non è un orologio da polso", testo(gioco.getWindow().getDecorView(), R.id.aiuto1));
            assertEquals("Sta sul campanile", testo(gioco.getWindow().getDecorView(), R.id.aiuto2));
            ((EditText) gioco.findViewById(R.id.risposta)).setText("campanile");
            gioco.findViewById(R.id.conferma).performClick();
            final View cielo = gioco.findViewById(R.id.skyView);
            waitFor(() -> cielo.getVisibility() == View.VISIBLE);
            // Advancing the looper clock five seconds lets the fireworks run and the delayed
            // result dialog appear.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));

            assertEquals("Bravissimo!!!!", messaggio());
            // A right answer marks the user as able to claim and spends all 30 bonus.
            waitFor(() -> server.user("1").optBoolean("riscuotere") && server.user("1").getInt("bonus") == 0);
            Button riscuoti = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.ripeti);
            assertEquals("Riscuoti Ora", riscuoti.getText().toString());
            riscuoti.performClick();
            assertEquals(RiscuotiActivity.class.getName(), nextStarted(gioco).getComponent().getClassName());
        } finally {
            c.destroy();
        }
        // The timer thread ends with the screen.
        timerFinito(gioco);
    }

    @Test
    public void aWrongAnswerOrTheTimeOutEndsWithTheCodesMessage() throws Exception {
        ActivityController<FullscreenActivity6> c = gioco6();
        FullscreenActivity6 gioco = c.get();
        try {
            ((EditText) gioco.findViewById(R.id.risposta)).setText("orologio");
            gioco.findViewById(R.id.conferma).performClick();
            // A dialog can exist before its layout is set, so the wait also requires its message
            // view.
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
            assertEquals("Hai Sbagliato!!!", messaggio());
            // A wrong answer spends the 30 bonus as well, but leaves riscuotere unset.
            waitFor(() -> server.user("1").getInt("bonus") == 0);
            assertFalse(server.user("1").optBoolean("riscuotere"));
            Button chiudi = (Button) ShadowDialog.getLatestDialog().findViewById(R.id.exit);
            assertEquals("Chiudi", chiudi.getText().toString());
            chiudi.performClick();
            // Closing the dialog sends the user back to the menu.
            assertEquals(MainActivity.class.getName(), nextStarted(gioco).getComponent().getClassName());
        } finally {
            c.destroy();
        }

        // The next riddle, left to run out (the time left is cut short instead of waited for).
        server.user("1").put("bonus", 30);
        // Built without an intent; the finally block below destroys it.
        c = Robolectric.buildActivity(FullscreenActivity6.class).setup();
        final FullscreenActivity6 tardi = c.get();
        try {
            waitFor(() -> {
                // The cap is applied on every poll, so any larger value the screen holds is cut
                // down while the test waits.
                if (tardi.time > 100) {
                    tardi.time = 100;
                }
                return ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                        && "Tempo Scaduto!!!".equals(messaggio());
            });
            // The riddle asked after a played one differs from the first, as its first hint shows.
            assertEquals("Cade d'inverno", testo(tardi.getWindow().getDecorView(), R.id.aiuto1));
            // Running out of time also spends the 30 bonus.
            waitFor(() -> server.user("1").getInt("bonus") == 0);
        } finally {
            c.destroy();
        }
    }

    @Test
    public void topUpsWonRankUsersWithMedalsAndOpenAProfile() throws Exception {
        String anna = registra("anna", "x12345");
        String bruno = registra("bruno", "x12345");
        server.user(anna).put("vinte", 1);
        server.user(bruno).put("vinte", 3);
        MainActivity main = menu("carla");
        CheckBonusActivity check = checkBonus(main);

        // The top-ups ranking opens from CheckBonusActivity, not from the menu.
        RicaricheVinteActivity vinte = apri(check, R.id.button5, RicaricheVinteActivity.class);
        ListView list = lista(vinte);
        // Only anna and bruno have top-ups set; carla, who has none, is not listed.
        assertEquals(2, list.getAdapter().getCount());
        // bruno's 3 ranks above anna's 1, and the row describes the count in words.
        assertEquals("bruno", testo(list.getChildAt(0), R.id.titolo));
        assertEquals("Ricariche Vinte: 3", testo(list.getChildAt(0), R.id.descrizione));
        assertEquals("anna", testo(list.getChildAt(1), R.id.titolo));
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.medaglia).getVisibility());

        // Row 1 is anna, so the profile intent must carry her id.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        Intent profilo = nextStarted(vinte);
        assertEquals(ProfiloGiocatoreActivity.class.getName(), profilo.getComponent().getClassName());
        assertEquals(anna, profilo.getStringExtra("giocatore_id"));
    }
}
