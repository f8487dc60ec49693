/*
 * Caches at most one rewarded ad for one ad unit and coordinates loading it with a waiting dialog.
 * prefetch and onUserClick move onto the main looper, claim the single in-flight load through
 * isLoading under mtx, and start RewardedAd.load with a RewardedAdSyncLoadCallback that writes the
 * result back into the same locked fields. Each click gets a new request id, and the callback
 * touches the UI only while that id is still the one being waited on. The UI later takes the ad
 * once with tryConsumeCached, and an ad older than ttlMs is treated as absent.
 */
package app.fast.ssh;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Semua state (cache, counter, flags) dilindungi mutex.
 * onUserClick/prefetch selalu dijalankan di main thread.
 */
public final class RewardedAdSyncController {
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Package-private so RewardedAdSyncLoadCallback can lock it and update the fields below
     * directly.
     */
    final ReentrantLock mtx = new ReentrantLock();

    private final String adUnitId;
    private final long ttlMs;

    // ---- Mutex-protected (jangan akses langsung tanpa lock) ----
    RewardedAd cachedAd = null;
    long cachedAtMs = 0L;
    /**
     * Incremented on every click, so ids start at 1 and 0 never names a real request.
     */
    long latestRequestId = 0L;
    /**
     * Id of the click whose dialog waits for a load, or 0 when nobody waits; a cached hit or
     * onDialogCancelled resets it.
     */
    long waitingRequestId = 0L;
    /**
     * True from the moment a caller claims the load until the callback reports success or failure,
     * so at most one load runs at a time.
     */
    boolean isLoading = false;
    // ------------------------------------------------------------

    /** Implementasi UI (dialog loading & gagal) – method dipanggil dari main thread. */
    public interface Ui {
        void showLoading(long requestId);
        void dismissLoading(long requestId);
        void showLoadFailed(long requestId, LoadAdError error);
        boolean isLoadingVisible(long requestId); // supaya aman dari leak/auto-dismiss
    }

    public RewardedAdSyncController(String adUnitId) {
        // Default lifetime of a cached ad: 15 * 60 * 1000 = 900000 ms.
        this(adUnitId, 15 * 60 * 1000L);
    }

    public RewardedAdSyncController(String adUnitId, long ttlMs) {
        this.adUnitId = adUnitId;
        this.ttlMs = ttlMs;
    }

    // ===== Public API =====

    /** Cek cepat apa ada cache valid. */
    public boolean hasValidCachedAd() {
        mtx.lock();
        try {
            if (cachedAd == null) {
                debug("Peek: no cached ad.");
                return false;
            }
            // This peek leaves an expired ad in place, unlike dropExpiredLocked. The test is
            // strict, so an ad exactly ttlMs old still counts as valid.
            if (System.currentTimeMillis() - cachedAtMs > ttlMs) {
                debug("Peek: cached ad expired.");
                return false;
            }
            debug("Peek: valid cached ad available.");
            return true;
        } finally {
            mtx.unlock();
        }
    }

    /** Isi cache lebih dulu; selalu dijalankan di main thread. */
    public void prefetch(Activity activity, Ui ui) {
        // Re-posts itself to the main looper and returns, so the rest of the method runs only on
        // the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> prefetch(activity, ui));
            return;
        }

        mtx.lock();
        try {
            dropExpiredLocked();
            if (cachedAd != null) {
                debug("Prefetch: Ad already cached. Skipping.");
                return;
            }
            if (isLoading) {
                debug("Prefetch: Load already in progress.");
                return;
            }
            // Set while holding the lock so two callers cannot both start a load; the load is then
            // started after unlocking.
            isLoading = true;
            debug("Prefetch: Loading new ad.");
        } finally {
            mtx.unlock();
        }

        startLoadOnMain(activity, ui); // tidak block dialog; tidak auto show dialog di sini
    }

    /**
     * User klik req: kalau cache ada => hemat request.
     * Kalau belum: tunjukkan dialog, dan load hanya jika belum loading.
     */
    public void onUserClick(Activity activity, Ui ui) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> onUserClick(activity, ui));
            return;
        }

        final long rid;
        final RewardedAd ad;
        boolean needLoad = false;
        mtx.lock();
        try {
            // Each click supersedes earlier ones: clicks 1 and 2 before a load finishes leave
            // latestRequestId at 2, so only dialog 2 can be auto-dismissed.
            rid = ++latestRequestId;
            debug("User click → requestId=" + rid);

            dropExpiredLocked();
            if (cachedAd != null) {
                // Cache langsung pakai: the UI takes it with tryConsumeCached in dismissLoading
                debug("Using cached ad for requestId=" + rid);
                ad = cachedAd;
                waitingRequestId = 0L; // nothing to wait
            } else {
                // Belum ada cache
                ad = null;
                waitingRequestId = rid;
                debug("No cache. waitingRequestId=" + waitingRequestId);

                // If a prefetch or earlier click already started a load, this click waits on it
                // instead of requesting a second ad.
                needLoad = !isLoading;
                if (needLoad) {
                    isLoading = true;
                    debug("Starting new ad load...");
                } else {
                    debug("Load already in progress.");
                }
            }
        } finally {
            mtx.unlock();
        }

        if (ad != null) {
            ui.dismissLoading(rid); // pastikan dialog (kalau ada) tertutup
            return;
        }

        // UI fallback hanya muncul kalau memang harus nunggu
        ui.showLoading(rid);
        if (needLoad) startLoadOnMain(activity, ui);
    }

    /** Panggil kalau user batal/menutup dialog fallback */
    public void onDialogCancelled(long rid) {
        mtx.lock();
        try {
            // Only the request currently waited on is cleared: with waitingRequestId 3, a late
            // cancel for request 2 changes nothing. After clearing, a finished ad simply stays
            // cached.
            if (waitingRequestId == rid){
                debug("Dialog cancelled for requestId=" + rid);
                waitingRequestId = 0L;
            }
        } finally {
            mtx.unlock();
        }
    }

    /** Ambil sekali ad dari cache (null kalau tidak ada atau sudah kadaluarsa). */
    @Nullable
    public RewardedAd tryConsumeCached() {
        mtx.lock();
        try {
            // Expired ads are dropped first, so an ad older than ttlMs is never handed out.
            dropExpiredLocked();
            RewardedAd ad = cachedAd;
            // The cache is emptied on every call, so each ad reaches at most one caller.
            cachedAd = null;
            cachedAtMs = 0L;
            if (ad != null) {
                debug("Consuming cached ad.");
            }
            return ad;
        } finally {
            mtx.unlock();
        }
    }

    // ===== Internals =====

    private void startLoadOnMain(Activity activity, Ui ui) {
        RewardedAd.load(activity, adUnitId, new AdRequest.Builder().build(),
                new RewardedAdSyncLoadCallback(this, ui));
    }

    /**
     * Callers must hold mtx; the cache is emptied only when an ad is present and older than ttlMs.
     */
    private void dropExpiredLocked() {
        if (cachedAd != null && System.currentTimeMillis() - cachedAtMs > ttlMs) {
            debug("Cached ad expired. Dropping.");
            cachedAd = null;
            cachedAtMs = 0L;
        }
    }

    static void debug(String msg) {

    }

    private static final String TAG = "RewardedAdCtrl";
}
