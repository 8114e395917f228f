package com.torvelor.unicornonscreen;

import android.util.Log;

public class DebugLog {

    // Logging stays off unless this flag is switched on
    private static boolean enabled;
    /**
     * Logs at info level under the "Unicorn" tag only while enabled is true. The flag defaults to
     * false and is never set in this class.
     */
    public final static void log(String message) {
        if(enabled) {
            Log.i("Unicorn", message);
        }
    }
}
