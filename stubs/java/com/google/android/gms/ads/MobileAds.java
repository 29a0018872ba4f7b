// Stand-in for Google Mobile Ads' MobileAds, written from the app's callers. Ad services are not
// rebuilt: initialize does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}
