/*
 * Stand-in server: the push registrations, register_notification and
 * unregister_notification, kept per user.
 */
package standin;

import org.json.JSONObject;

final class Push {

    private Push() {
    }

    static void install(final StandIn s) {
        s.endpoints.put("register_notification", p -> {
            JSONObject u = s.user(p.get("guid"));
            if (u == null) {
                return StandIn.esito(false);
            }
            u.put("regId", p.get("regId"));
            return StandIn.esito(true);
        });
        s.endpoints.put("unregister_notification", p -> {
            for (JSONObject u : s.users) {
                if (p.get("regId").equals(u.optString("regId"))) {
                    u.remove("regId");
                }
            }
            return StandIn.esito(true);
        });
    }
}
