// Stand-in for Google Mobile Ads (not served here): the banner's place in the layout, which stays
// empty since there is no ad network to load from.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the real one loads a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
