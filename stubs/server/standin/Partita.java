/*
 * Stand-in for the game's server: the daily session (check_partite_oggi, get_media,
 * view_record, aumenta_secondi, save_game, check_record) and the questions of its games (domanda/1,
 * domanda/2, domanda/3, domanda/4 (survey), domanda4, domanda5, domanda7, update_value_risposte_date).
 * The questions come from the plain data file domande.json next to this class, read from the project
 * root. A request gets the first question whose guid its "escluse" list ("12,40,") does not name, or,
 * with "gioco_guid", that exact question. Game 3 and the survey share one pool of polls, whose answer
 * values are vote counts.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

final class Partita {

    static final File DATI = new File("stubs/server/standin/domande.json");

    private Partita() {
    }

    static void install(final StandIn s) {
        final JSONObject dati;
        try {
            dati = new JSONObject(new String(Files.readAllBytes(DATI.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read " + DATI, e);
        }
        final JSONObject record = dati.optJSONObject("record");

        s.endpoints.put("check_partite_oggi", p -> {
            JSONObject u = s.user(p.get("user_id"));
            if (u == null) {
                return StandIn.esito(false).put("dt", 0);
            }
            String oggi = StandIn.oggi();
            if (oggi.equals(u.optString("giocato_il"))) {
                long dt = Duration.between(LocalDateTime.now(), LocalDate.now().plusDays(1).atStartOfDay()).getSeconds();
                return StandIn.esito(false).put("dt", (int) dt);
            }
            u.put("giocato_il", oggi);
            return StandIn.esito(true).put("dt", 0);
        });
        s.endpoints.put("get_media", p -> {
            JSONObject u = s.user(p.get("user_id"));
            return u == null ? StandIn.esito(false) : StandIn.esito(true).put("media", u.getInt("media"));
        });
        s.endpoints.put("view_record", p -> StandIn.esito(true).put("name", record.getString("name"))
                .put("punteggio", String.valueOf(record.getInt("punteggio")))
                .put("thumbnail", record.optString("thumbnail", s.image(record.optString("colore", "ffcc00")))));
        s.endpoints.put("aumenta_secondi", p -> {
            JSONObject u = s.user(p.get("user_id"));
            if (u == null || u.getInt("bonus") <= 0) {
                return StandIn.esito(false);
            }
            u.put("bonus", u.getInt("bonus") - 1);
            return StandIn.esito(true).put("bonus", String.valueOf(u.getInt("bonus")));
        });
        s.endpoints.put("save_game", p -> {
            JSONObject u = s.user(p.get("user_id"));
            if (u == null) {
                return StandIn.esito(false).put("message", "Utente sconosciuto");
            }
            int totale = Integer.parseInt(p.get("total_score"));
            JSONArray totali = u.has("totali") ? u.getJSONArray("totali") : new JSONArray();
            totali.put(totale);
            int somma = 0;
            for (int i = 0; i < totali.length(); i++) {
                somma += totali.getInt(i);
            }
            u.put("totali", totali).put("ultimo_totale", totale).put("partite", totali.length())
                    .put("media", somma / totali.length())
                    .put("score", u.getInt("score") + Integer.parseInt(p.get("score")));
            return StandIn.esito(true).put("message", "Partita salvata").put("check_record", true);
        });
        // Judges the game just saved (its total_score) against the three objectives of view_record.
        s.endpoints.put("check_record", p -> {
            JSONObject u = s.user(p.get("guid"));
            int totale = u == null ? 0 : u.optInt("ultimo_totale", 0);
            String message;
            if (totale > record.getInt("punteggio")) {
                message = "Nuovo record! Con " + totale + " punti hai battuto " + record.getString("name")
                        + " (" + record.getInt("punteggio") + ")";
                record.put("name", u.getString("nickname")).put("punteggio", totale).put("thumbnail",
                        u.optString("thumbnail").isEmpty() ? s.image("ffcc00") : u.getString("thumbnail"));
            } else if (totale > Integer.parseInt(p.get("fp"))) {
                message = "Hai fatto più di " + p.get("fp") + " punti!";
            } else if (totale > 0 && totale == Integer.parseInt(p.get("rp"))) {
                message = "Hai fatto esattamente " + totale + " punti!";
            } else {
                return StandIn.esito(false).put("message", "");
            }
            return StandIn.esito(true).put("message", message);
        });

        s.endpoints.put("domanda/1", p -> scelta(domanda(dati.getJSONArray("domanda1"), p), "modalita"));
        s.endpoints.put("domanda/2", p -> scelta(domanda(dati.getJSONArray("domanda2"), p), "modalita"));
        s.endpoints.put("domanda/3", p -> scelta(domanda(dati.getJSONArray("sondaggi"), p), "nrisposte"));
        s.endpoints.put("domanda/4", p -> scelta(domanda(dati.getJSONArray("sondaggi"), p), "nrisposte"));
        s.endpoints.put("update_value_risposte_date", p -> {
            List<String> scelte = Arrays.asList(p.get("id").split(","));
            JSONArray sondaggi = dati.getJSONArray("sondaggi");
            for (int i = 0; i < sondaggi.length(); i++) {
                JSONArray risposte = sondaggi.getJSONObject(i).getJSONArray("risposte");
                for (int j = 0; j < risposte.length(); j++) {
                    JSONObject r = risposte.getJSONObject(j);
                    for (String g : scelte) {
                        if (g.trim().equals(r.getString("guid"))) {
                            r.put("value", r.getInt("value") + 1);
                        }
                    }
                }
            }
            return StandIn.esito(true);
        });
        s.endpoints.put("domanda4", p -> lettere(domanda(dati.getJSONArray("lettere"), p), null));
        s.endpoints.put("domanda5", p -> lettere(domanda(dati.getJSONArray("foto"), p), s));
        s.endpoints.put("domanda7", p -> {
            JSONObject d = domanda(dati.getJSONArray("aiuti"), p);
            if (d == null) {
                return StandIn.esito(false);
            }
            return StandIn.esito(true).put("domanda", new JSONObject().put("guid", d.getString("guid"))
                    .put("aiuto1", d.getString("aiuto1")).put("aiuto2", d.getString("aiuto2"))
                    .put("risposta", d.getString("risposta")).toString());
        });
    }

    /** The question named by gioco_guid, or the first one not excluded (and of the asked livello). */
    static JSONObject domanda(JSONArray lista, Map<String, String> p) throws JSONException {
        String guid = p.get("gioco_guid");
        List<String> escluse = Arrays.asList(p.getOrDefault("escluse", "").split(","));
        for (int i = 0; i < lista.length(); i++) {
            JSONObject d = lista.getJSONObject(i);
            if (guid != null && !guid.isEmpty()) {
                if (d.getString("guid").equals(guid)) {
                    return d;
                }
            } else if (!escluse.contains(d.getString("guid"))
                    && (!p.containsKey("livello") || d.optString("livello").equals(p.get("livello")))) {
                return d;
            }
        }
        return null;
    }

    /** A question with its answers: domanda and risposte as JSON text, as the games re-parse them. */
    static JSONObject scelta(JSONObject d, String campo) throws JSONException {
        if (d == null) {
            return StandIn.esito(false);
        }
        JSONArray risposte = new JSONArray();
        JSONArray date = d.getJSONArray("risposte");
        for (int i = 0; i < date.length(); i++) {
            JSONObject r = date.getJSONObject(i);
            risposte.put(new JSONObject().put("guid", r.getInt("guid")).put("description", r.getString("description"))
                    .put("value", r.get("value")));
        }
        return StandIn.esito(true).put("domanda", new JSONObject().put("guid", d.getString("guid"))
                .put("testo", d.getString("testo")).put(campo, d.getInt(campo)).toString())
                .put("risposte", risposte.toString());
    }

    /**
     * A letters puzzle from its answer: the first letter of each word is given, the others are
     * "_" slots; the keys are the missing letters in alphabetical order, then "." (undo) and ".."
     * (reset). With a server (game 5) the question also has its photo.
     */
    static JSONObject lettere(JSONObject d, StandIn s) throws JSONException {
        if (d == null) {
            return StandIn.esito(false);
        }
        String parola = d.getString("risposta");
        JSONArray visibili = new JSONArray();
        JSONArray reali = new JSONArray();
        java.util.TreeSet<String> tasti = new java.util.TreeSet<String>();
        for (int i = 0; i < parola.length(); i++) {
            String c = parola.substring(i, i + 1);
            reali.put(c);
            boolean iniziale = i == 0 || parola.charAt(i - 1) == ' ';
            if (c.equals(" ") || iniziale) {
                visibili.put(c);
            } else {
                visibili.put("_");
                tasti.add(c);
            }
        }
        JSONArray mancanti = new JSONArray();
        for (String t : tasti) {
            mancanti.put(t);
        }
        mancanti.put(".").put("..");
        JSONObject domanda = new JSONObject().put("guid", d.getString("guid")).put("testo", d.getString("testo"));
        if (s != null) {
            domanda.put("foto", s.image(d.getString("colore"))).put("wfoto", d.getInt("wfoto"));
        }
        return StandIn.esito(true).put("domanda", domanda.toString())
                .put("risposta", new JSONObject().put("testo_visualizzare", visibili.toString())
                        .put("lettere_reali", reali.toString()).put("lettere_mancanti", mancanti.toString())
                        .put("max_length", parola.length()).put("testo_reale", parola).toString());
    }
}
