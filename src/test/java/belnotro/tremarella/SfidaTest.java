/*
 * Robolectric tests that drive the challenge screens (list, random and friend challenge, challenge
 * screen, chat and history) against the server object held by AppTest. Each test first seeds users
 * and challenges straight through registra and chiama, then logs a side in with accedi, opens a
 * screen and clicks its views. Screen loads are asynchronous, so every check on a list or text
 * waits with waitFor. Server state is checked again through carica_sfida. Screens built here are
 * added to the shared aperte list, and the last test reads the requests that ricevute returns,
 * after chiudiSchermate, to count polls.
 */
package belnotro.tremarella;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SfidaTest extends AppTest {

    /**
     * mario challenges luigi (ricevuta, received by luigi) and luigi challenges mario (sent by
     * luigi). Logged in as luigi, the list must hold both: the sent row shows a message and no
     * accept button, and the received row shows the accept button.
     */
    @Test
    public void challengesListShowsBothSidesAndAcceptsAReceivedOne() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String ricevuta = sfida(mario, luigi);
        sfida(luigi, mario);
        accedi(luigi, "luigi");

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profilo).performClick();
        ProfiloActivity profilo = open(ProfiloActivity.class, nextStarted(main));
        profilo.findViewById(R.id.sfida).performClick();
        SfidaActivity elenco = open(SfidaActivity.class, nextStarted(profilo));
        ListView lista = (ListView) elenco.findViewById(R.id.lista_sfide);
        // The rows appear only after the screen's load returns, so the test waits for exactly two
        // children before reading them.
        waitFor(() -> lista.getChildCount() == 2);

        View inviata = lista.getChildAt(0);
        assertEquals("mario", testo(inviata, R.id.titolo));
        assertEquals("0 - 0", testo(inviata, R.id.descrizione));
        // The date text must match two-digit day and month, a four-digit year and a hh:mm time,
        // for example 05/03/2024 14:07.
        assertTrue(testo(inviata, R.id.data_ora).matches("\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
        assertTrue(inviata.findViewById(R.id.messaggio).isShown());
        assertFalse(inviata.findViewById(R.id.accetta).isShown());
        View riga = lista.getChildAt(1);
        assertEquals("mario", testo(riga, R.id.titolo));
        assertFalse(riga.findViewById(R.id.messaggio).isShown());
        assertTrue(riga.findViewById(R.id.accetta).isShown());

        // Accepting opens SfidaActionActivity for the received challenge, and the server then
        // reports its stato as "1", against "0" for a challenge nobody has accepted yet.
        riga.findViewById(R.id.accetta).performClick();
        Intent aperta = nextStarted(elenco);
        assertEquals(SfidaActionActivity.class.getName(), aperta.getComponent().getClassName());
        assertEquals(ricevuta, aperta.getStringExtra("id_sfida"));
        assertEquals("1", chiama("carica_sfida", "id_sfida", ricevuta, "guid", luigi).getString("stato"));
    }

    /**
     * With only one user registered, the random challenge shows a toast and leaves the list screen
     * open; after a second user exists, the same button creates a challenge from mario to luigi
     * and opens it.
     */
    @Test
    public void randomChallengeNeedsAnotherUserThenOpensTheNewChallenge() throws Exception {
        String mario = registra("mario", "segreto1");
        accedi(mario, "mario");
        SfidaActivity elenco = open(SfidaActivity.class, new Intent());
        elenco.findViewById(R.id.button4).performClick();
        waitFor(() -> "Nessun avversario trovato!!!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(elenco.isFinishing());

        String luigi = registra("luigi", "segreto2");
        elenco.findViewById(R.id.button4).performClick();
        Intent aperta = nextStarted(elenco);
        assertEquals(SfidaActionActivity.class.getName(), aperta.getComponent().getClassName());
        JSONObject sfida = chiama("carica_sfida", "id_sfida", aperta.getStringExtra("id_sfida"), "guid", mario);
        assertEquals(mario, sfida.getString("guid_sfidante"));
        assertEquals(luigi, sfida.getString("guid_sfidato"));
        assertEquals("0", sfida.getString("stato"));
    }

    /**
     * The friends screen lists only luigi, so the logged-in user is not offered as an opponent;
     * the confirm dialog's positive button creates the challenge and opens it.
     */
    @Test
    public void challengingAFriendAsksToConfirmAndOpensTheChallenge() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        accedi(mario, "mario");
        SfidaActivity elenco = open(SfidaActivity.class, new Intent());
        elenco.findViewById(R.id.button5).performClick();
        AmiciActivity amici = open(AmiciActivity.class, nextStarted(elenco));
        ListView lista = (ListView) amici.findViewById(R.id.lista_utenti);
        waitFor(() -> lista.getChildCount() == 1);
        assertEquals("luigi", testo(lista.getChildAt(0), R.id.titolo));

        lista.performItemClick(lista.getChildAt(0), 0, lista.getItemIdAtPosition(0));
        AlertDialog conferma = (AlertDialog) ShadowDialog.getLatestDialog();
        conferma.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent aperta = nextStarted(amici);
        assertEquals(SfidaActionActivity.class.getName(), aperta.getComponent().getClassName());
        JSONObject sfida = chiama("carica_sfida", "id_sfida", aperta.getStringExtra("id_sfida"), "guid", mario);
        assertEquals(mario, sfida.getString("guid_sfidante"));
        assertEquals(luigi, sfida.getString("guid_sfidato"));
    }

    /**
     * luigi, the challenged side, opens the challenge: both names, zero scores in p6 and p6_2 and
     * a full time bar (100) are shown until he accepts.
     */
    @Test
    public void challengeScreenShowsTheChallengeAcceptWithdrawAndUnreadCount() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String id = sfida(mario, luigi);
        accedi(luigi, "luigi");
        SfidaActionActivity sfidato = apri(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id));
        waitFor(() -> sfidato.findViewById(R.id.main_layout).isShown());
        assertEquals("mario", testo(sfidato, R.id.sfidante_txt));
        assertEquals("luigi", testo(sfidato, R.id.sfidato_txt));
        assertEquals("0", testo(sfidato, R.id.p6));
        assertEquals("0", testo(sfidato, R.id.p6_2));
        // The bar is scaled so that the full 120 seconds read as 100, as SfideGiochiTest checks
        // with secondi * 100 / 120.
        assertEquals(100, ((ProgressBar) sfidato.findViewById(R.id.tempo)).getProgress());
        assertTrue(sfidato.findViewById(R.id.accetta).isShown());

        sfidato.findViewById(R.id.accetta).performClick();
        waitFor(() -> "Partita in corso!".equals(testo(sfidato, R.id.stato_txt)));
        assertFalse(sfidato.findViewById(R.id.accetta).isShown());
        accedi(mario, "mario");
        // The challenger's screen is built here instead of with apri because the test needs its
        // controller to pause and resume it later; it is still added to aperte by hand.
        ActivityController<SfidaActionActivity> sfidante = Robolectric.buildActivity(SfidaActionActivity.class,
                new Intent().putExtra("id_sfida", id)).setup();
        aperte.add(sfidante);
        waitFor(() -> "Partita in corso!".equals(testo(sfidante.get(), R.id.stato_txt)));

        // A message from mario reaches luigi's open screen, which must show the unread count "1"
        // in counter2 once its poll picks it up.
        chiama("invia_messaggi", "from", mario, "to", luigi, "messaggio", "ciao", "id_sfida", id);
        waitFor(() -> sfidato.findViewById(R.id.counter2).isShown());
        assertEquals("1", testo(sfidato, R.id.counter2));

        sfidato.findViewById(R.id.rinuncia).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(sfidato::isFinishing);
        // Pausing and resuming makes the challenger's screen load again, so it sees the
        // withdrawal; after that the withdraw button is hidden and tapping game 1 starts no
        // screen.
        sfidante.pause().resume();
        waitFor(() -> "Il tuo avversario ha rinunciato!".equals(testo(sfidante.get(), R.id.stato_txt)));
        assertFalse(sfidante.get().findViewById(R.id.rinuncia).isShown());
        sfidante.get().findViewById(R.id.gioco1_txt).performClick();
        assertNull(shadowOf(sfidante.get()).getNextStartedActivity());
    }

    /**
     * luigi's message exists before mario opens the challenge, so the chat must show it as
     * history; tapping the opponent's picture starts the chat with to_guid set to luigi.
     */
    @Test
    public void chatShowsTheHistorySendsAndReceivesMessages() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String id = sfida(mario, luigi);
        chiama("invia_messaggi", "from", luigi, "to", mario, "messaggio", "ciao mario", "id_sfida", id);
        accedi(mario, "mario");
        SfidaActionActivity sfida = apri(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id));
        waitFor(() -> sfida.findViewById(R.id.main_layout).isShown());
        sfida.findViewById(R.id.sfidato_img).performClick();
        Intent perChat = nextStarted(sfida);
        assertEquals(luigi, perChat.getStringExtra("to_guid"));
        ChatActivity chat = apri(ChatActivity.class, perChat);
        ListView lista = (ListView) chat.findViewById(R.id.lista_messaggi);
        waitFor(() -> lista.getChildCount() == 1);
        assertEquals("ciao mario", testo(lista.getChildAt(0), R.id.testo));

        // The first tap sends with an empty field; the check below requires that no invia_messaggi
        // request with an empty messaggio ever reached the server.
        chat.findViewById(R.id.invio_messaggio).performClick();
        ((EditText) chat.findViewById(R.id.testo_messaggio)).setText("ciao luigi");
        chat.findViewById(R.id.invio_messaggio).performClick();
        waitFor(() -> lista.getChildCount() == 2);
        assertEquals("ciao luigi", testo(lista.getChildAt(1), R.id.testo));
        // After a successful send the input field is cleared to the empty string.
        assertEquals("", testo(chat, R.id.testo_messaggio));
        assertFalse(ricevute().stream().anyMatch(r -> r.getKey().equals("invia_messaggi") && r.getValue().get("messaggio").isEmpty()));

        chiama("invia_messaggi", "from", luigi, "to", mario, "messaggio", "a presto", "id_sfida", id);
        // A touch right after the poll's reply, before any later message, lays the rows out again.
        for (int i = 0; i < 800 && chat.messaggi.size() < 3; i++) {
            // Main-looper tasks are run one at a time, with 10 ms sleeps, for up to 800 rounds,
            // stopping as soon as chat.messaggi holds the third message.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // Toggling touch mode makes the ListView lay out its rows again, so the third row becomes
        // a child.
        lista.onTouchModeChanged(true);
        waitFor(() -> lista.getChildCount() == 3);
        assertEquals("a presto", testo(lista.getChildAt(2), R.id.testo));
    }

    /**
     * mario withdraws from his own challenge and luigi withdraws from his; the third challenge is
     * still open, so mario's history lists only the two ended ones, each labelled from mario's
     * side.
     */
    @Test
    public void historyShowsEndedChallengesFromTheUsersSideAndOpensOne() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String lasciata = sfida(mario, luigi);
        chiama("rinuncia_sfida", "guid", mario, "id_sfida", lasciata);
        String subita = sfida(luigi, mario);
        chiama("rinuncia_sfida", "guid", luigi, "id_sfida", subita);
        sfida(luigi, mario);
        accedi(mario, "mario");

        SfidaActivity elenco = open(SfidaActivity.class, new Intent());
        elenco.findViewById(R.id.storico).performClick();
        StoricoSfideActivity storico = open(StoricoSfideActivity.class, nextStarted(elenco));
        ListView lista = (ListView) storico.findViewById(R.id.lista_storico);
        waitFor(() -> lista.getChildCount() == 2);
        assertEquals("luigi", testo(lista.getChildAt(0), R.id.titolo));
        assertEquals("Rinuncia avversario", testo(lista.getChildAt(0), R.id.messaggio));
        assertEquals("Hai rinunciato", testo(lista.getChildAt(1), R.id.messaggio));

        // Row 1 is the challenge mario withdrew from, and tapping it must open SfidaActionActivity
        // with that challenge's id.
        lista.performItemClick(lista.getChildAt(1), 1, lista.getItemIdAtPosition(1));
        Intent aperta = nextStarted(storico);
        assertEquals(SfidaActionActivity.class.getName(), aperta.getComponent().getClassName());
        assertEquals(lasciata, aperta.getStringExtra("id_sfida"));
    }

    /**
     * Checks that closed challenge and chat screens stop asking the server for new messages,
     * including screens whose first load returns after they were paused or destroyed.
     */
    @Test
    public void leavingTheChallengeAndChatScreensStopsTheirPolling() throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        String id = sfida(mario, luigi);
        chiama("invia_messaggi", "from", luigi, "to", mario, "messaggio", "ciao", "id_sfida", id);
        accedi(mario, "mario");
        // Built without setup first, so the controller is in aperte before any lifecycle step
        // runs.
        ActivityController<SfidaActionActivity> sfida = Robolectric.buildActivity(SfidaActionActivity.class,
                new Intent().putExtra("id_sfida", id));
        aperte.add(sfida);
        // The stand-in answers only after the block, so these loads return late.
        synchronized (server) {
            // Resumed again while its first load runs, so the two loads overlap.
            sfida.setup().pause().resume();
        }
        ChatActivity chat = apri(ChatActivity.class, new Intent().putExtra("id_sfida", id).putExtra("to_guid", luigi));
        // Both screens must have shown their first load before the second round of screens is
        // created.
        waitFor(() -> sfida.get().findViewById(R.id.main_layout).isShown()
                && ((ListView) chat.findViewById(R.id.lista_messaggi)).getChildCount() == 1);
        synchronized (server) {
            // Both screens again, left before their first load returns.
            Robolectric.buildActivity(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id)).setup().pause().stop().destroy();
            Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("id_sfida", id).putExtra("to_guid", luigi))
                    .setup().pause().stop().destroy();
        }
        // After all screens are closed, 300 ms lets late replies land; the nuovi_messaggi count is
        // then taken and must not grow during the next 3.5 s of main-looper passes.
        chiudiSchermate();
        Thread.sleep(300);
        long prima = sondaggi();
        long fine = System.currentTimeMillis() + 3500;
        while (System.currentTimeMillis() < fine) {
            waitFor(() -> true);
            Thread.sleep(50);
        }
        assertEquals(prima, sondaggi());
    }

    /** How many polls for new messages the stand-in has received. */
    private long sondaggi() {
        // Counts received requests whose key starts with nuovi_messaggi, so keys carrying a suffix
        // are counted too.
        return ricevute().stream().filter(r -> r.getKey().startsWith("nuovi_messaggi")).count();
    }

    /**
     * Builds and sets up the screen, registers its controller in aperte and returns the activity
     * itself, not the controller.
     */
    private <T extends Activity> T apri(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        aperte.add(c);
        return c.get();
    }

    /**
     * Accepts either an Activity or a View as the place to look up the id; the view found must be
     * a TextView.
     */
    private static String testo(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Creates a challenge in the stand-in, as the app's challenge would, and returns its id. */
    private String sfida(String sfidante, String sfidato) throws Exception {
        // The new challenge comes back with stato "0" until the challenged side accepts it.
        return chiama("sfida", "guid_sfidante", sfidante, "guid_sfidato", sfidato).getString("id_sfida");
    }
}
