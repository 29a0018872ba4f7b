// Stand-in for Google Mobile Ads' NativeContentAd and its load listener, written from the app's
// callers. The ad stand-ins fill no ads, so none is ever made.
package com.google.android.gms.ads.formats;

import java.util.List;

public abstract class NativeContentAd {

    public abstract CharSequence getHeadline();

    public abstract CharSequence getBody();

    public abstract CharSequence getCallToAction();

    public abstract List<NativeAd.Image> getImages();

    public abstract void destroy();

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
