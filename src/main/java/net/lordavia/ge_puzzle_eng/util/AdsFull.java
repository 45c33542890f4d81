/*
 * Loads a full-screen interstitial for an activity and shows it from the load callback, so it
 * appears whenever loading completes. setAd does nothing unless the shared ad permission is
 * exactly "N".
 */
package net.lordavia.ge_puzzle_eng.util;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import net.lordavia.ge_puzzle_eng.consts.GlovalVariavles;

/**
 * Full-screen ad, shown as soon as it loads and only while ads are on.
 */
public class AdsFull {
    private Activity mActivity;
    InterstitialAd mInterstitialAd;

    public AdsFull(Activity activity) {
        mActivity = activity;
    }

    public void setAd() {
        // Any value other than "N", such as "Y", returns before anything is loaded.
        if (!((GlovalVariavles) mActivity.getApplication()).getAdPermission().equals("N")) {
            return;
        }
        // Each call builds a new ad object and replaces the field that the callback shows.
        mInterstitialAd = new InterstitialAd(mActivity);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mInterstitialAd.show();
            }
        });
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
