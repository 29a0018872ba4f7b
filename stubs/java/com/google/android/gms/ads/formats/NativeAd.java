// Stand-in for Google Mobile Ads' NativeAd, written from the app's callers: only its Image type.
package com.google.android.gms.ads.formats;

import android.net.Uri;

public abstract class NativeAd {

    public abstract static class Image {
        public abstract Uri getUri();
    }
}
