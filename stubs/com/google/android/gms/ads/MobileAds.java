// Stand-in for Google Mobile Ads (not served here): there is no ad network, so initialising does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here; the real SDK initialises itself.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
