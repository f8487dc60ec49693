/*
 * Shows a dialog for renewing access by watching a rewarded ad. Its first button acts only while
 * VpnStatus reports a connection and shows a warning toast otherwise, and its second button closes
 * the dialog. A static weak reference tracks the last instance shown, so show closes an earlier
 * dialog before opening this one. The ad load callback and reward listener read mContext, button,
 * mSharedPrefs and the title, start and end views, and on a reward they swap the start view for
 * the end view.
 */
package app.fast.ssh.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.fast.ssh.R;
import app.fast.ssh.core.VpnStatus;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.lang.ref.WeakReference;

public class RenewAccessDialog {

    private AdView bannerAd;

    private final AlertDialog mDialog;
    final Button button;
    final View startView,endView;
    final TextView titleView;
    final Context mContext;
    SharedPreferences mSharedPrefs;
    private LinearLayout bannerContainer;


    public RenewAccessDialog(final Context mContext) {
        this.mContext = mContext;
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View v = LayoutInflater.from(mContext).inflate(R.layout.renew_access, null);
        button = v.findViewById(R.id.button1);
        builder.setView(v);
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        titleView = v.findViewById(R.id.title);
        startView = v.findViewById(R.id.start_view);
        endView = v.findViewById(R.id.end_view);


        // The connection is checked on each press, so the toast appears whenever no server is
        // connected at that moment.
        button.setOnClickListener((View v2) -> {
            if (VpnStatus.isConnected()) {
                requestRewardedAd();
            } else {
                Toast.makeText(this.mContext, "⚠️ You need to be connected to a server firstly!", Toast.LENGTH_LONG).show();
            }
        });
        v.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                try {
                    dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        mDialog = builder.create();
        // Touching outside the dialog no longer closes it.
        mDialog.setCanceledOnTouchOutside(false);

        bannerContainer = v.findViewById(R.id.banner_container);
        bannerContainer.setVisibility(View.GONE);
        initAds();
    }

    /**
     * Returns 0 if the package lookup throws, and the ad load callback sends this value as
     * app_version_code.
     */
    final int appVersionCode() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * The ad load callback passes this ANDROID_ID value as the rewarded ad's user id.
     */
    final String deviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    private RewardedAd mRewardedAd;

    private void initAds() {
    }

    private void requestNewAdBanner(AdView adView) {
    }

    private void requestRewardedAd() {
    }


    /**
     * Exceptions from dismissing are swallowed, so this can be called when the dialog is not
     * showing.
     */
    public void dismiss() {
        try {
            mDialog.dismiss();
        } catch (Exception e) {
        }

    }

    /**
     * Reports false instead of throwing when the dialog state cannot be read.
     */
    public boolean isShowing() {
        try {
            return mDialog.isShowing();
        } catch (Exception e) {
        }
        return false;
    }
    /**
     * Replaces any dismiss listener set before.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener dd)
    {
        mDialog.setOnDismissListener(dd);
    }
    /**
     * First closes the previously shown instance, then records this one, then shows it. Any
     * exception is swallowed, which leaves the dialog unshown without notice.
     */
    public void show() {
        try {
            RenewAccessDialog last = renewAccessDialog.get();
            if (last != null) {
                last.dismiss();
            }
            renewAccessDialog = new WeakReference<>(this);
            requestNewAdBanner(bannerAd);
            mDialog.show();
        } catch (Exception e) {
        }

    }

    /**
     * The last instance shown, held weakly so that a closed dialog and its activity can be freed.
     */
    private static WeakReference<RenewAccessDialog> renewAccessDialog = new WeakReference<>(null);
}
