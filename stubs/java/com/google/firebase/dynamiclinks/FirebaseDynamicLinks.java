// Stand-in for Firebase Dynamic Links, written from the app's callers: getDynamicLink answers a
// completed Task whose PendingDynamicLinkData carries the intent's data Uri as its link, or null
// when the intent has none.
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class FirebaseDynamicLinks {

    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return INSTANCE;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        return new Task<>(intent.getData() == null ? null : new PendingDynamicLinkData(intent.getData()));
    }
}
