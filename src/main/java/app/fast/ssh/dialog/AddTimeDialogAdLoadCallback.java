/*
 * Handles the result of loading a rewarded ad for an AddTimeDialog, and dismisses the progress
 * dialog in both outcomes. On failure it shows the SDK's error message in a toast, adds a retry
 * hint when that message contains "ad config", and sets the dialog's button to "Try again". On
 * success it attaches server-side verification data: the JSON of the last connected profile's node
 * and server plus the app version code as custom data, and the device id as user id. It then shows
 * the ad over the dialog's context with an AddTimeDialogRewardListener.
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

class AddTimeDialogAdLoadCallback extends RewardedAdLoadCallback {
    final AddTimeDialog dialog;
    final ProgressDialog progress;

    AddTimeDialogAdLoadCallback(final AddTimeDialog dialog, final ProgressDialog progress) {
        this.dialog = dialog;
        this.progress = progress;
    }

    @Override
    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
        try {
            // Errors from dismissing are ignored so the toast and button update still happen.
            progress.dismiss();
        } catch (Exception ignored) {
        }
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
        JSONObject serverPayload = new JSONObject();
        // If the profile lookup throws, the keys after it are skipped, so the payload can be
        // partial or empty while the ad is still shown.
        try {
            serverPayload.put("node", VpnStatus.getLastConnectedProfile().primaryNode());
            serverPayload.put("server", VpnStatus.getLastConnectedProfile().serverHost());
            serverPayload.put("app_version_code", dialog.appVersionCode());
        } catch (Exception ignored) {
        }
        mRewardedAd.setServerSideVerificationOptions(
                new ServerSideVerificationOptions.Builder()
                        .setCustomData(serverPayload.toString())
                        .setUserId(dialog.deviceId())
                        .build());

        // The dialog's context is cast to AppCompatActivity, which throws ClassCastException for
        // any other kind of context.
        mRewardedAd.show(((AppCompatActivity) dialog.mContext), new AddTimeDialogRewardListener(this));
    }
}
