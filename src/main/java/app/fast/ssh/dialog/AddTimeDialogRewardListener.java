/*
 * When the user earns the reward, shows a thank-you toast and puts a confirmation in front of the
 * configured message_text in the dialog, which it reaches through the callback's dialog field.
 */
package app.fast.ssh.dialog;

import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

class AddTimeDialogRewardListener implements OnUserEarnedRewardListener {
    final AddTimeDialogAdLoadCallback callback;

    AddTimeDialogRewardListener(final AddTimeDialogAdLoadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
        Toast.makeText(callback.dialog.mContext,"💖 Thank you for supporting us.",Toast.LENGTH_LONG).show();

        callback.dialog.message_text.setText("💖 Congratulation! Your time has been added\n\nWant more time?\n\n"+AddTimeDialog.GlobalTimerConf.message_text);
    }
}
