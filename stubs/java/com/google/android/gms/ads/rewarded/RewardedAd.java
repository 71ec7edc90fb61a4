// Stand-in (not Google's code): Google Mobile Ads. No ad server can be had here: every load fails with "no fill".
// Only a test's own call to setFillForTests(true) makes a rewarded ad load; showing it then
// grants the reward at once.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private static boolean fillForTests;

    public static void setFillForTests(boolean fill) {
        fillForTests = fill;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback callback) {
        if (fillForTests) {
            callback.onAdLoaded(new RewardedAd());
        } else {
            callback.onAdFailedToLoad(LoadAdError.NO_FILL);
        }
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(new RewardItem() {
            // Fixed reward; the SDK gives the amount and type set for the ad unit.
            public int getAmount() {
                return 1;
            }

            public String getType() {
                return "unlock";
            }
        });
    }
}
