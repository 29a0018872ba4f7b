// Stand-in for Google Mobile Ads' NativeAppInstallAdView, written from the app's callers: the common ad view
// with its icon asset view.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeAppInstallAdView extends NativeAdView {

    private View iconView;

    public NativeAppInstallAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getIconView() {
        return iconView;
    }

    public void setIconView(View view) {
        iconView = view;
    }

    /** The ad is only shown through the asset views; nothing is tracked. */
    public void setNativeAd(NativeAppInstallAd ad) {
    }
}
