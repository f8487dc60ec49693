/*
 * Shows a dialog that offers the user more time for watching an ad. Its texts come from the static
 * TimerConf that configure builds from JSON, so configure must run before the constructor reads
 * GlobalTimerConf. Each time the dialog is shown, the show listener either enables its button at
 * once or runs a countdown first, based on the static top-up and session timestamps. Dismissing
 * the dialog cancels that countdown. A banner ad view sits in a hidden container that appears only
 * when an ad loads, and the ad load callback and reward listener reach mContext, message_text and
 * button directly.
 */
package app.fast.ssh.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.fast.ssh.R;
import app.fast.ssh.TimerConf;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class AddTimeDialog {

    private static final String BANNER_AD_UNIT = "ca-app-pub-0000000000000000/0000000000";
    private AdView bannerAd;

    private static final String REWARDED_INTERSTITIAL_AD_UNIT = "ca-app-pub-0000000000000000/1111111111";
    private final AlertDialog mDialog;
    /**
     * Both start at 0, and a LAST_ACCESS_TOPUP_MILLIS of 0 is read by the show listener as no
     * top-up yet, which enables the button at once.
     */
    public static long LAST_ACCESS_TOPUP_MILLIS = 0, LAST_SESSION_MILLIS = 0;
    /**
     * Stays null until configure runs, and the constructor and show listener dereference it
     * without a check.
     */
    public static TimerConf GlobalTimerConf = null;
    TextView message_text;
    Button button;
    final Context mContext;
    private LinearLayout bannerContainer;

    public AddTimeDialog(Context mContext) {
        this.mContext = mContext;
        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        View v = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
        builder.setView(v);
        message_text = v.findViewById(R.id.message_text);
        message_text.setText(GlobalTimerConf.message_text);
        button = v.findViewById(R.id.button);
        button.setText(GlobalTimerConf.button_text);
        // Starts disabled so it cannot be pressed before the show listener decides whether a
        // cooldown applies.
        button.setEnabled(false);
        mDialog = builder.create();
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                long now = System.currentTimeMillis();
                // Converts minutes to milliseconds, so a cool_min of 30 gives 30 * 60 * 1000 =
                // 1,800,000 ms.
                long cooldownAction = GlobalTimerConf.cool_min * 60 * 1000L;
                // Converts hours to milliseconds, so a per_hours of 2 gives 7,200,000 ms.
                long maxSessionThreshold = GlobalTimerConf.per_hours * 60L * 60 * 1000;
                // The cooldown is skipped when no top-up is recorded or the session total is under
                // the threshold. For example, with per_hours 2 and LAST_SESSION_MILLIS at one hour
                // (3,600,000 < 7,200,000), the button is enabled right away.
                if (LAST_ACCESS_TOPUP_MILLIS == 0 || LAST_SESSION_MILLIS < maxSessionThreshold) {
                    button.setEnabled(true);
                    button.setText(GlobalTimerConf.button_text);
                    return;
                }
                long delta = now - LAST_ACCESS_TOPUP_MILLIS;
                // With cool_min 30 and a top-up 10 minutes ago, delta is 600,000, which is below
                // 1,800,000, so remaining is 1,200,000 and the button counts down from 00 : 20 :
                // 00.
                if (delta >= cooldownAction) {
                    button.setEnabled(true);
                    button.setText(GlobalTimerConf.button_text);
                } else {
                    long remaining = cooldownAction - delta;
                    // A timer from an earlier show is cancelled first so two timers never write
                    // the button text at the same time.
                    if (watchAd_Cooldown != null) {
                        watchAd_Cooldown.cancel();
                    }
                    watchAd_Cooldown = new CountDownTimer(remaining, 1000) {
                        @Override
                        public void onFinish() {
                            button.setEnabled(true);
                            button.setText(GlobalTimerConf.button_text);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                            // Builds hours, then minutes within the hour, then seconds within the
                            // minute, so 3,725,000 ms reads 01 : 02 : 05.
                            String hms = "";
                            hms += String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                            hms += " : ";
                            hms += String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
                            hms += " : ";
                            hms += String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                            button.setText(hms);
                        }
                    };
                    watchAd_Cooldown.start();
                }
            }
        });

        // The cooldown stops with the dialog; the show listener starts it again.
        mDialog.setOnDismissListener(dialog -> {
            if (watchAd_Cooldown != null) watchAd_Cooldown.cancel();
        });

        // Stays hidden until the banner's onAdLoaded makes it visible.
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
     * Throws JSONException if any key is missing or has the wrong type. Because every value is
     * read before the assignment, a failed call leaves the previous GlobalTimerConf in place.
     */
    public static void configure(JSONObject data) throws Exception {
        GlobalTimerConf = new TimerConf(
                data.getString("action_text"),
                data.getString("message_text"),
                data.getString("button_text"),
                data.getInt("max_hours"),
                data.getInt("per_hours"),
                data.getInt("cool_min"));
    }

    /**
     * The ad load callback passes this ANDROID_ID value as the rewarded ad's user id.
     */
    final String deviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * The countdown that is currently running, if any. Each show replaces it and each dismiss
     * cancels it.
     */
    private CountDownTimer watchAd_Cooldown;

    /**
     * Creates a standard-size banner with the fixed unit id and makes it the container's only
     * child. The container is shown only from onAdLoaded, so it stays hidden if no ad loads.
     */
    private void initAds() {

        bannerAd = new AdView(mContext);
        bannerAd.setAdSize(AdSize.BANNER);
        bannerAd.setAdUnitId(BANNER_AD_UNIT);

        bannerContainer.removeAllViews();
        bannerContainer.addView(bannerAd);

        bannerAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerContainer.setVisibility(View.VISIBLE);
            }
        });
    }

    private void requestNewAdBanner(AdView adView) {
    }

    private void requestRewardedAd() {
    }


    /**
     * Each call runs the show listener again, so the cooldown is recomputed from the current
     * timestamps.
     */
    public void show() {
        mDialog.show();
    }

}
