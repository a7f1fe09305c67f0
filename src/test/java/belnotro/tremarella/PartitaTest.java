package belnotro.tremarella;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PartitaTest extends AppTest {

    /**
     * The registered user's id; JUnit makes a new instance for each test, so it is null until
     * profilo first runs.
     */
    private String id;

    @Test
    public void sessionIsOncePerDayWithTargetsBonusTimeAndGivingUp() throws Exception {
        // The targets dialog opens with the session and names the score to beat.
        NuovaPartitaActivity partita = sessione().get();
        Dialog obiettivi = dialogo(R.id.obb1_text);
        assertEquals("Tremarella (300)", testo(obiettivi.findViewById(R.id.obb1_text)));
        obiettivi.findViewById(R.id.chiudi).performClick();

        // Extra time is paid for in bonus; a new user holds 10.
        partita.findViewById(R.id.plustime).performClick();
        Dialog secondi = dialogo(R.id.aumenta);
        assertEquals("Hai ancora 10 bonus!", testo(secondi.findViewById(R.id.bonus_text)));
        secondi.findViewById(R.id.aumenta).performClick();
        // One purchase spends one bonus, leaving 9, and the seconds shown grow.
        waitFor(() -> "125 secondi disponibili".equals(testo(partita.findViewById(R.id.secondi_disponibili))));
        assertEquals("9", utente().getString("bonus"));

        // Leaving asks for confirmation; its positive button quits the session.
        partita.findViewById(R.id.exit).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Map<String, String> salvata = richiesta("save_game");
        // A session given up is saved with total_score 0 and score -1, and still adds one to the
        // user's game count.
        assertEquals("0", salvata.get("total_score"));
        assertEquals("-1", salvata.get("score"));
        assertEquals("1", utente().getString("partite"));

        // Asking to play again the same day shows a waiting dialog whose crono holds a countdown
        // with a colon, not a new session.
        profilo().findViewById(R.id.gioca).performClick();
        Dialog attesa = dialogo(R.id.crono);
        waitFor(() -> testo(attesa.findViewById(R.id.crono)).contains(":"));
        attesa.findViewById(R.id.chiudi).performClick();
        assertFalse(attesa.isShowing());
    }

    @Test
    public void game1RightAnswersOfSevenWin() throws Exception {
        ActivityController<FullscreenActivity> c = giocoAperto(R.id.nuova, FullscreenActivity.class);
        FullscreenActivity gioco = c.get();
        ListView lista = (ListView) gioco.findViewById(R.id.risposte);
        // Game 1 offers seven answers.
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        // Three right answers at 10 points each give the SCORE 30 checked below.
        for (String giusta : new String[]{"Torino", "Bari", "Cagliari"}) {
            tocca(lista, giusta);
        }
        assertEquals("SCORE 30", testo(gioco.findViewById(R.id.score)));

        // The win adds this game's points once more (FinePartita(2): scoreValue += scoreTemp).
        Dialog fine = dialogo(R.id.ripeti);
        assertEquals("Complimenti!!!", testo(fine.findViewById(R.id.message)));
        assertEquals("TOTAL SCORE 60", testo(fine.findViewById(R.id.score)));
        // Confirming the end dialog writes the session: scoreValue becomes 60 and gioco1 gets the
        // game's question.
        fine.findViewById(R.id.ripeti).performClick();
        assertEquals(60, sessione(gioco).getLong("scoreValue", 0));
        assertEquals("101", sessione(gioco).getString("gioco1", ""));
        giaFatto(gioco, FullscreenActivity.class);

        // Once the screen is destroyed, its timer thread ends.
        c.pause().stop().destroy();
        timerFinito(gioco);
    }

    @Test
    public void game2FirstRightIsWorth50AndTheOthers10() throws Exception {
        FullscreenActivity2 gioco = gioco(R.id.nuova2, FullscreenActivity2.class);
        ListView lista = (ListView) gioco.findViewById(R.id.risposte);
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        // The 60 below is 50 for the first right answer plus 10 for one more; the wrong pick ends
        // the game, which is why the message reads as a mistake.
        tocca(lista, "Po");
        tocca(lista, "Adige");
        tocca(lista, "Ticino");

        Dialog fine = dialogo(R.id.ripeti);
        assertEquals("Hai Sbagliato!!!", testo(fine.findViewById(R.id.message)));
        assertEquals("TOTAL SCORE 60", testo(fine.findViewById(R.id.score)));
        giaFatto(gioco, FullscreenActivity2.class);
    }

    @Test
    public void game2ClosesOnAQuestionItCannotRead() throws Exception {
        Map<String, StandIn.Endpoint> endpoints = ReflectionHelpers.getField(server, "endpoints");
        endpoints.put("domanda/2", p -> new JSONObject().put("esito", true));
        FullscreenActivity2 gioco = gioco(R.id.nuova2, FullscreenActivity2.class);
        // The screen must close by itself, and no progress dialog may stay showing.
        waitFor(gioco::isFinishing);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void game3RevealsThePicksScoresTheMostVotedAndSendsTheVotes() throws Exception {
        FullscreenActivity3 gioco = gioco(R.id.nuova3, FullscreenActivity3.class);
        // Picking the most voted answer among the three scores 100.
        assertEquals(100, giocaSondaggio(gioco, "Carbonara", "Pizza", "Lasagne"));
        // The ids sent for the picks are joined by commas in the order the rows were filled.
        assertEquals("3013,3012,3011", richiesta("update_value_risposte_date").get("id"));
        assertEquals(41, voti("Pizza"));
        assertEquals(32, voti("Carbonara"));
    }

    @Test
    public void game3ScoresNothingWhenTheMostVotedIsNotPicked() throws Exception {
        FullscreenActivity3 gioco = gioco(R.id.nuova3, FullscreenActivity3.class);
        // None of these picks is the most voted answer, so the score stays 0.
        assertEquals(0, giocaSondaggio(gioco, "Lasagne", "Tiramisù", "Risotto"));
    }

    @Test
    public void game3TakesItsTimeOffTheSession() throws Exception {
        FullscreenActivity3 gioco = gioco(R.id.nuova3, FullscreenActivity3.class);
        ProgressBar tempo = (ProgressBar) gioco.findViewById(R.id.tempo);
        // Waiting for the bar to drop makes sure some session time has been used before the game
        // ends.
        waitFor(() -> tempo.getProgress() < 100);
        giocaSondaggio(gioco, "Carbonara", "Pizza", "Lasagne");
        dialogo(R.id.ripeti).findViewById(R.id.ripeti).performClick();
        // The saved time must be below 120000, the default used here when nothing is stored.
        assertTrue(sessione(gioco).getInt("time", 120000) < 120000);
        giaFatto(gioco, FullscreenActivity3.class);
    }

    @Test
    public void game3LeftDuringTheRevealOpensNoEndDialog() throws Exception {
        ActivityController<FullscreenActivity3> c = giocoAperto(R.id.nuova3, FullscreenActivity3.class);
        ListView righe = (ListView) c.get().findViewById(R.id.risposte);
        // Each spinner must hold its answers, more than one entry, before any selection is made.
        waitFor(() -> righe.getAdapter() != null && righe.getChildCount() == 3
                && ((Spinner) righe.getChildAt(0)).getAdapter().getCount() > 1);
        for (int riga = 0; riga < 3; riga++) {
            ((Spinner) righe.getChildAt(riga)).setSelection(riga + 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        c.get().findViewById(R.id.conferma).performClick();
        // Left while the picks are being revealed.
        c.pause().stop().destroy();
        // Three seconds covers the reveal, which giocaSondaggio advances by 600 ms per pick, so
        // any end dialog it would open has had time to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && d.findViewById(R.id.ripeti) != null);
        }
    }

    @Test
    public void game4FillsTheMissingLettersWithTheKeys() throws Exception {
        ActivityController<FullscreenActivity4> c = giocoAperto(R.id.nuova4, FullscreenActivity4.class);
        FullscreenActivity4 gioco = c.get();
        GridView tasti = (GridView) gioco.findViewById(R.id.bottoni);
        waitFor(() -> tasti.getAdapter() != null);
        // A key view recycled for the delete key ("." after the letters A, O, T) shows no letter.
        View lettera = tasti.getAdapter().getView(0, null, tasti);
        // Passing the letter key's view as convertView for position 3 checks that a reused view
        // drops the letter it held.
        assertEquals("", testo(tasti.getAdapter().getView(3, lettera, tasti).findViewById(R.id.letterabtn)));
        GridView parola = (GridView) gioco.findViewById(R.id.risposta);
        // Typing ".", the delete key, removes the O just typed, so A, O, ".", T, T, O fills the
        // blanks with A, T, T, O.
        for (String t : new String[]{"A", "O", ".", "T", "T", "O"}) {
            tasto(tasti, t);
        }
        assertEquals("GATTO", lettere(parola));

        // A full word scores 50 here.
        Dialog fine = fineDopoVinto();
        assertEquals("Complimenti!!!", testo(fine.findViewById(R.id.message)));
        assertEquals("TOTAL SCORE 50", testo(fine.findViewById(R.id.score)));

        // Leaving the screen ends the countdown thread, which waited in its looper after the win.
        c.pause().stop().destroy();
        timerFinito(gioco);
    }

    @Test
    public void game5FillsTheLettersOfAPhoto() throws Exception {
        FullscreenActivity5 gioco = gioco(R.id.nuova5, FullscreenActivity5.class);
        GridView tasti = (GridView) gioco.findViewById(R.id.bottoni);
        waitFor(() -> tasti.getAdapter() != null);
        NetworkImageView foto = (NetworkImageView) gioco.findViewById(R.id.foto);
        assertTrue(foto.isShown());
        assertTrue(foto.getImageURL().endsWith("/img/cc0000.png"));
        waitFor(() -> foto.getDrawable() != null);
        // Four keys fill the blanks of ROSSO, whose first letter is already shown.
        for (String t : new String[]{"O", "S", "S", "O"}) {
            tasto(tasti, t);
        }
        assertEquals("ROSSO", lettere((GridView) gioco.findViewById(R.id.risposta)));

        Dialog fine = fineDopoVinto();
        assertEquals("Complimenti!!!", testo(fine.findViewById(R.id.message)));
        assertEquals("TOTAL SCORE 50", testo(fine.findViewById(R.id.score)));
    }

    @Test
    public void game6TypesTheAnswerFromTwoHints() throws Exception {
        FullscreenActivity7 gioco = gioco(R.id.nuova6, FullscreenActivity7.class);
        EditText risposta = (EditText) gioco.findViewById(R.id.risposta);
        // The answer field gets its first letter only when the riddle loads, so that letter marks
        // the load.
        waitFor(() -> "C".equals(risposta.getText().toString()));
        assertEquals("Ha quattro zampe e abbaia", testo(gioco.findViewById(R.id.aiuto1)));
        assertEquals("4 lettere", testo(gioco.findViewById(R.id.suggerimento)));
        risposta.setText("CANE");
        gioco.findViewById(R.id.conferma).performClick();

        Dialog fine = dialogo(R.id.ripeti);
        assertEquals("Complimenti!!!", testo(fine.findViewById(R.id.message)));
        // A right answer in this game is worth 100.
        assertEquals("TOTAL SCORE 100", testo(fine.findViewById(R.id.score)));
    }

    @Test
    public void gamesAlreadyPlayedCloseWithoutAskingAQuestion() throws Exception {
        SharedPreferences.Editor fatti = RuntimeEnvironment.getApplication().getSharedPreferences("escluse", 0).edit();
        // Games 4, 5 and 6 are marked as played in the session before their screens open.
        fatti.putString("gioco4", "401").putString("gioco5", "501").putString("gioco6", "701").commit();
        for (Class<? extends Activity> schermata : new Class[]{FullscreenActivity4.class, FullscreenActivity5.class, FullscreenActivity7.class}) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(schermata).setup();
            // Added to aperte so that the teardown closes each screen.
            aperte.add(c);
            assertTrue(c.get().isFinishing());
        }
        Thread.sleep(1000);
        assertEquals("[]", ricevute().toString());
    }

    @Test
    public void lastGameEndsTheSessionSavesItAndARecordOpensTheClaim() throws Exception {
        ActivityController<NuovaPartitaActivity> c = sessione();
        NuovaPartitaActivity partita = c.get();
        // As on a device, the music player refuses calls once released.
        shadowOf(partita.mMediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Games 1 to 5 as already played: their questions, 400 points and 60 s left.
        SharedPreferences.Editor fatti = sessione(partita).edit();
        for (int n = 1; n <= 5; n++) {
            fatti.putString("gioco" + n, String.valueOf(n * 100 + 1));
        }
        fatti.putLong("scoreValue", 400).putInt("time", 60000).commit();
        partita.findViewById(R.id.nuova6).performClick();
        // Pausing the session screen as the game opening over it would; resuming it later runs the
        // end of the session.
        c.pause();
        FullscreenActivity7 gioco = open(FullscreenActivity7.class, nextStarted(partita));
        EditText risposta = (EditText) gioco.findViewById(R.id.risposta);
        waitFor(() -> "C".equals(risposta.getText().toString()));
        // The game shows the 400 points carried in from the session.
        assertEquals("SCORE 400", testo(gioco.findViewById(R.id.score)));
        risposta.setText("CANE");
        gioco.findViewById(R.id.conferma).performClick();
        Dialog fine = dialogo(R.id.exit);
        // On the last game the end dialog hides ripeti and leaves only exit.
        assertFalse(fine.findViewById(R.id.ripeti).isShown());
        fine.findViewById(R.id.exit).performClick();
        // The time left is read back in seconds; a value under the 60 stored shows that the game
        // used some.
        int secondi = sessione(partita).getInt("time", 0) / 1000;
        assertTrue(secondi > 0 && secondi < 60);
        // 400 from earlier games plus this game's 100.
        assertEquals(500, sessione(partita).getLong("scoreValue", 0));

        // Coming back to the session screen ends the session and sends save_game.
        c.resume();
        Map<String, String> salvata = richiesta("save_game");
        // The total adds the seconds left to the points: with 57 seconds left it would be 557.
        int totale = 500 + secondi;
        assertEquals(String.valueOf(totale), salvata.get("total_score"));
        assertEquals("1", salvata.get("score"));
        assertEquals("701", salvata.get("gioco6"));
        // The user's media equals this total, as this is the first session saved for the user.
        assertEquals(String.valueOf(totale), utente().getString("media"));

        // A total above the holder's 300 starts RecordActivity.
        Intent record = nextStarted(partita);
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        c.pause().stop().destroy();
        assertEquals("mario", server.call("view_record", new HashMap<String, String>()).getString("name"));
        ActivityController<RecordActivity> r = Robolectric.buildActivity(RecordActivity.class, record).setup();
        try {
            assertTrue(r.get().findViewById(R.id.skyView).isShown());
            assertEquals(id, richiesta("update_riscuotere").get("user_id"));
            // The prize dialog appears only after five seconds of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Dialog premio = dialogo(R.id.ripeti);
            assertEquals("Nuovo record! Con " + totale + " punti hai battuto Tremarella (300)", testo(premio.findViewById(R.id.message)));
            premio.findViewById(R.id.ripeti).performClick();
            assertEquals(RiscuotiActivity.class.getName(), nextStarted(r.get()).getComponent().getClassName());
        } finally {
            r.pause().stop().destroy();
        }
        // Its sound thread must end once the screen is destroyed.
        r.get().soundThread.join(3000);
        assertFalse(r.get().soundThread.isAlive());
    }

    @Test
    public void recordLeftBeforeFiveSecondsOpensNoDialog() throws Exception {
        // Destroyed straight after setup, before the five-second delay runs out, the record screen
        // must not open its dialog later.
        Robolectric.buildActivity(RecordActivity.class).setup().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    /** Menu → profile: the profile screen of a logged-in user. */
    private ProfiloActivity profilo() throws Exception {
        // Registered and logged in once per test; later calls reuse the same user.
        if (id == null) {
            id = registra("mario", "segreto1");
            accedi(id, "mario");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profilo).performClick();
        return open(ProfiloActivity.class, nextStarted(main));
    }

    /** Menu → profile → gioca: today's session, once check_partite_oggi allows it. */
    private ActivityController<NuovaPartitaActivity> sessione() throws Exception {
        ProfiloActivity profilo = profilo();
        profilo.findViewById(R.id.gioca).performClick();
        Intent next = nextStarted(profilo);
        assertEquals(NuovaPartitaActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(NuovaPartitaActivity.class, next).setup();
    }

    /** Opens the game again once played: it closes and leaves the session's excluded list as it is. */
    private static void giaFatto(Activity gioco, Class<? extends Activity> screen) {
        // The question of a game played since is the one excluded.
        sessione(gioco).edit().putString("escluse", "999,").commit();
        // The game, opened again, must finish at once without touching the excluded list.
        assertTrue(open(screen, new Intent(gioco, screen)).isFinishing());
        assertEquals("999,", sessione(gioco).getString("escluse", ""));
    }

    /** The session's saved state. */
    private static SharedPreferences sessione(Activity a) {
        // The preferences file has the same name as the escluse key stored inside it.
        return a.getSharedPreferences("escluse", 0);
    }

    /** Today's session, then the game of this button. */
    private <T extends Activity> T gioco(int bottone, Class<T> screen) throws Exception {
        return giocoAperto(bottone, screen).get();
    }

    /** As gioco, with the controller that can close the game. */
    private <T extends Activity> ActivityController<T> giocoAperto(int bottone, Class<T> screen) throws Exception {
        NuovaPartitaActivity partita = sessione().get();
        partita.findViewById(bottone).performClick();
        // Each game is built with setup() from the intent its session button started.
        return Robolectric.buildActivity(screen, nextStarted(partita)).setup();
    }

    private static String lettere(GridView parola) {
        StringBuilder b = new StringBuilder();
        // Every cell of the answer grid is appended, the letters already given as well as the ones
        // typed.
        for (int i = 0; i < parola.getAdapter().getCount(); i++) {
            b.append(parola.getAdapter().getItem(i));
        }
        return b.toString();
    }

    /** After a full right word: the win comes a second later, then the end dialog. */
    private static Dialog fineDopoVinto() throws Exception {
        // Idling one second of looper time lets the delayed win run before the end dialog is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return dialogo(R.id.ripeti);
    }

    /** Picks three answers in game 3, confirms, lets the picks be revealed; returns the score. */
    private static long giocaSondaggio(FullscreenActivity3 gioco, String... scelte) throws Exception {
        ListView righe = (ListView) gioco.findViewById(R.id.risposte);
        // Each spinner must hold its answers before the picks are made.
        waitFor(() -> righe.getAdapter() != null && righe.getChildCount() == 3
                && ((Spinner) righe.getChildAt(0)).getAdapter().getCount() > 1);
        for (int riga = 0; riga < scelte.length; riga++) {
            Spinner s = (Spinner) righe.getChildAt(riga);
            // The entry whose text matches this row's pick is selected; a name missing from the
            // spinner leaves the row as it was.
            for (int i = 0; i < s.getAdapter().getCount(); i++) {
                if (s.getAdapter().getItem(i).equals(scelte[riga])) {
                    s.setSelection(i);
                }
            }
            // Idling lets each selection be handled before the next row.
            shadowOf(Looper.getMainLooper()).idle();
        }
        gioco.findViewById(R.id.conferma).performClick();
        // One 600 ms step per pick, since the picks are revealed one after another.
        for (int i = 0; i < scelte.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        Dialog fine = dialogo(R.id.ripeti);
        assertEquals("Grazie!!!", testo(fine.findViewById(R.id.message)));
        // The score is read from the game's scoreValue field, not from the screen.
        return gioco.scoreValue;
    }

    /** The votes the stand-in holds for an answer of the game 3 poll. */
    private int voti(String risposta) throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        // The poll's question id is set here; risposte arrives as a JSON string and is parsed
        // before the search.
        p.put("gioco_guid", "301");
        JSONArray risposte = new JSONArray(server.call("domanda/3", p).getString("risposte"));
        for (int i = 0; i < risposte.length(); i++) {
            if (risposte.getJSONObject(i).getString("description").equals(risposta)) {
                // value holds the answer's vote count.
                return risposte.getJSONObject(i).getInt("value");
            }
        }
        throw new AssertionError("no answer " + risposta);
    }

    /** Waits for a dialog on screen holding a view with this id, and returns the latest such. */
    private static Dialog dialogo(final int viewId) throws Exception {
        final Dialog[] d = new Dialog[1];
        waitFor(() -> {
            // All shown dialogs are scanned and the last match is kept, so a newer dialog wins
            // over an older one still on screen.
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.isShowing() && shown.findViewById(viewId) != null) {
                    d[0] = shown;
                }
            }
            return d[0] != null;
        });
        return d[0];
    }

    private static String testo(View v) {
        return ((TextView) v).getText().toString();
    }

    private JSONObject utente() throws Exception {
        Map<String, String> p = new HashMap<String, String>();
        p.put("guid", id);
        return server.call("user_exist", p);
    }

    /** Waits for a request to this endpoint and returns its parameters (the last one). */
}
