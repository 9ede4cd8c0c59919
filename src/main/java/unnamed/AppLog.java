package unnamed;

import android.util.Log;

public final class AppLog {

    public static void report(final String message) {
        Log.w("jefury", message);
    }
}
