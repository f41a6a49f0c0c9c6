package common.stats.event;

import android.content.Context;
import android.util.Log;

/**
 * Records each event with its two names to Android's log. The analytics service behind it is not
 * rebuilt.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(Context context, String category, String action) {
        Log.i(TAG, category + " " + action);
    }
}
