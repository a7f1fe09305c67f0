/*
 * Stand-in server: the account endpoints register, login and user_exist.
 */
package standin;

import org.json.JSONObject;

final class Account {

    private Account() {
    }

    static void install(final StandIn s) {
        s.endpoints.put("register", p -> {
            for (JSONObject u : s.users) {
                if (u.getString("nickname").equalsIgnoreCase(p.get("username"))) {
                    return StandIn.esito(false).put("message", "Nickname già in uso!");
                }
                if (u.getString("email").equalsIgnoreCase(p.get("email"))) {
                    return StandIn.esito(false).put("message", "E-mail già registrata!");
                }
            }
            String id = String.valueOf(s.users.size() + 1);
            JSONObject u = new JSONObject().put("user_id", id).put("nickname", p.get("username"))
                    .put("email", p.get("email")).put("password", p.get("password"))
                    .put("telefono", p.get("telefono")).put("bonus", 10).put("score", 0)
                    .put("media", 0).put("partite", 0).put("thumbnail", "");
            s.users.add(u);
            return StandIn.esito(true).put("message", "Registrazione completata")
                    .put("user_id", id).put("nickname", u.getString("nickname")).put("bonus", 10);
        });
        s.endpoints.put("login", p -> {
            for (JSONObject u : s.users) {
                if (u.getString("nickname").equals(p.get("username")) && u.getString("password").equals(p.get("password"))) {
                    return StandIn.esito(true).put("user_id", u.getString("user_id")).put("nickname", u.getString("nickname"));
                }
            }
            return StandIn.esito(false);
        });
        s.endpoints.put("user_exist", p -> {
            JSONObject u = s.user(p.get("guid"));
            if (u == null) {
                return StandIn.esito(false);
            }
            return StandIn.esito(true).put("nickname", u.getString("nickname")).put("name", u.getString("nickname"))
                    .put("media", u.getString("media")).put("score", u.getString("score"))
                    .put("bonus", u.getString("bonus")).put("partite", u.getString("partite"))
                    .put("thumbnail", u.getString("thumbnail"));
        });
    }
}
