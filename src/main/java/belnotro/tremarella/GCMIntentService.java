package belnotro.tremarella;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM's callbacks: hands a registration id on to the server, and a push about a challenge
 * on to the screens through CommonUtilities.displayMessage.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(CommonUtilities.SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId, context.getSharedPreferences("account_data", Context.MODE_PRIVATE).getString("user_id", ""));
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        ServerUtilities.unregister(context, registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        CommonUtilities.displayMessage(context, intent.getStringExtra("message"), intent.getStringExtra("id_sfida"));
    }
}
