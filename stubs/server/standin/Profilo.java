/*
 * Stand-in for the game's server: the profile screens. check_domanda8, check_riscuotere,
 * abbassa_media, check_ricariche, avatar, change_sex_avatar, elementi_avatar, update_avatar,
 * get_notifiche, get_numeri, and the rows these screens rest on: update_riscuotere, invia_ricarica,
 * get_ricariche, domanda8, check_numeri.
 * What it keeps on a user: "riscuotere" (a won top-up to claim), "domanda8" (the index of the open
 * "metti la quinta" question, absent when none is open), "avatar", "ricariche" and "numeri".
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public final class Profilo {

    static final String[] PARTI = {"capelli", "sopracciglia", "occhi", "naso", "bocca", "faccia", "corpo", "cappelli", "maglia", "pantaloni"};
    /** "Metti la quinta" questions: four clues and the word they share. */
    static final String[][] DOMANDE8 = {
            {"Sole", "Luna", "Stelle", "Nuvole", "Cielo"},
            {"Chiave", "Nota", "Pentagramma", "Orchestra", "Musica"},
            {"Onda", "Sabbia", "Conchiglia", "Ombrellone", "Spiaggia"},
    };
    private static final Random CASO = new Random();

    private Profilo() {
    }

    /** Opens a "metti la quinta" question for the user, as mettilaquinta does when the user wins its draw. */
    public static void apriDomanda8(JSONObject user) {
        try {
            user.put("domanda8", user.optJSONArray("numeri") == null ? 0 : user.getJSONArray("numeri").length() % DOMANDE8.length);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void install(final StandIn s) {
        // The avatar elements: three per part and sex, each a placeholder image of its own colour.
        final Map<String, String> elementi = new HashMap<String, String>();
        for (int sesso = 0; sesso < 2; sesso++) {
            for (int parte = 0; parte < PARTI.length; parte++) {
                for (int k = 1; k <= 3; k++) {
                    elementi.put((sesso == 0 ? "uomo" : "donna") + "-" + PARTI[parte] + "-" + k,
                            s.image(String.format("%02x%02x%02x", 20 * parte + 40, 70 * k, sesso == 0 ? 0x50 : 0xd0)));
                }
            }
        }

        s.endpoints.put("check_domanda8", p -> StandIn.esito(user(s, p, "user_id").has("domanda8")));
        s.endpoints.put("check_riscuotere", p -> StandIn.esito(user(s, p, "user_id").optBoolean("riscuotere")));
        s.endpoints.put("update_riscuotere", p -> {
            JSONObject u = s.user(p.get("user_id"));
            if (u != null) {
                u.put("riscuotere", true).put("vinte", u.optInt("vinte") + 1);
            }
            return StandIn.esito(u != null);
        });
        s.endpoints.put("abbassa_media", p -> {
            JSONObject u = user(s, p, "user_id");
            if (u.optInt("bonus") < 5) {
                return StandIn.esito(false).put("msg", "Non hai abbastanza bonus: ne servono 5 per abbassare la media di 10 punti!");
            }
            u.put("media", Math.max(0, u.optInt("media") - 10)).put("bonus", u.optInt("bonus") - 5);
            return StandIn.esito(true).put("msg", "Media abbassata").put("media", u.getString("media")).put("bonus", u.getString("bonus"));
        });
        s.endpoints.put("check_ricariche", p -> StandIn.esito(ricariche(user(s, p, "user_id")).length() > 0));
        s.endpoints.put("invia_ricarica", p -> {
            JSONObject u = user(s, p, "user_id");
            if (!u.optBoolean("riscuotere")) {
                return StandIn.esito(false).put("msg", "Non hai ricariche da riscuotere!");
            }
            u.put("riscuotere", false);
            ricariche(u).put(new JSONObject().put("id", String.valueOf(s.users.indexOf(u) * 1000 + ricariche(u).length() + 1))
                    .put("quando", StandIn.adesso()).put("ricarica", "Ricarica da 5 euro per " + p.get("email")).put("tipo", p.get("tipo_ricarica")));
            s.notifica(u.getString("user_id"), "Ricarica inviata",
                    "La tua ricarica " + p.get("tipo_ricarica") + " da 5 euro ti arriverà a " + p.get("email"));
            return StandIn.esito(true).put("msg", "Ricarica inviata");
        });
        s.endpoints.put("get_ricariche", p -> {
            JSONArray tutte = ricariche(user(s, p, "user_id")), content = new JSONArray();
            for (int i = tutte.length() - 1; i >= 0; i--) {
                content.put(tutte.get(i));
            }
            return StandIn.esito(true).put("content", content);
        });
        s.endpoints.put("get_notifiche", p -> {
            JSONArray content = new JSONArray();
            for (int i = s.notifiche.size() - 1; i >= 0; i--) {
                if (s.notifiche.get(i).getString("user_id").equals(p.get("user_id"))) {
                    content.put(s.notifiche.get(i));
                }
            }
            return StandIn.esito(true).put("content", content);
        });

        s.endpoints.put("avatar", p -> {
            JSONObject u = s.user(p.get("guid"));
            return u == null ? StandIn.esito(false) : new JSONObject(avatar(u).toString()).put("esito", true);
        });
        s.endpoints.put("change_sex_avatar", p -> {
            JSONObject u = s.user(p.get("guid"));
            if (u == null || !("uomo".equals(p.get("sesso")) || "donna".equals(p.get("sesso")))) {
                return StandIn.esito(false);
            }
            // The elements differ by sex: a new sex starts from an empty avatar.
            if (!avatar(u).getString("sesso").equals(p.get("sesso"))) {
                u.remove("avatar");
                avatar(u).put("sesso", p.get("sesso"));
                u.put("thumbnail", "");
            }
            return StandIn.esito(true);
        });
        s.endpoints.put("elementi_avatar", p -> {
            JSONArray lista = new JSONArray();
            for (int k = 1; k <= 3; k++) {
                String id = p.get("sesso") + "-" + p.get("elemento") + "-" + k;
                if (elementi.containsKey(id)) {
                    lista.put(new JSONObject().put("id", id).put("url", elementi.get(id)));
                }
            }
            return StandIn.esito(lista.length() > 0).put("elementi", lista);
        });
        s.endpoints.put("update_avatar", p -> {
            JSONObject u = s.user(p.get("guid"));
            String url = elementi.get(p.get("file"));
            if (u == null || url == null || !p.get("file").startsWith(p.get("sesso") + "-" + p.get("elemento") + "-")) {
                return StandIn.esito(false);
            }
            avatar(u).put(p.get("elemento"), url).put("sesso", p.get("sesso"));
            // The profile picture is the avatar's face.
            if ("faccia".equals(p.get("elemento"))) {
                u.put("thumbnail", url);
            }
            return StandIn.esito(true);
        });

        s.endpoints.put("domanda8", p -> {
            JSONObject u = user(s, p, "user_id");
            if (!u.has("domanda8")) {
                return StandIn.esito(false);
            }
            int n = u.getInt("domanda8");
            String[] d = DOMANDE8[n];
            return StandIn.esito(true).put("domanda", new JSONObject().put("aiuto1", d[0]).put("aiuto2", d[1])
                    .put("aiuto3", d[2]).put("aiuto4", d[3]).put("risposta", d[4]).put("guid", String.valueOf(n + 1)));
        });
        s.endpoints.put("check_numeri", p -> {
            JSONObject u = user(s, p, "user_id");
            // A pair for a "metti la quinta" answered (which closes the question) or for won challenges.
            boolean mettiLaQuinta = "1".equals(p.get("metti_la_quinta")) && u.remove("domanda8") != null;
            if (!mettiLaQuinta && !("1".equals(p.get("sfide_vinte")) && s.users.contains(u))) {
                return StandIn.esito(false);
            }
            if (u.optJSONArray("numeri") == null) {
                u.put("numeri", new JSONArray());
            }
            int n1 = 1 + CASO.nextInt(90), n2 = 1 + (n1 + CASO.nextInt(89)) % 90;
            u.getJSONArray("numeri").put(new JSONObject().put("id", String.valueOf(s.users.indexOf(u) * 1000 + u.getJSONArray("numeri").length() + 1))
                    .put("n1", String.valueOf(n1)).put("n2", String.valueOf(n2)));
            return StandIn.esito(true).put("n1", String.valueOf(n1)).put("n2", String.valueOf(n2))
                    .put("message", mettiLaQuinta ? "Hai vinto una coppia di numeri per la prossima estrazione!" : "Le tue sfide vinte ti regalano una coppia di numeri!");
        });
        s.endpoints.put("get_numeri", p -> {
            JSONObject u = user(s, p, "user_id");
            return StandIn.esito(true).put("estrazione", "Estrazione di sabato")
                    .put("numeri", u.optJSONArray("numeri") == null ? new JSONArray() : u.getJSONArray("numeri"));
        });
    }

    /** The user named by the parameter; an unknown one is a fresh, empty user, so the reply is a refusal or nothing. */
    private static JSONObject user(StandIn s, Map<String, String> p, String param) {
        JSONObject u = s.user(p.get(param));
        return u == null ? new JSONObject() : u;
    }

    private static JSONArray ricariche(JSONObject u) throws JSONException {
        if (u.optJSONArray("ricariche") == null) {
            u.put("ricariche", new JSONArray());
        }
        return u.getJSONArray("ricariche");
    }

    /** The user's avatar; a new user's is a man with no parts chosen. */
    private static JSONObject avatar(JSONObject u) throws JSONException {
        if (u.optJSONObject("avatar") == null) {
            JSONObject a = new JSONObject().put("sesso", "uomo");
            for (String parte : PARTI) {
                a.put(parte, "");
            }
            u.put("avatar", a);
        }
        return u.getJSONObject("avatar");
    }
}
