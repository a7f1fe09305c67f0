/*
 * Stand-in server: rankings and bonus. The leaderboards (users_list_classifica,
 * users_list_classifica_bonus, ricariche_vinte), the daily video and survey bonus
 * (check_video_sondaggio, bonus_update) and the "vinci ricarica" game (vinci_ricarica,
 * save_domanda_fatta, update_bonus). The survey's domanda/4 and update_value_risposte_date are in
 * Partita.
 * User fields used: "bonus", "score", "bonus_video"/"bonus_sondaggio" (the day that bonus was
 * taken), "domande_fatte" (riddle guids seen), "vinte" (top-ups won, counted by update_riscuotere
 * in Profilo).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Classifiche {

    private Classifiche() {
    }

    static void install(final StandIn s) {
        s.endpoints.put("users_list_classifica", p -> classifica(s, "score"));
        s.endpoints.put("users_list_classifica_bonus", p -> classifica(s, "bonus"));
        s.endpoints.put("ricariche_vinte", p -> {
            JSONArray utenti = new JSONArray();
            for (JSONObject u : ordinati(s, "vinte")) {
                if (u.optInt("vinte", 0) > 0) {
                    utenti.put(new JSONObject().put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"))
                            .put("thumbnail", u.optString("thumbnail", "")).put("ricariche", String.valueOf(u.optInt("vinte", 0))));
                }
            }
            return StandIn.esito(true).put("utenti", utenti);
        });

        // One video and one survey bonus a day each.
        s.endpoints.put("check_video_sondaggio", p -> {
            JSONObject u = s.user(p.get("user_id"));
            return StandIn.esito(u != null).put("esitoVideo", u != null && !StandIn.oggi().equals(u.optString("bonus_video")))
                    .put("esitoSondaggio", u != null && !StandIn.oggi().equals(u.optString("bonus_sondaggio")));
        });
        s.endpoints.put("bonus_update", p -> {
            JSONObject u = s.user(p.get("user_id"));
            String tipo = p.get("tipo");
            if (u == null || !("video".equals(tipo) || "sondaggio".equals(tipo)) || StandIn.oggi().equals(u.optString("bonus_" + tipo))) {
                return StandIn.esito(false);
            }
            u.put("bonus_" + tipo, StandIn.oggi()).put("bonus", u.getInt("bonus") + 1);
            return StandIn.esito(true);
        });

        final JSONArray indovinelli = new JSONArray();
        try {
            indovinelli.put(indovinello("1", "Ha le lancette ma non è un orologio da polso", "Sta sul campanile", "campanile"))
                    .put(indovinello("2", "Cade d'inverno", "È bianca e fredda", "neve"))
                    .put(indovinello("3", "Ha i denti ma non morde", "Si usa sui capelli", "pettine"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        s.endpoints.put("vinci_ricarica", p -> {
            JSONObject u = s.user(p.get("guid_user"));
            String fatte = u == null ? "" : u.optString("domande_fatte", "[]");
            for (int i = 0; u != null && i < indovinelli.length(); i++) {
                JSONObject d = indovinelli.getJSONObject(i);
                if (!fatte.contains("\"" + d.getString("guid") + "\"")) {
                    return StandIn.esito(true).put("domanda", d);
                }
            }
            return StandIn.esito(false);
        });
        s.endpoints.put("save_domanda_fatta", p -> {
            JSONObject u = s.user(p.get("guid_user"));
            if (u == null) {
                return StandIn.esito(false);
            }
            if (!u.has("domande_fatte")) {
                u.put("domande_fatte", new JSONArray());
            }
            u.getJSONArray("domande_fatte").put(p.get("guid_domanda"));
            return StandIn.esito(true);
        });
        // The entry fee of game 6: the 30 bonus it takes to play.
        s.endpoints.put("update_bonus", p -> {
            JSONObject u = s.user(p.get("user_id"));
            if (u == null || u.getInt("bonus") < 30) {
                return StandIn.esito(false);
            }
            u.put("bonus", u.getInt("bonus") - 30);
            return StandIn.esito(true);
        });
    }

    /** The users ranked by a numeric field, best first. */
    private static List<JSONObject> ordinati(StandIn s, final String campo) {
        List<JSONObject> utenti = new ArrayList<JSONObject>(s.users);
        utenti.sort((a, b) -> Integer.compare(b.optInt(campo, 0), a.optInt(campo, 0)));
        return utenti;
    }

    private static JSONObject classifica(StandIn s, String campo) throws JSONException {
        JSONArray utenti = new JSONArray();
        for (JSONObject u : ordinati(s, campo)) {
            utenti.put(new JSONObject().put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"))
                    .put("score", u.optString("score", "0")).put("bonus", u.optString("bonus", "0"))
                    .put("thumbnail", u.optString("thumbnail", "")).put("media", u.optString("media", "0"))
                    .put("total_score", u.optString("total_score", "0")));
        }
        return StandIn.esito(true).put("utenti", utenti);
    }

    private static JSONObject indovinello(String guid, String aiuto1, String aiuto2, String risposta) throws JSONException {
        return new JSONObject().put("guid", guid).put("aiuto1", aiuto1).put("aiuto2", aiuto2).put("risposta", risposta);
    }
}
