/*
 * Receives the load result for HomeFragment's disconnected-slot interstitial. On success it stores
 * the ad and attaches a DisconnectedFullScreenCallback. On failure it clears the field, so the
 * fragment sees that no ad is ready for that slot.
 */
package app.fast.ssh;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class DisconnectedAdLoadCallback extends InterstitialAdLoadCallback {
    /**
     * Package-private so the full-screen callback can clear the same fragment field.
     */
    final HomeFragment homeFragment;


    DisconnectedAdLoadCallback(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        homeFragment.disConnectedInterstitial = null;

    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        homeFragment.disConnectedInterstitial = interstitialAd;
        homeFragment.disConnectedInterstitial.setFullScreenContentCallback(new DisconnectedFullScreenCallback(this));


    }
}
