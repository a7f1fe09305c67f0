/*
 * Stand-in for the game's server: the games of a challenge and its end. check_gioco,
 * update_sfida, fine_sfida, check_sfide_vinte, mettilaquinta. The questions of the challenge games
 * come from the daily games' question endpoints (Partita), asked with gioco_guid.
 *
 * It works on the challenges of Sfide (s.sfide): side 1 is the challenger, side 2 the challenged.
 * update_sfida stores giocoN_<side>, fine<side>_N and secondi_<side>, and keeps p_<side> as the
 * side's total. fine_sfida with check=false closes a running challenge once both sides are done
 * (all six games played, or no seconds left): stato "2", the winner by total score in "vincitore"
 * and "message". What it keeps on a user: "sfide_vinte" (challenges won), "sfide_premiate" (wins
 * already turned into a number pair by check_sfide_vinte) and "quinta" (a metti la quinta offered
 * by fine_sfida and not yet taken by mettilaquinta).
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

final class SfideGiochi {

    private SfideGiochi() {
    }

    static void install(final StandIn s) {
        s.endpoints.put("check_gioco", p -> {
            JSONObject sf = Sfide.sfida(s, p.get("id_sfida"));
            String lato = lato(sf, p.get("guid"));
            return StandIn.esito(lato != null && sf.getString("stato").equals("1") && gioco(p.get("gioco")) != null
                    && !sf.getString("fine" + lato + "_" + p.get("gioco")).equals("1"));
        });
        s.endpoints.put("update_sfida", p -> {
            JSONObject sf = Sfide.sfida(s, p.get("id_sfida"));
            String lato = lato(sf, p.get("user_id"));
            String n = gioco(p.get("gioco"));
            if (lato == null || n == null || !sf.getString("stato").equals("1")) {
                return StandIn.esito(false);
            }
            // The first result of a game stays: leaving a played game by back sends it again with score 0.
            if (!sf.getString("fine" + lato + "_" + n).equals("1")) {
                sf.put("gioco" + n + "_" + lato, p.get("score"))
                        .put("fine" + lato + "_" + n, "1")
                        .put(lato.equals("1") ? "secondi_sfidante" : "secondi_sfidato", p.get("secondi"));
                sf.put(lato.equals("1") ? "p_sfidante" : "p_sfidato", String.valueOf(totale(sf, lato)));
            }
            return StandIn.esito(true);
        });
        s.endpoints.put("fine_sfida", p -> {
            JSONObject sf = Sfide.sfida(s, p.get("id_sfida"));
            String lato = lato(sf, p.get("user_id"));
            if (lato == null) {
                return StandIn.esito(false).put("metti_la_quinta", false);
            }
            if ("false".equals(p.get("check")) && sf.getString("stato").equals("1") && finito(sf, "1") && finito(sf, "2")) {
                long p1 = totale(sf, "1"), p2 = totale(sf, "2");
                sf.put("stato", "2");
                if (p1 == p2) {
                    sf.put("message", "Pareggio!");
                } else {
                    String vincitore = sf.getString(p1 > p2 ? "guid_sfidante" : "guid_sfidato");
                    sf.put("vincitore", vincitore).put("message", "Ha vinto " + sf.getString(p1 > p2 ? "sfidante" : "sfidato") + "!");
                    JSONObject u = s.user(vincitore);
                    u.put("sfide_vinte", u.optInt("sfide_vinte") + 1);
                }
            }
            // The winner of a closed challenge is offered one go at "metti la quinta".
            boolean quinta = sf.optString("vincitore").equals(p.get("user_id")) && !sf.optBoolean("quinta_offerta");
            if (quinta) {
                sf.put("quinta_offerta", true);
                s.user(p.get("user_id")).put("quinta", true);
            }
            return StandIn.esito(true).put("metti_la_quinta", quinta);
        });
        s.endpoints.put("check_sfide_vinte", p -> {
            JSONObject u = s.user(p.get("user_id"));
            // Each challenge won earns one number pair, handed out once by check_numeri.
            if (u == null || u.optInt("sfide_premiate") >= u.optInt("sfide_vinte")) {
                return StandIn.esito(false);
            }
            u.put("sfide_premiate", u.optInt("sfide_premiate") + 1);
            return StandIn.esito(true);
        });
        s.endpoints.put("mettilaquinta", p -> {
            JSONObject u = s.user(p.get("user_id"));
            if (u == null || u.remove("quinta") == null) {
                return StandIn.esito(false);
            }
            Profilo.apriDomanda8(u);
            return StandIn.esito(true).put("message", "Hai vinto la sfida e il numero " + p.get("randomNum")
                    + ": indovina la parola che lega i quattro indizi e metti la quinta!");
        });
    }

    /** The side of the user in the challenge, "1" (challenger) or "2" (challenged), or null. */
    private static String lato(JSONObject sf, String guid) throws JSONException {
        if (sf == null || guid == null) {
            return null;
        }
        return guid.equals(sf.getString("guid_sfidante")) ? "1" : guid.equals(sf.getString("guid_sfidato")) ? "2" : null;
    }

    /** The game number "1".."6", or null. */
    private static String gioco(String n) {
        return n != null && n.matches("[1-6]") ? n : null;
    }

    private static long totale(JSONObject sf, String lato) throws JSONException {
        long t = 0;
        for (int n = 1; n <= 6; n++) {
            t += Long.parseLong(sf.getString("gioco" + n + "_" + lato));
        }
        return t;
    }

    /** Whether a side is done: all six games played, or no seconds left. */
    private static boolean finito(JSONObject sf, String lato) throws JSONException {
        if (sf.getString(lato.equals("1") ? "secondi_sfidante" : "secondi_sfidato").equals("0")) {
            return true;
        }
        for (int n = 1; n <= 6; n++) {
            if (!sf.getString("fine" + lato + "_" + n).equals("1")) {
                return false;
            }
        }
        return true;
    }
}
