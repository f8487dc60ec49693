/*
 * Receives the load result for HomeFragment's connected-slot interstitial. On success it stores
 * the ad and attaches a ConnectedFullScreenCallback. On failure it clears the field, so the
 * fragment sees that no ad is ready.
 */
package app.fast.ssh;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class ConnectedAdLoadCallback extends InterstitialAdLoadCallback {
    /**
     * Package-private so the full-screen callback can clear the same fragment field.
     */
    final HomeFragment homeFragment;


    ConnectedAdLoadCallback(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        homeFragment.connectedInterstitial = null;

    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        homeFragment.connectedInterstitial = interstitialAd;
        homeFragment.connectedInterstitial.setFullScreenContentCallback(new ConnectedFullScreenCallback(this));

    }
}
