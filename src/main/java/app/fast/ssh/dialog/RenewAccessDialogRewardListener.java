/*
 * When the user earns the reward, shows a thank-you toast, sets the dialog's title to "Success!",
 * hides the start view and shows the end view.
 */
package app.fast.ssh.dialog;

import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

class RenewAccessDialogRewardListener implements OnUserEarnedRewardListener {
    final RenewAccessDialogAdLoadCallback callback;

    RenewAccessDialogRewardListener(final RenewAccessDialogAdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        Toast.makeText(callback.dialog.mContext,"💖 Thank you for using HA Tunnel",Toast.LENGTH_LONG).show();
        callback.dialog.titleView.setText("Success!");
        callback.dialog.startView.setVisibility(View.GONE);
        callback.dialog.endView.setVisibility(View.VISIBLE);
    }
}
