// Stand-in for the Google Mobile Ads SDK, which no registry here serves: it loads and shows no ad.
package com.google.android.gms.ads;

public class InterstitialAd {
    /** No ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
