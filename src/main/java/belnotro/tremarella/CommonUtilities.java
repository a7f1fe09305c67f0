package belnotro.tremarella;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

public final class CommonUtilities {

    // give your server registration url here
    static final String SERVER_URL = "http://203.0.113.10/tremarella/webservice/";
    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "BarManagerSupport";

    /**
     * Receivers must register this exact action string.
     */
    static final String DISPLAY_MESSAGE_ACTION = "belnotro.tremarella.DISPLAY_MESSAGE";

    /**
     * Releases a sound effect's player once it has played, so no player is left behind.
     */
    static final MediaPlayer.OnCompletionListener RELEASE_ON_COMPLETION = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            mp.release();
        }
    };

    /**
     * Notifies UI to display a message.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message, String id_sfida) {
        // setPackage limits delivery to receivers inside this app's own package.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.setPackage(context.getPackageName());
        // Receivers read the extras "message" and "id_sfida" by these keys.
        intent.putExtra("message", message);
        intent.putExtra("id_sfida", id_sfida);
        context.sendBroadcast(intent);
    }

}
