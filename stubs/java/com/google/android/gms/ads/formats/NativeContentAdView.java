// Stand-in for Google Mobile Ads' NativeContentAdView, written from the app's callers: the common ad view
// with its image asset view.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class NativeContentAdView extends NativeAdView {

    private View imageView;

    public NativeContentAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public View getImageView() {
        return imageView;
    }

    public void setImageView(View view) {
        imageView = view;
    }

    /** The ad is only shown through the asset views; nothing is tracked. */
    public void setNativeAd(NativeContentAd ad) {
    }
}
