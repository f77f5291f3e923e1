package ralrarex.android.util;

import android.util.Log;

/**
 * Debug output of the game, through android.util.Log.
 */
public final class DebugLog {

    private static final String TAG = "magazine";

    private DebugLog() {
    }

    public static void print(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
