/*
 * Robolectric tests of the six games played inside a running challenge and of how a challenge
 * closes. gioco must be called first in each game test: it seeds a challenge that the challenged
 * side has accepted, logs one side in, opens SfidaActionActivity and taps the game's label, and it
 * stores id, giocatore, lato and sfida in fields. domanda and chiudiERifiuta then read those
 * fields. domanda asks the server for the same question the game receives, so the test knows the
 * right answers. chiudiERifiuta checks the end dialog, the score and seconds stored by the server,
 * the values shown after the challenge screen reloads, and that a second try at the game is
 * refused.
 */
package belnotro.tremarella;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.StandIn;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SfideGiochiTest extends AppTest {

    /**
     * Labels of games 1 to 6 on SfidaActionActivity, indexed by game number minus one.
     */
    private static final int[] GIOCHI = {R.id.gioco1_txt, R.id.gioco2_txt, R.id.gioco3_txt, R.id.gioco4_txt, R.id.gioco5_txt, R.id.gioco6_txt};
    /**
     * Score views of each side: row 0 for the challenger, row 1 for the challenged, column game
     * minus one; lato "2" and game 3 give p3_2.
     */
    private static final int[][] PUNTI = {{R.id.p1, R.id.p2, R.id.p3, R.id.p4, R.id.p5, R.id.p6},
            {R.id.p1_2, R.id.p2_2, R.id.p3_2, R.id.p4_2, R.id.p5_2, R.id.p6_2}};

    /** The running challenge of a game test, its player, the player's side ("1" challenger, "2" challenged) and screen. */
    private String id, giocatore, lato;
    /**
     * Kept so that chiudiERifiuta can pause and resume the challenge screen to make it reload.
     */
    private ActivityController<SfidaActionActivity> sfida;

    /**
     * mario scores 20 in every game and luigi 10, so after six games the totals are 120 and 60 and
     * mario wins.
     */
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
        // The test waits until the server reports the challenge as stato "2", then pauses and
        // resumes the loser's screen so its reload sees the ended challenge.
        waitFor(() -> "2".equals(chiama("carica_sfida", "id_sfida", id, "guid", luigi).getString("stato")));
        perdente.pause().resume();
        waitFor(() -> "Ha vinto mario!".equals(testo(perdente.get(), R.id.stato_txt)));
        assertEquals("120", testo(perdente.get(), R.id.p_sfidante));
        assertEquals("60", testo(perdente.get(), R.id.p_sfidato));
        // The loser's screen is destroyed before mario logs in, so only the winner's screen is
        // open afterwards.
        perdente.pause().stop().destroy();

        accedi(mario, "mario");
        SfidaActionActivity vincitore = apri(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id)).get();
        // One-element arrays let the waitFor lambda hand out the two dialogs it found.
        Dialog[] numeri = new Dialog[1];
        Dialog[] quinta = new Dialog[1];
        // The winner's screen must show two dialogs: one holding the drawn numbers (n1) and one
        // holding the exit button that offers entry to FullscreenActivity8.
        waitFor(() -> (numeri[0] = dialogo(R.id.n1)) != null && (quinta[0] = dialogo(R.id.exit)) != null);
        assertEquals("Ha vinto mario!", testo(vincitore, R.id.stato_txt));
        assertTrue(Integer.parseInt(((TextView) numeri[0].findViewById(R.id.n1)).getText().toString()) > 0);
        assertFalse(((TextView) numeri[0].findViewById(R.id.message)).getText().toString().isEmpty());
        numeri[0].findViewById(R.id.chiudi).performClick();
        assertFalse(numeri[0].isShowing());

        Button partecipa = (Button) quinta[0].findViewById(R.id.exit);
        assertEquals("Partecipa!", partecipa.getText().toString());
        // Tapping the button starts FullscreenActivity8 and finishes the challenge screen, and the
        // new screen must fill aiuto1 once its content has loaded.
        partecipa.performClick();
        Intent perQuinta = nextStarted(vincitore);
        assertEquals(FullscreenActivity8.class.getName(), perQuinta.getComponent().getClassName());
        assertTrue(vincitore.isFinishing());
        FullscreenActivity8 metti = open(FullscreenActivity8.class, perQuinta);
        waitFor(() -> !testo(metti, R.id.aiuto1).isEmpty());
    }

    /**
     * Game 1 has seven answers; tapping every answer whose value is true is expected to score 20
     * each, so three right answers give 60.
     */
    @Test
    public void game1OfAChallengeWinsWithTheRightAnswersAndIsPlayedOnce() throws Exception {
        FullscreenSfidaActivity gioco = gioco(1, true, FullscreenSfidaActivity.class);
        ListView lista = (ListView) gioco.findViewById(R.id.risposte);
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        JSONObject domanda = domanda(1, "domanda/1");
        assertEquals(new JSONObject(domanda.getString("domanda")).getString("testo"), testo(gioco, R.id.domanda));
        JSONArray risposte = new JSONArray(domanda.getString("risposte"));
        int giuste = 0;
        for (int i = 0; i < 7; i++) {
            if (risposte.getJSONObject(i).getBoolean("value")) {
                tocca(lista, risposte.getJSONObject(i).getString("description"));
                giuste++;
            }
        }
        chiudiERifiuta(gioco, 20 * giuste, "Complimenti!!!");
        chiudiSchermate();
        timerFinito(gioco);
    }

    /**
     * Tapping all seven answers from the highest value down is expected to total 50 + 6 × 10 =
     * 110.
     */
    @Test
    public void game2OfAChallengeScoresTheAnswersFromTheHighestDown() throws Exception {
        FullscreenSfidaActivity2 gioco = gioco(2, false, FullscreenSfidaActivity2.class);
        ListView lista = (ListView) gioco.findViewById(R.id.risposte);
        waitFor(() -> lista.getAdapter() != null && lista.getAdapter().getCount() == 7);
        for (JSONObject r : perVoti(domanda(2, "domanda/2"))) {
            tocca(lista, r.getString("description"));
        }
        chiudiERifiuta(gioco, 50 + 6 * 10, "Hai Vinto!!!");
    }

    @Test
    public void game2OfAChallengeClosesWhenItsQuestionHasFewerThanSevenAnswers() throws Exception {
        // The server's endpoint map is reached through reflection, and domanda/2 is wrapped so
        // that it returns the usual question minus its seventh answer; with six answers, the game
        // finishes without leaving a dialog shown.
        Map<String, StandIn.Endpoint> endpoints = ReflectionHelpers.getField(server, "endpoints");
        StandIn.Endpoint domanda = endpoints.get("domanda/2");
        endpoints.put("domanda/2", p -> {
            JSONObject d = domanda.answer(p);
            JSONArray risposte = new JSONArray(d.getString("risposte"));
            risposte.remove(6);
            return d.put("risposte", risposte.toString());
        });
        FullscreenSfidaActivity2 gioco = gioco(2, false, FullscreenSfidaActivity2.class);
        waitFor(gioco::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * With the most voted answer placed in the second dropdown, between the second and third most
     * voted, the game is expected to score 100.
     */
    @Test
    public void game3OfAChallengeScoresTheMostVotedOnTheSecondChance() throws Exception {
        FullscreenSfidaActivity3 gioco = gioco(3, true, FullscreenSfidaActivity3.class);
        List<JSONObject> voti = perVoti(domanda(3, "domanda/3"));
        sondaggio(gioco, voti.get(1), voti.get(0), voti.get(2));
        chiudiERifiuta(gioco, 100, "Grazie!!!");
    }

    @Test
    public void game4OfAChallengeFillsTheWordWithTheKeys() throws Exception {
        FullscreenSfidaActivity4 gioco = gioco(4, false, FullscreenSfidaActivity4.class);
        parola(gioco, domanda(4, "domanda4"));
        // Advances the main-looper clock by one second so that delayed work after the last key
        // runs before the end dialog is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chiudiERifiuta(gioco, 50, "Complimenti!!!");
    }

    @Test
    public void game5OfAChallengeFillsTheWordOfThePhoto() throws Exception {
        FullscreenSfidaActivity5 gioco = gioco(5, true, FullscreenSfidaActivity5.class);
        parola(gioco, domanda(5, "domanda5"));
        assertTrue(gioco.findViewById(R.id.foto).isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chiudiERifiuta(gioco, 50, "Complimenti!!!");
    }

    @Test
    public void game6OfAChallengeTypesTheAnswerOfTheTwoHints() throws Exception {
        FullscreenSfidaActivity7 gioco = gioco(6, false, FullscreenSfidaActivity7.class);
        // Game 6 opens FullscreenSfidaActivity7 and is served by domanda7; the answer field is
        // filled once it holds one character, and the answer is typed in upper case.
        JSONObject d = new JSONObject(domanda(6, "domanda7").getString("domanda"));
        EditText risposta = (EditText) gioco.findViewById(R.id.risposta);
        waitFor(() -> risposta.getText().length() == 1);
        assertEquals(d.getString("aiuto1"), testo(gioco, R.id.aiuto1));
        risposta.setText(d.getString("risposta").toUpperCase());
        gioco.findViewById(R.id.conferma).performClick();
        chiudiERifiuta(gioco, 100, "Complimenti!!!");
    }

    /**
     * Without the most voted answer among the three picks, the total is 0.
     */
    @Test
    public void game3OfAChallengeScoresNothingWithoutTheMostVoted() throws Exception {
        FullscreenSfidaActivity3 gioco = gioco(3, true, FullscreenSfidaActivity3.class);
        List<JSONObject> voti = perVoti(domanda(3, "domanda/3"));
        sondaggio(gioco, voti.get(1), voti.get(2), voti.get(3));
        assertEquals("TOTAL SCORE 0", ((TextView) dialogoAtteso(R.id.ripeti).findViewById(R.id.score)).getText().toString());
    }

    /**
     * The screens are closed right after confirming, and three seconds of looper time later no end
     * dialog is shown.
     */
    @Test
    public void game3OfAChallengeLeftWhileThePicksAreRevealedShowsNoResult() throws Exception {
        FullscreenSfidaActivity3 gioco = gioco(3, true, FullscreenSfidaActivity3.class);
        List<JSONObject> voti = perVoti(domanda(3, "domanda/3"));
        scegli(gioco, voti.get(1), voti.get(0), voti.get(2));
        gioco.findViewById(R.id.conferma).performClick();
        chiudiSchermate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(dialogo(R.id.ripeti));
    }

    /**
     * A running challenge between mario and luigi; its challenger (or the challenged) opens game n
     * from SfidaActionActivity. Returns the game screen.
     */
    private <T extends Activity> T gioco(int n, boolean sfidante, Class<T> screen) throws Exception {
        String mario = registra("mario", "segreto1");
        String luigi = registra("luigi", "segreto2");
        id = sfidaInCorso(mario, luigi);
        giocatore = sfidante ? mario : luigi;
        lato = sfidante ? "1" : "2";
        accedi(giocatore, sfidante ? "mario" : "luigi");
        sfida = apri(SfidaActionActivity.class, new Intent().putExtra("id_sfida", id));
        waitFor(() -> "Partita in corso!".equals(testo(sfida.get(), R.id.stato_txt)));
        sfida.get().findViewById(GIOCHI[n - 1]).performClick();
        Intent perGioco = nextStarted(sfida.get());
        assertEquals(screen.getName(), perGioco.getComponent().getClassName());
        return apri(screen, perGioco).get();
    }

    /** The question of game n of the challenge, as the stand-in serves it to the game. */
    private JSONObject domanda(int n, String endpoint) throws Exception {
        // The game's guid is read from key "gioco" plus the number, for example gioco3, and the
        // question is fetched at level "1".
        String guid = chiama("carica_sfida", "id_sfida", id, "guid", giocatore).getString("gioco" + n);
        return chiama(endpoint, "gioco_guid", guid, "livello", "1");
    }

    /**
     * Closes the end dialog of game n; its score and the seconds left reach the stand-in and show
     * for the player on SfidaActionActivity. Then, even without the local played flag (as on
     * another phone), check_gioco refuses the game.
     */
    private void chiudiERifiuta(Activity gioco, long punti, String esito) throws Exception {
        int n = numero(gioco);
        Dialog fine = dialogoAtteso(R.id.ripeti);
        assertEquals(esito, ((TextView) fine.findViewById(R.id.message)).getText().toString());
        assertEquals("TOTAL SCORE " + punti, ((TextView) fine.findViewById(R.id.score)).getText().toString());
        fine.findViewById(R.id.exit).performClick();
        assertTrue(gioco.isFinishing());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("account_data", 0);
        // The local played flag's key is challenge id, player and game joined by underscores, the
        // same format gioca writes.
        String giocato = id + "_" + giocatore + "_" + n;
        waitFor(() -> prefs.getBoolean(giocato, false));
        JSONObject sf = chiama("carica_sfida", "id_sfida", id, "guid", giocatore);
        // The server keeps each score under "gioco", game and side, for example gioco4_2 for the
        // challenged side of game 4.
        assertEquals(String.valueOf(punti), sf.getString("gioco" + n + "_" + lato));
        int secondi = Integer.parseInt(sf.getString(lato.equals("1") ? "secondi_sfidante" : "secondi_sfidato"));
        // Time left must be above 100 and at most 120, so the game stored the seconds left after a
        // short play.
        assertTrue(secondi > 100 && secondi <= 120);

        sfida.pause().resume();
        waitFor(() -> String.valueOf(punti).equals(testo(sfida.get(), PUNTI[Integer.parseInt(lato) - 1][n - 1])));
        // The bar shows seconds left as a share of 120 with integer division: 114 seconds give 95.
        assertEquals(secondi * 100 / 120, ((ProgressBar) sfida.get().findViewById(R.id.tempo)).getProgress());

        // Removing the flag leaves the second try to the server's check_gioco alone; the refused
        // game shows touchView3 with the message and hides touchView.
        prefs.edit().remove(giocato).commit();
        sfida.get().findViewById(GIOCHI[n - 1]).performClick();
        Activity ancora = apri(gioco.getClass(), nextStarted(sfida.get())).get();
        waitFor(() -> ancora.findViewById(R.id.touchView3).isShown());
        assertEquals("Hai gia' fatto questo gioco!!!", testo(ancora, R.id.messaggio));
        assertFalse(ancora.findViewById(R.id.touchView).isShown());
    }

    /** The game number of a challenge game screen. */
    private static int numero(Activity gioco) {
        Class<?>[] schermi = {FullscreenSfidaActivity.class, FullscreenSfidaActivity2.class, FullscreenSfidaActivity3.class,
                FullscreenSfidaActivity4.class, FullscreenSfidaActivity5.class, FullscreenSfidaActivity7.class};
        for (int i = 0; i < schermi.length; i++) {
            if (schermi[i] == gioco.getClass()) {
                return i + 1;
            }
        }
        throw new AssertionError(gioco.getClass().getName());
    }

    /** The answers of a question, most votes (highest value) first. */
    private static List<JSONObject> perVoti(JSONObject domanda) throws Exception {
        JSONArray risposte = new JSONArray(domanda.getString("risposte"));
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < risposte.length(); i++) {
            l.add(risposte.getJSONObject(i));
        }
        // An answer without value counts as 0; List.sort is stable, so answers with equal values
        // keep their served order.
        l.sort(Comparator.comparingInt((JSONObject r) -> r.optInt("value")).reversed());
        return l;
    }

    /** Picks these answers in the dropdowns of game 3, confirms and lets the picks be revealed. */
    private static void sondaggio(Activity gioco, JSONObject... scelte) throws Exception {
        scegli(gioco, scelte);
        gioco.findViewById(R.id.conferma).performClick();
        // Each pick gets 600 ms of main-looper time to be revealed, so three picks advance the
        // clock 1.8 s.
        for (int i = 0; i < scelte.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    /** Picks these answers in the dropdowns of game 3. */
    private static void scegli(Activity gioco, JSONObject... scelte) throws Exception {
        ListView righe = (ListView) gioco.findViewById(R.id.risposte);
        // Waits until there is one row per pick and the first dropdown holds more than one entry,
        // meaning its answers have loaded.
        waitFor(() -> righe.getAdapter() != null && righe.getChildCount() == scelte.length
                && ((Spinner) righe.getChildAt(0).findViewById(R.id.risposta_spinner)).getAdapter().getCount() > 1);
        for (int riga = 0; riga < scelte.length; riga++) {
            Spinner s = (Spinner) righe.getChildAt(riga).findViewById(R.id.risposta_spinner);
            // Selects the entry whose text equals the pick's description; if none matches, the
            // dropdown keeps its selection.
            for (int i = 0; i < s.getAdapter().getCount(); i++) {
                if (s.getAdapter().getItem(i).equals(scelte[riga].getString("description"))) {
                    s.setSelection(i);
                }
            }
            // Idling after each row lets the screen handle that selection before the next dropdown
            // is set.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Fills the empty slots of a letters game with its keys, from the solution the stand-in holds. */
    private static void parola(Activity gioco, JSONObject domanda) throws Exception {
        GridView tasti = (GridView) gioco.findViewById(R.id.bottoni);
        waitFor(() -> tasti.getAdapter() != null);
        JSONObject r = new JSONObject(domanda.getString("risposta"));
        JSONArray schema = new JSONArray(r.getString("testo_visualizzare"));
        JSONArray soluzione = new JSONArray(r.getString("lettere_reali"));
        // A "_" in the shown pattern marks an empty slot; its key is the letter at the same index
        // in lettere_reali.
        for (int i = 0; i < schema.length(); i++) {
            if (schema.getString(i).equals("_")) {
                tasto(tasti, soluzione.getString(i));
            }
        }
    }

    /** Waits for a shown dialog holding a view with this id. */
    private static Dialog dialogoAtteso(int viewId) throws Exception {
        Dialog[] d = new Dialog[1];
        waitFor(() -> (d[0] = dialogo(viewId)) != null);
        return d[0];
    }

    /** A shown dialog holding a view with this id, or null. */
    private static Dialog dialogo(int id) {
        // Returns the first dialog that is still showing and contains the view, so dialogs that
        // were dismissed are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    /** Stores a played game of the challenge as the user's app would, the local played flag too. */
    private void gioca(String id, String userId, int gioco, int score, int secondi) throws Exception {
        // Scores and seconds are sent as strings, just as chiama passes every parameter.
        chiama("update_sfida", "id_sfida", id, "user_id", userId, "gioco", String.valueOf(gioco),
                "score", String.valueOf(score), "secondi", String.valueOf(secondi));
        RuntimeEnvironment.getApplication().getSharedPreferences("account_data", 0).edit()
                .putBoolean(id + "_" + userId + "_" + gioco, true).commit();
    }

    /** Creates a challenge in the stand-in and has it accepted, as the two users' apps would; returns its id. */
    private String sfidaInCorso(String sfidante, String sfidato) throws Exception {
        String id = chiama("sfida", "guid_sfidante", sfidante, "guid_sfidato", sfidato).getString("id_sfida");
        // Accepting as the challenged side makes the challenge running, with stato "1".
        chiama("accetta_sfida", "guid", sfidato, "id_sfida", id);
        return id;
    }

    /**
     * Unlike the helper in SfidaTest, returns the controller, so callers can pause, resume or
     * destroy the screen.
     */
    private <T extends Activity> ActivityController<T> apri(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        aperte.add(c);
        return c;
    }

    /**
     * Only looks up ids inside an Activity, and the view must be a TextView.
     */
    private static String testo(Activity in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }
}
