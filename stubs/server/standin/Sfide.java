/*
 * Stand-in server: the challenges (sfida, sfida_casuale, elenco_sfide, users_list,
 * accetta_sfida, rinuncia_sfida, carica_sfida, storico_sfide) and their chat (nuovi_messaggi_check,
 * carica_messaggi, invia_messaggi, nuovi_messaggi).
 *
 * Each challenge is one JSONObject in s.sfide holding the fields carica_sfida returns: id_sfida,
 * guid_sfidante/guid_sfidato, sfidante/sfidato, stato ("0" waiting, "1" running, "2" finished,
 * "3"/"4" challenger/challenged withdrew, "5" expired), message, data_ora, p_sfidante/p_sfidato,
 * secondi_sfidante/secondi_sfidato, gioco1..gioco6 (question guids), giocoN_1/giocoN_2 (per-side
 * game scores) and fine1_N/fine2_N ("1" once side 1/side 2 has played game N).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

final class Sfide {

    /** The fields of a challenge that elenco_sfide and storico_sfide list. */
    private static final String[] RIGA = {"id_sfida", "guid_sfidante", "guid_sfidato", "img_sfidante", "img_sfidato",
            "sfidante", "sfidato", "stato", "p_sfidante", "p_sfidato", "data_ora"};
    /** The question guids of games 1 to 6 of a new challenge: the first question of each game in domande.json. */
    private static final String[] DOMANDE = {"101", "201", "301", "401", "501", "701"};
    /** The fields of a chat message. */
    private static final String[] MESSAGGIO = {"id", "user_id", "from_user", "to_user", "from_user_img", "to_user_img",
            "from_user_name", "to_user_name", "id_sfida", "messaggio", "data_ora"};

    private Sfide() {
    }

    /** The challenge with this id, or null. */
    static JSONObject sfida(StandIn s, String id) {
        return StandIn.byId(s.sfide, id);
    }

    static void install(final StandIn s) {
        // The chat messages of every challenge, oldest first; "letto" is whether the addressee has read it.
        final List<JSONObject> messaggi = new ArrayList<JSONObject>();

        s.endpoints.put("sfida", p -> {
            JSONObject sfidante = s.user(p.get("guid_sfidante"));
            JSONObject sfidato = s.user(p.get("guid_sfidato"));
            if (sfidante == null || sfidato == null || sfidante == sfidato) {
                return StandIn.esito(false);
            }
            String id = String.valueOf(s.sfide.size() + 1);
            JSONObject sf = new JSONObject().put("id_sfida", id)
                    .put("guid_sfidante", sfidante.getString("user_id")).put("guid_sfidato", sfidato.getString("user_id"))
                    .put("sfidante", sfidante.getString("nickname")).put("sfidato", sfidato.getString("nickname"))
                    .put("stato", "0").put("message", "").put("data_ora", StandIn.adesso())
                    .put("p_sfidante", "0").put("p_sfidato", "0").put("secondi_sfidante", "120").put("secondi_sfidato", "120");
            for (int n = 1; n <= 6; n++) {
                sf.put("gioco" + n, DOMANDE[n - 1]).put("gioco" + n + "_1", "0").put("gioco" + n + "_2", "0")
                        .put("fine1_" + n, "0").put("fine2_" + n, "0");
            }
            s.sfide.add(sf);
            s.notifica(sfidato.getString("user_id"), "Nuova sfida", sfidante.getString("nickname") + " ti ha sfidato!");
            return StandIn.esito(true).put("id_sfida", id);
        });
        s.endpoints.put("sfida_casuale", p -> {
            List<String> altri = new ArrayList<String>();
            for (JSONObject u : s.users) {
                if (!u.getString("user_id").equals(p.get("guid"))) {
                    altri.add(u.getString("user_id"));
                }
            }
            if (altri.isEmpty()) {
                return StandIn.esito(false);
            }
            return StandIn.esito(true).put("user_sfidato", altri.get(new Random().nextInt(altri.size())));
        });
        s.endpoints.put("users_list", p -> {
            JSONArray utenti = new JSONArray();
            for (JSONObject u : s.users) {
                if (!u.getString("user_id").equals(p.get("guid"))) {
                    utenti.put(new JSONObject().put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"))
                            .put("bonus", u.getString("bonus")).put("media", u.getString("media"))
                            .put("score", u.getString("score")).put("total_score", u.getString("score"))
                            .put("thumbnail", img(s, u)));
                }
            }
            return StandIn.esito(true).put("utenti", utenti);
        });
        s.endpoints.put("elenco_sfide", p -> StandIn.esito(true).put("sfide", elenco(s, p.get("guid"), "01")));
        s.endpoints.put("storico_sfide", p -> StandIn.esito(true).put("sfide", elenco(s, p.get("guid"), "2345")));
        s.endpoints.put("accetta_sfida", p -> {
            JSONObject sf = sfida(s, p.get("id_sfida"));
            if (sf == null || !sf.getString("stato").equals("0") || !sf.getString("guid_sfidato").equals(p.get("guid"))) {
                return StandIn.esito(false);
            }
            sf.put("stato", "1");
            return StandIn.esito(true);
        });
        s.endpoints.put("rinuncia_sfida", p -> {
            JSONObject sf = sfida(s, p.get("id_sfida"));
            if (sf == null || !"01".contains(sf.getString("stato"))) {
                return StandIn.esito(false);
            }
            if (sf.getString("guid_sfidante").equals(p.get("guid"))) {
                sf.put("stato", "3");
            } else if (sf.getString("guid_sfidato").equals(p.get("guid"))) {
                sf.put("stato", "4");
            } else {
                return StandIn.esito(false);
            }
            return StandIn.esito(true);
        });
        s.endpoints.put("carica_sfida", p -> {
            JSONObject sf = sfida(s, p.get("id_sfida"));
            if (sf == null) {
                return StandIn.esito(false);
            }
            JSONObject reply = new JSONObject(sf.toString()).put("esito", true);
            reply.put("img_sfidante", img(s, s.user(sf.getString("guid_sfidante"))));
            return reply.put("img_sfidato", img(s, s.user(sf.getString("guid_sfidato"))));
        });

        s.endpoints.put("invia_messaggi", p -> {
            JSONObject sf = sfida(s, p.get("id_sfida"));
            JSONObject da = s.user(p.get("from"));
            JSONObject a = s.user(p.get("to"));
            if (sf == null || da == null || a == null) {
                return StandIn.esito(false);
            }
            JSONObject m = new JSONObject().put("id", String.valueOf(messaggi.size() + 1)).put("user_id", da.getString("user_id"))
                    .put("from_user", da.getString("user_id")).put("to_user", a.getString("user_id"))
                    .put("from_user_img", img(s, da)).put("to_user_img", img(s, a))
                    .put("from_user_name", da.getString("nickname")).put("to_user_name", a.getString("nickname"))
                    .put("id_sfida", sf.getString("id_sfida")).put("messaggio", p.get("messaggio")).put("data_ora", StandIn.adesso())
                    .put("letto", false);
            messaggi.add(m);
            JSONObject reply = StandIn.esito(true);
            for (String k : MESSAGGIO) {
                reply.put(k, m.getString(k));
            }
            return reply;
        });
        s.endpoints.put("carica_messaggi", p -> {
            if (sfida(s, p.get("id_sfida")) == null) {
                return StandIn.esito(false);
            }
            return StandIn.esito(true).put("messaggi", leggi(messaggi, p.get("guid"), p.get("id_sfida"), true));
        });
        s.endpoints.put("nuovi_messaggi", p ->
                StandIn.esito(true).put("messaggi", leggi(messaggi, p.get("guid"), p.get("id_sfida"), false)));
        s.endpoints.put("nuovi_messaggi_check", p -> {
            int nuovi = 0;
            for (JSONObject m : messaggi) {
                if (m.getString("id_sfida").equals(p.get("id_sfida")) && m.getString("to_user").equals(p.get("guid"))
                        && !m.getBoolean("letto")) {
                    nuovi++;
                }
            }
            return StandIn.esito(true).put("messaggi", String.valueOf(nuovi));
        });
    }

    /** The user's challenges, newest first, whose stato is one of the given characters. */
    private static JSONArray elenco(StandIn s, String guid, String stati) throws JSONException {
        JSONArray elenco = new JSONArray();
        for (int i = s.sfide.size() - 1; i >= 0; i--) {
            JSONObject sf = s.sfide.get(i);
            if ((sf.getString("guid_sfidante").equals(guid) || sf.getString("guid_sfidato").equals(guid))
                    && stati.contains(sf.getString("stato"))) {
                JSONObject riga = new JSONObject();
                for (String k : RIGA) {
                    riga.put(k, sf.optString(k));
                }
                riga.put("img_sfidante", img(s, s.user(sf.getString("guid_sfidante"))));
                elenco.put(riga.put("img_sfidato", img(s, s.user(sf.getString("guid_sfidato")))));
            }
        }
        return elenco;
    }

    /**
     * The messages of a challenge, oldest first: all of them, or only those unread by the user. Those
     * addressed to the user are marked read.
     */
    private static JSONArray leggi(List<JSONObject> messaggi, String guid, String idSfida, boolean tutti) throws JSONException {
        JSONArray letti = new JSONArray();
        for (JSONObject m : messaggi) {
            if (!m.getString("id_sfida").equals(idSfida)) {
                continue;
            }
            boolean mio = m.getString("to_user").equals(guid);
            if (tutti || (mio && !m.getBoolean("letto"))) {
                JSONObject riga = new JSONObject();
                for (String k : MESSAGGIO) {
                    riga.put(k, m.getString(k));
                }
                letti.put(riga);
            }
            if (mio) {
                m.put("letto", true);
            }
        }
        return letti;
    }

    /** The user's photo, or a grey placeholder while the user has none. */
    private static String img(StandIn s, JSONObject u) throws JSONException {
        String t = u == null ? "" : u.optString("thumbnail");
        return t.isEmpty() ? s.image("9e9e9e") : t;
    }
}
