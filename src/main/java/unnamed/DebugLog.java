package unnamed;

import android.util.Log;

public final class DebugLog {

    public static void report(final String message) {
        Log.d("jefury", message);
    }
}
