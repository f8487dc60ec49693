/*
 * Receives the outcome of one RewardedAd.load started by RewardedAdSyncController, records it in
 * the controller's fields under its mtx, and then, outside the lock, updates the dialog only if
 * the newest click is still waiting. On success the ad is cached with a timestamp; on failure the
 * cache is left as it was.
 */
package app.fast.ssh;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

class RewardedAdSyncLoadCallback extends RewardedAdLoadCallback {
    /**
     * Callback load iklan: update state controller lalu kabari UI yang sedang menunggu.
     */
    final RewardedAdSyncController.Ui ui;
    final RewardedAdSyncController controller;


    RewardedAdSyncLoadCallback(final RewardedAdSyncController controller, final RewardedAdSyncController.Ui ui) {
        this.controller = controller;
        this.ui = ui;
    }

    @Override
    public void onAdLoaded(@NonNull RewardedAd ad) {

        final long rid;
        final long waiting;
        controller.mtx.lock();
        try {
            controller.cachedAd = ad;
            controller.cachedAtMs = System.currentTimeMillis();
            controller.isLoading = false;
            // Both ids are copied under the lock so the check below sees a consistent pair.
            rid = controller.latestRequestId;
            waiting = controller.waitingRequestId;

            RewardedAdSyncController.debug("Ad loaded successfully. Cached.");
        } finally {
            controller.mtx.unlock();
        }

        // Nonzero and equal means the newest click still waits; a cancelled or superseded request
        // is left alone and the ad stays cached.
        if (waiting != 0 && waiting == rid) {
            // User lagi nunggu, auto-dismiss dialog kalau memang ada
            if (ui.isLoadingVisible(rid)) {
                RewardedAdSyncController.debug("Auto-dismissing dialog for requestId=" + rid);
                ui.dismissLoading(rid);
            }
        }
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError e) {

        final long rid;
        final long waiting;
        controller.mtx.lock();
        try {
            // Cleared so the next prefetch or click can start a new load.
            controller.isLoading = false;
            rid = controller.latestRequestId;
            waiting = controller.waitingRequestId;
            RewardedAdSyncController.debug("Ad failed to load: " + e.getMessage());
        } finally {
            controller.mtx.unlock();
        }

        if (waiting != 0 && waiting == rid) {
            ui.dismissLoading(rid);
            ui.showLoadFailed(rid, e);
        }
    }
}
