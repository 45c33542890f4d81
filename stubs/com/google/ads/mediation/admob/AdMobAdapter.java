// Stand-in for Google Mobile Ads' AdMobAdapter: empty; the app only uses it as a Class key.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
