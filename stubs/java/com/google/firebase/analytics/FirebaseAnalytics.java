// Stand-in for Firebase Analytics, written from the app's callers: logEvent writes the event to the
// log. getInstance(Context) is the first Firebase call the app makes with a Context (AppHelper.init,
// from Application.onCreate), so it also keeps the application context that the Remote Config and
// Instance ID stand-ins use, as the real SDK's FirebaseApp would.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    /** The application context kept for the other Firebase stand-ins. */
    public static Context appContext;

    public static FirebaseAnalytics getInstance(Context context) {
        appContext = context.getApplicationContext();
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FirebaseAnalytics", "logEvent " + name + " " + params);
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_NAME = "item_name";
    }
}
