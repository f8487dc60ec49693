/*
 * Handles the result of loading a rewarded ad for a RenewAccessDialog, and dismisses the progress
 * dialog in both outcomes. On failure it shows the error message in a toast, adds a retry hint
 * when the message contains "ad config", and sets the dialog's button to "Try again". On success
 * it sets server-side verification data and shows the ad with a RenewAccessDialogRewardListener.
 * The custom data holds the last profile's node, server, app version code and saved access code,
 * and the device id is the user id.
 */
package app.fast.ssh.dialog;

import android.app.ProgressDialog;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.fast.ssh.core.VpnStatus;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import org.json.JSONObject;

class RenewAccessDialogAdLoadCallback extends RewardedAdLoadCallback {
    final RenewAccessDialog dialog;
    final ProgressDialog progress;

    RenewAccessDialogAdLoadCallback(final RenewAccessDialog dialog, final ProgressDialog progress) {
        this.dialog = dialog;
        this.progress = progress;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        try {
            progress.dismiss();
        } catch (Exception ignored) {
        }
        // The extra hint is added only when the SDK message contains the exact text "ad config".
        Toast.makeText(dialog.mContext, loadAdError.getMessage() + (loadAdError.getMessage().contains("ad config") ? "\n\n If error persists, quit the app, open it again, then connect and retry." : ""), Toast.LENGTH_LONG).show();
        try {
            progress.dismiss();
        } catch (Exception ignored) {
        }
        dialog.button.setText("Try again");
    }

    @Override
    public void onAdLoaded(@NonNull final RewardedAd mRewardedAd) {
        try {
            progress.dismiss();
        } catch (Exception ignored) {
        }

        // If the profile lookup throws, the keys after it are skipped, so the payload can be
        // partial or empty while the ad is still shown.
        JSONObject serverPayload = new JSONObject();
        try {
            serverPayload.put("node", VpnStatus.getLastConnectedProfile().primaryNode());
            serverPayload.put("server", VpnStatus.getLastConnectedProfile().serverHost());
            serverPayload.put("app_version_code", dialog.appVersionCode());
            // The access code is read from KEY_ACCESS_CODE and defaults to an empty string when
            // nothing is saved.
            serverPayload.put("access_code", dialog.mSharedPrefs.getString("KEY_ACCESS_CODE",""));
        } catch (Exception ignored) {
        }
        mRewardedAd.setServerSideVerificationOptions(
                new ServerSideVerificationOptions.Builder()
                        .setCustomData(serverPayload.toString())
                        .setUserId(dialog.deviceId())
                        .build());

        // The dialog's context is cast to AppCompatActivity, which throws ClassCastException for
        // any other kind of context.
        mRewardedAd.show(((AppCompatActivity) dialog.mContext), new RenewAccessDialogRewardListener(this));
    }
}
