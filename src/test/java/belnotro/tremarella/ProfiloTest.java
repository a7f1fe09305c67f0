/*
 * Robolectric tests that open the profile screen and the screens it starts, the way a user would:
 * settings, rules, avatar, notifications, top-ups, the question screen and another player's
 * profile. The @Before method registers and logs in "mario" and keeps his server-side JSON record.
 * Tests edit that record directly before opening a screen, so the screen loads those figures.
 * profilo() opens the profile through the home menu and keeps its controller in a field, so tests
 * can call pause().resume() to make the profile load again after a server change. Small helpers
 * read view text and build request parameter maps from alternating keys and values.
 */
package belnotro.tremarella;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import belnotro.tremarella.model.Numeri;
import belnotro.tremarella.model.Ricarica;
import belnotro.tremarella.objects.ExplosionCircleOutline;
import belnotro.tremarella.objects.Particle;
import standin.Profilo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screens, each opened as the app opens it, against the stand-in. */
public class ProfiloTest extends AppTest {

    /**
     * Guid that registration returns for mario, sent as guid or user_id in the server calls below.
     */
    private String id;
    /**
     * mario's record as the server holds it; values put here are what the next load of a screen
     * shows.
     */
    private JSONObject mario;
    /**
     * Replaced by each profilo() call, so pause().resume() always acts on the profile opened last.
     */
    private ActivityController<ProfiloActivity> profilo;

    /**
     * Runs before each test, so every test starts with mario registered and logged in.
     */
    @Before
    public void logged() throws Exception {
        id = registra("mario", "segreto1");
        accedi(id, "mario");
        mario = server.user(id);
    }

    @Test
    public void ownProfileShowsTheFiguresAndTheButtonsTheServerAllows() throws Exception {
        mario.put("media", 37).put("score", 12);
        // Saving a face element gives mario an avatar, whose face URL the profile thumbnail must
        // then load.
        server.call("update_avatar", params("guid", id, "elemento", "faccia", "file", "uomo-faccia-1", "sesso", "uomo"));
        ProfiloActivity p = profilo();
        assertEquals("37", testo(p, R.id.mediaValue));
        assertEquals("12", testo(p, R.id.puntiValue));
        // Bonus is not put on the record in this test, so the 10 comes from the server's own data
        // for mario.
        assertEquals("10", testo(p, R.id.bonusValue));
        assertEquals(server.call("avatar", params("guid", id)).getString("faccia"), p.thumbNail.getImageURL());
        waitFor(() -> p.thumbNail.getDrawable() != null);
        // With no top-up to claim and no open question, both buttons start hidden.
        assertEquals(View.GONE, p.findViewById(R.id.descrizione).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.metti).getVisibility());

        // A claim is enabled and question 8 opened on the server; only the resume makes the
        // profile fetch again and show both buttons.
        server.call("update_riscuotere", params("user_id", id));
        Profilo.apriDomanda8(mario);
        profilo.pause().resume();
        waitFor(() -> p.findViewById(R.id.descrizione).isShown() && p.findViewById(R.id.metti).isShown());
    }

    @Test
    public void lowerMediaCostsFiveBonusAndIsRefusedWithoutThem() throws Exception {
        // Five bonus pay for one lowering and leave none for a second: the figures traced below go
        // 37 to 27 and 5 to 0.
        mario.put("media", 37).put("bonus", 5);
        ProfiloActivity p = profilo();
        // The dialog every opening of the profile shows.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming lowers the media by 10 and spends all 5 bonus, so the toast and the views
        // read 27 and 0.
        waitFor(() -> "La tua media adesso è 27".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("27", testo(p, R.id.mediaValue));
        assertEquals("0", testo(p, R.id.bonusValue));

        // A second try with 0 bonus must be refused, and the refusal comes back as a toast.
        p.findViewById(R.id.abbassa).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Non hai abbastanza bonus"));
        // Blanked, the figures come back from what the server stored.
        ((TextView) p.findViewById(R.id.mediaValue)).setText("");
        ((TextView) p.findViewById(R.id.bonusValue)).setText("");
        // Resuming fetches the figures again, proving the server kept 27 and 0 after the refused
        // try.
        profilo.pause().resume();
        waitFor(() -> "27".equals(testo(p, R.id.mediaValue)) && "0".equals(testo(p, R.id.bonusValue)));
    }

    @Test
    public void logoutClearsTheAccountAndLeavesNoWayBack() throws Exception {
        ProfiloActivity p = profilo();
        // Logout starts the login screen with a fresh task, so Back cannot return to the profile.
        p.findViewById(R.id.logout).performClick();
        Intent login = nextStarted(p);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Masking with both flags and comparing to both checks that each one is set, whatever
        // other flags the intent carries.
        assertTrue((login.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
                == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // The default "x" would come back if the key were removed; "" shows the key is kept but
        // emptied.
        assertEquals("", p.getSharedPreferences("account_data", 0).getString("user_id", "x"));
        assertEquals("", p.getSharedPreferences("account_data", 0).getString("nickname", "x"));
    }

    @Test
    public void settingsAreStoredShownAgainAndSilenceTheMusic() throws Exception {
        ProfiloActivity p = profilo();
        p.findViewById(R.id.settings).performClick();
        SettingsActivity settings = open(SettingsActivity.class, nextStarted(p));
        // Each click toggles its checkbox, and the new state is written straight to account_data.
        settings.findViewById(R.id.disattiva_audio).performClick();
        settings.findViewById(R.id.disattiva_effetti).performClick();
        SharedPreferences account = p.getSharedPreferences("account_data", 0);
        assertTrue(account.getBoolean("deactive_audio", false) && account.getBoolean("deactive_effetti", false));

        // A new SettingsActivity reads the stored flags back into its checkboxes.
        settings = open(SettingsActivity.class, new Intent());
        assertTrue(((CheckBox) settings.findViewById(R.id.disattiva_audio)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.disattiva_effetti)).isChecked());

        // The daily game's screen, as the profile's play button opens it on a new game.
        p.getSharedPreferences("escluse", 0).edit().putInt("time", 120000).commit();
        NuovaPartitaActivity partita = open(NuovaPartitaActivity.class, new Intent());
        // With the audio flag stored as off, the game's media player must not be playing once the
        // screen is open.
        assertFalse(partita.mMediaPlayer.isPlaying());
    }

    @Test
    public void fireworksMakeNoSoundWithEffectsOff() throws Exception {
        account().edit().putBoolean("deactive_effetti", true).commit();
        RecordActivity record = open(RecordActivity.class, new Intent().putExtra("message", "Record!"));
        // Twenty steps of 30 ms move the main looper 600 ms of simulated time forward, so the
        // rockets launch and animate.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
        }
        // Rockets fly, but their sound thread (the only player of the fireworks' sounds) never runs.
        assertFalse(record.soundThread.isAlive());
    }

    @Test
    public void circleOutlineFireworksSpaceTheirParticlesEveryNineDegrees() {
        // The private particles array is read by reflection for a burst centred at 500, 500.
        Particle[] particelle = ReflectionHelpers.getField(new ExplosionCircleOutline(500, 500, 4), "particles");
        // The eleventh particle of each ring is at 90 degrees, straight below the centre.
        assertEquals(500, particelle[10].x, 0);
        assertEquals(500, particelle[50].x, 0);
        // The first ring lies farther out than the second, and both lie below the centre.
        assertTrue(particelle[10].y > particelle[50].y && particelle[50].y > 500);
    }

    @Test
    public void rulesShowTheirText() throws Exception {
        ProfiloActivity p = profilo();
        p.findViewById(R.id.regolamento).performClick();
        RegolamentoActivity regole = open(RegolamentoActivity.class, nextStarted(p));
        // The rules screen must show exactly the regolamento string resource.
        assertEquals(p.getString(R.string.regolamento), testo(regole, R.id.regolamento_text));
    }

    @Test
    public void avatarPicksAreSavedAndShownAgainAndInTheProfile() throws Exception {
        // Score 22 opens face, hair, eyebrows and eyes, and keeps nose, mouth, body and trousers
        // locked, as the loops below assert.
        mario.put("score", 22);
        ProfiloActivity p = profilo();
        p.findViewById(R.id.avatar_button).performClick();
        Intent toAvatar = nextStarted(p);
        AvatarActivity avatar = open(AvatarActivity.class, toAvatar);
        // Buttons are enabled only after opening has finished loading, so the test waits on one
        // before checking the rest.
        waitFor(() -> avatar.findViewById(R.id.occhi_button).isEnabled());
        for (int b : new int[]{R.id.faccia_button, R.id.capelli_button, R.id.sopracciglia_button}) {
            assertTrue(avatar.findViewById(b).isEnabled());
        }
        for (int b : new int[]{R.id.naso_button, R.id.bocca_button, R.id.corpo_button, R.id.pantaloni_button}) {
            assertFalse(avatar.findViewById(b).isEnabled());
        }

        avatar.findViewById(R.id.sex).performClick();
        // Toggling sex asks the avatar endpoint again, making two requests counting the one sent
        // on opening.
        waitFor(() -> ricevute("avatar") == 2);
        avatar.findViewById(R.id.faccia_button).performClick();
        final GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridView1);
        // The picker grid lists three faces for the chosen sex.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        // The URL of item 1 is kept so the profile thumbnail can later be checked against it.
        String scelta = avatar.elementiAvatar.get(1).getUrl();
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // Picking an item must send exactly one update_avatar request.
        waitFor(() -> ricevute("update_avatar") == 1);

        // Reopening with the same intent must show the saved face and the sex toggle still
        // checked.
        AvatarActivity again = open(AvatarActivity.class, toAvatar);
        waitFor(() -> ((ImageView) again.findViewById(R.id.faccia)).getDrawable() != null);
        assertTrue(((ToggleButton) again.findViewById(R.id.sex)).isChecked());
        profilo.pause().resume();
        // After a resume, the profile thumbnail switches to the face just picked.
        waitFor(() -> scelta.equals(p.thumbNail.getImageURL()));
    }

    @Test
    public void aScoreAboveFiftyFiveOpensEveryAvatarPart() throws Exception {
        // Score 60 is above 55, so even the trousers button, locked at 22, becomes enabled.
        mario.put("score", 60);
        AvatarActivity avatar = open(AvatarActivity.class, new Intent());
        waitFor(() -> avatar.findViewById(R.id.pantaloni_button).isEnabled());
        assertTrue(avatar.findViewById(R.id.faccia_button).isEnabled());
    }

    @Test
    public void topUpsButtonShowsOnlyWhenTheUserHasATopUp() throws Exception {
        ProfiloActivity p = profilo();
        // With no top-up sent, the top-ups view stays hidden.
        waitFor(() -> !p.findViewById(R.id.ricarihe_view).isShown());
        server.call("update_riscuotere", params("user_id", id));
        // Enabling a claim and then sending a Tim top-up gives mario one top-up, which the resumed
        // profile must reveal.
        server.call("invia_ricarica", params("user_id", id, "tipo_ricarica", "Tim", "email", "mario@example.com"));
        profilo.pause().resume();
        waitFor(() -> p.findViewById(R.id.ricarihe_view).isShown());
    }

    @Test
    public void theWaitForTomorrowsGameIsShownInAnyTimeZone() throws Exception {
        TimeZone zona = TimeZone.getDefault();
        // Kolkata is UTC+5:30, a half-hour offset, so a countdown that depends on the default zone
        // would differ from the server's figure.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // After this call, the play button opens a countdown dialog instead of a game.
            server.call("check_partite_oggi", params("user_id", id));
            ProfiloActivity p = profilo();
            p.findViewById(R.id.gioca).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.crono) != null
                    && testo(ShadowDialog.getLatestDialog(), R.id.crono).contains(" : "));
            String[] hms = testo(ShadowDialog.getLatestDialog(), R.id.crono).split(" : ");
            // The crono text reads h : m : s; for example 3 : 20 : 15 gives 3 × 3600 + 20 × 60 +
            // 15 = 12015 seconds.
            int mostrati = Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
            int dt = server.call("check_partite_oggi", params("user_id", id)).getInt("dt");
            // A 2-second margin covers the time that passes between the dialog's reading and the
            // server's dt.
            assertTrue(mostrati + " s shown, " + dt + " s left", Math.abs(mostrati - dt) <= 2);
        } finally {
            // Restores the zone saved above, so later tests run in the default zone even when an
            // assertion fails.
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void notificationsNewestFirstOrTheMessageWhenNone() throws Exception {
        ProfiloActivity p = profilo();
        p.findViewById(R.id.comunicazioni).performClick();
        Intent toNotifiche = nextStarted(p);
        NotificheActivity vuota = open(NotificheActivity.class, toNotifiche);
        // With no notifications, the message shows and the list is hidden.
        waitFor(() -> vuota.findViewById(R.id.messaggio).isShown());
        assertFalse(vuota.findViewById(R.id.lista_notifiche).isShown());

        for (String tipo : new String[]{"Tim", "Wind"}) {
            // A claim must be enabled before each top-up; Tim is sent first and Wind last.
            server.call("update_riscuotere", params("user_id", id));
            server.call("invia_ricarica", params("user_id", id, "tipo_ricarica", tipo, "email", "mario@example.com"));
        }
        NotificheActivity notifiche = open(NotificheActivity.class, toNotifiche);
        ListView lista = (ListView) notifiche.findViewById(R.id.lista_notifiche);
        waitFor(() -> lista.getAdapter().getCount() == 2);
        assertTrue(lista.isShown());
        // Newest first, so Wind, sent last, is at index 0.
        assertTrue(notifiche.listaNotifiche.get(0).getDescrizione().contains("Wind"));
        assertTrue(notifiche.listaNotifiche.get(1).getDescrizione().contains("Tim"));
    }

    @Test
    public void leavingTheNotificationsWhileTheyLoadClosesTheWaitDialog() throws Exception {
        // While the server is held, loading stays pending, so destroying the activity mid-load
        // must still dismiss its ProgressDialog.
        synchronized (server) {
            // The stand-in answers no request while the test holds it.
            ActivityController<NotificheActivity> notifiche = Robolectric.buildActivity(NotificheActivity.class).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            notifiche.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void aWonTopUpIsClaimedAndListed() throws Exception {
        // Enabling a claim makes the profile's descrizione button appear.
        server.call("update_riscuotere", params("user_id", id));
        ProfiloActivity p = profilo();
        waitFor(() -> p.findViewById(R.id.descrizione).isShown());
        p.findViewById(R.id.descrizione).performClick();
        RiscuotiActivity riscuoti = open(RiscuotiActivity.class, nextStarted(p));
        ((Spinner) riscuoti.findViewById(R.id.tipo_ricarica)).setSelection(1);
        ((EditText) riscuoti.findViewById(R.id.email)).setText("mario@example.com");
        // Confirming with spinner position 1 sends a Vodafone top-up, as the listed record below
        // shows. It then returns to the home screen with a toast naming the email.
        riscuoti.findViewById(R.id.conferma).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(riscuoti).getComponent().getClassName());
        assertEquals("Ricarica inviata a mario@example.com", ShadowToast.getTextOfLatestToast());

        p.findViewById(R.id.ricarihe_view).performClick();
        RicaricheActivity ricariche = open(RicaricheActivity.class, nextStarted(p));
        waitFor(() -> ricariche.listaRicariche.size() == 1);
        Ricarica r = ricariche.listaRicariche.get(0);
        assertEquals("Vodafone", r.getTipo());
        assertTrue(ricariche.findViewById(R.id.lista_ricariche).isShown());

        profilo.pause().resume();
        // Once the claim is spent, the claim button hides again after a resume.
        waitFor(() -> !p.findViewById(R.id.descrizione).isShown());
    }

    @Test
    public void mettiLaQuintaGivesNumbersOnTheRightAnswerAfterAWrongOne() throws Exception {
        // Question 8 is opened on the server before the profile loads, so metti shows.
        Profilo.apriDomanda8(mario);
        ProfiloActivity p = profilo();
        waitFor(() -> p.findViewById(R.id.metti).isShown());
        p.findViewById(R.id.metti).performClick();
        FullscreenActivity8 metti = open(FullscreenActivity8.class, nextStarted(p));
        // aiuto1 reading "Sole" marks the question as loaded.
        waitFor(() -> "Sole".equals(testo(metti, R.id.aiuto1)));

        ((EditText) metti.findViewById(R.id.risposta)).setText("NUVOLA");
        metti.findViewById(R.id.conferma).performClick();
        assertEquals("Sbagliato!!!", testo(ShadowDialog.getLatestDialog(), R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        // Closing the failure dialog leaves the screen open for another answer.
        assertFalse(metti.isFinishing());

        ((EditText) metti.findViewById(R.id.risposta)).setText("CIELO");
        metti.findViewById(R.id.conferma).performClick();
        assertEquals("Hai indovinato!!!", testo(ShadowDialog.getLatestDialog(), R.id.message));
        ShadowDialog.getLatestDialog().findViewById(R.id.exit).performClick();
        // Closing the success dialog opens a second one holding the number pair n1, n2; closing
        // that finishes the screen.
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.n1) != null);
        String n1 = testo(ShadowDialog.getLatestDialog(), R.id.n1), n2 = testo(ShadowDialog.getLatestDialog(), R.id.n2);
        ShadowDialog.getLatestDialog().findViewById(R.id.chiudi).performClick();
        assertTrue(metti.isFinishing());

        profilo.pause().resume();
        // The answered question no longer shows metti, and the numbers list then holds exactly the
        // pair shown.
        waitFor(() -> !p.findViewById(R.id.metti).isShown());
        p.findViewById(R.id.numeri).performClick();
        NumeriActivity numeri = open(NumeriActivity.class, nextStarted(p));
        waitFor(() -> numeri.lista_numeri.size() == 1);
        Numeri coppia = numeri.lista_numeri.get(0);
        assertEquals(n1 + " " + n2, coppia.getN1() + " " + coppia.getN2());
    }

    @Test
    public void anotherPlayersProfileCanBeChallengedButNotOnesOwn() throws Exception {
        String luigi = registra("luigi", "segreto2");
        // Record fields are set directly; partite is 7.
        server.user(luigi).put("media", 41).put("score", 18).put("partite", 7);
        server.call("update_avatar", params("guid", luigi, "elemento", "faccia", "file", "uomo-faccia-3", "sesso", "uomo"));

        ProfiloGiocatoreActivity altro = open(ProfiloGiocatoreActivity.class, new Intent().putExtra("giocatore_id", luigi));
        waitFor(() -> "luigi".equals(testo(altro, R.id.nickname)));
        assertEquals("L'AVATAR DI luigi", testo(altro, R.id.avatar_text));
        // Another player's profile shows partite in the bonusValue view, so the row reads media,
        // score and games: 41 18 7.
        assertEquals("41 18 7", testo(altro, R.id.mediaValue) + " " + testo(altro, R.id.puntiValue) + " " + testo(altro, R.id.bonusValue));
        // The thumbnail must match the thumbnail field that update_avatar stored on luigi's
        // record.
        assertEquals(server.user(luigi).getString("thumbnail"), altro.thumbNail.getImageURL());
        waitFor(() -> ((ImageView) altro.findViewById(R.id.faccia)).getDrawable() != null);
        assertTrue(altro.findViewById(R.id.sfida).isShown());

        ProfiloGiocatoreActivity proprio = open(ProfiloGiocatoreActivity.class, new Intent().putExtra("giocatore_id", id));
        // With mario's own id, the challenge button stays hidden.
        assertFalse(proprio.findViewById(R.id.sfida).isShown());
    }

    /** Opens the profile from the home menu and waits for the user's figures. */
    private ProfiloActivity profilo() throws Exception {
        // The profile is reached through MainActivity's profilo button, so it gets the intent the
        // app itself builds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.profilo).performClick();
        profilo = Robolectric.buildActivity(ProfiloActivity.class, nextStarted(main)).setup();
        // The nickname reading "mario" marks the profile's data as loaded, so callers can read the
        // figures straight away.
        waitFor(() -> "mario".equals(testo(profilo.get(), R.id.nickname)));
        return profilo.get();
    }

    /** How many requests to this endpoint the stand-in has received. */
    private long ricevute(String endpoint) {
        // Counts each matching entry of ricevute(), so repeated requests to one endpoint each add
        // one.
        return ricevute().stream().filter(e -> e.getKey().equals(endpoint)).count();
    }

    private SharedPreferences account() {
        // The same account_data file the app writes, reached through the application context.
        return org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("account_data", 0);
    }

    private static String testo(Activity a, int view) {
        // Casts to TextView, so the id must name a TextView or a subclass.
        return ((TextView) a.findViewById(view)).getText().toString();
    }

    private static String testo(android.app.Dialog d, int view) {
        return ((TextView) d.findViewById(view)).getText().toString();
    }

    /**
     * Arguments alternate key and value; a repeated key keeps its last value, and an odd count
     * throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<String, String>();
        for (int i = 0; i < kv.length; i += 2) {
            p.put(kv[i], kv[i + 1]);
        }
        return p;
    }
}
