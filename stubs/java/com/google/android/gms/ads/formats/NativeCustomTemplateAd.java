// Stand-in for Google Mobile Ads' NativeCustomTemplateAd and its listeners, written from the app's
// callers. The ad stand-ins fill no ads, so none is ever made.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {

    String getCustomTemplateId();

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void recordImpression();

    void performClick(String assetName);

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    /** Only passed as null by the app. */
    interface OnCustomClickListener {
    }
}
