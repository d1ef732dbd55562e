package com.seldezo.listanywhere;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants for GCM registration and a helper that sends a display-message broadcast.
 */
public final class CommonUtilities {
	
    // give your server registration url here
    static final String SERVER_URL = "http://registration-server.example/register.php"; 

    // Google project id
    static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; 

    /**
     * Intent action used to broadcast a message to be displayed.
     */
    static final String DISPLAY_MESSAGE_ACTION =
            "com.seldezo.listanywhere.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";

	
    /**
     * Broadcasts a message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read the text under
        // EXTRA_MESSAGE.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);	
        intent.putExtra(EXTRA_MESSAGE, message);	
        // This is a global broadcast, so any app registered for the action can receive it.
        context.sendBroadcast(intent);
    }
}
