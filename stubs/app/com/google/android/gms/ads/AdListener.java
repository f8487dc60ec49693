/* Stand-in for the Google Mobile Ads SDK, which no registry serves: only the members this app calls. No ad ever fills. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
