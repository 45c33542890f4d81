// Stand-in for Google Mobile Ads' MobileAds: initializing does nothing; the real SDK is not served here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
