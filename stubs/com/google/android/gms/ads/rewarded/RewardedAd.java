// Stand-in for Google Mobile Ads (not served here). There is no ad network, so a load fails with
// "no fill" and the ad stays unloaded. Only a test's own call to setAdsAvailable(true) lets a load
// succeed; show() then opens the ad, grants its reward and closes it.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private static final int ERROR_CODE_NO_FILL = 3;
    private static boolean adsAvailable = false;
    private boolean loaded = false;

    public RewardedAd(Context context, String adUnitId) {
    }

    /** For tests only: whether loads find an ad from now on. */
    public static void setAdsAvailable(boolean available) {
        adsAvailable = available;
    }

    /**
     * Answers synchronously, unlike the real asynchronous network load.
     */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        loaded = adsAvailable;
        if (loaded) {
            callback.onRewardedAdLoaded();
        } else {
            callback.onRewardedAdFailedToLoad(ERROR_CODE_NO_FILL);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Runs all callbacks at once; no ad screen opens, unlike the real SDK.
     */
    public void show(Activity activity, RewardedAdCallback callback) {
        loaded = false;
        callback.onRewardedAdOpened();
        callback.onUserEarnedReward(new RewardItem() {
        });
        callback.onRewardedAdClosed();
    }
}
