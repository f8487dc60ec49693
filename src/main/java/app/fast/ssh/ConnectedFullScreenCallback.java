/*
 * Clears HomeFragment.connectedInterstitial once the ad is dismissed or fails to show, so a used
 * ad is never shown again. The field is reached through the load callback that created this
 * object. Click, impression and shown events are ignored.
 */
package app.fast.ssh;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

class ConnectedFullScreenCallback extends FullScreenContentCallback {
    private final ConnectedAdLoadCallback loadCallback;


    ConnectedFullScreenCallback(ConnectedAdLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onAdClicked() {

    }

    @Override
    public void onAdDismissedFullScreenContent() {
        loadCallback.homeFragment.connectedInterstitial = null;

    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        loadCallback.homeFragment.connectedInterstitial = null;

    }

    @Override
    public void onAdImpression() {

    }

    @Override
    public void onAdShowedFullScreenContent() {

    }
}
