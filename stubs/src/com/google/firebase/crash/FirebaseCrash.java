// Stand-in for Firebase Crash Reporting (not served here): reports go to the Android log.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void report(Throwable e) {
        Log.e(TAG, "report", e);
    }

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
