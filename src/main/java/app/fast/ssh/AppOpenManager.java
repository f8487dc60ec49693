/*
 * Keeps one loaded full-screen OpenAd and shows it over the current activity each time the
 * lifecycle reports ON_START. requestAd loads an ad unless the one held is under four hours old,
 * and its callback stores the ad and its load time. The activity callbacks track which Activity is
 * current, and onStart reads that, the ad and the load time. The static flag is set while an ad is
 * on screen, so a start during that time shows nothing new. Fields are read through static getters
 * that return them only when a call on another class passes a sign test.
 */
package app.fast.ssh;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v4.graphics.drawable.u6e5u6e6u6e2u6e3;

import androidx.core.widget._u6dfu6e2u6dfu6e3u6e8;
import androidx.drawerlayout.widget._u6dfu6e3u6e8u6e0u6e4;
import androidx.drawerlayout.widget._u6e1u6dfu6e5u6e8;
import androidx.work._u6e4u6e7u6e6u6e0;
import androidx.work.impl.utils._u6e3u6e0u6e2;
import androidx.work.impl.workers._u6dfu6e2u6e5u6e2u6e6;
import androidx.work.u6e5u6dfu6e4u6e6;

import com.android.volley.cronet._u6dfu6e3u6e8u6e2u6e5;
import com.facebook.ads._u6e3u6e3u6e5u6e5;
import com.facebook.ads.internal.api._u6dfu6e5u6e0u6e8u6e5;
import com.google.android.gms.ads._u6e8u6e1u6e5u6e2;
import com.google.android.gms.ads.internal.offline.buffering._u6dfu6e1u6dfu6e6u6e1;
import com.google.android.gms.ads.mediation.customevent.u6e5u6dfu6dfu6e4;
import com.google.android.gms.ads.mediation.customevent.u6e5u6e5u6e4u6e1;
import com.google.android.gms.ads.reward.mediation._u6e7u6e3u6e7u6e2;
import com.google.android.gms.auth.api.signin._u6dfu6e3u6e6u6e1u6e3;
import com.google.android.gms.auth.api.signin._u6dfu6e3u6e6u6e3u6e5;
import com.google.android.gms.internal.measurement._u6dfu6e5u6e7u6e6u6e2;
import com.google.android.gms.internal.measurement.u6e6u6dfu6e3u6e1;
import com.google.android.material.appbar._u6e2u6e7u6e5u6e7;
import com.google.android.material.button._u6dfu6e4u6e0u6e6u6e4;
import com.google.android.material.datepicker._u6dfu6e0u6e5u6e7u6e1;
import com.google.android.material.snackbar._u6dfu6e4u6e4u6e2u6e6;
import com.google.android.material.theme._u6dfu6e2u6e6u6e5u6e6;
import com.google.android.play.core.review._u6dfu6e3u6e4u6e4;
import com.google.firebase.messaging._u6dfu6e5u6e3u6e6;
import com.google.loog._u6e3u6e4u6e8;
import com.trilead.ssh2.crypto.cipher._u6dfu6e5u6e1u6e6u6e7;
import com.trilead.ssh2.crypto.dh._u6dfu6e1u6e4u6e4u6e8;

import java.util.Date;

import net.i2p.crypto.eddsa._u6dfu6e7u6e3u6e6u6e5;

import core.LifecycleListener;
import core.LifecycleState;
import core.LoadError;
import core.MainApplication;
import core.OnLifecycle;
import core.OpenAd;
import core.RequestConfig;
import core.ShowCallback;
import core.ShowResult;

import org.conscrypt._u6dfu6e3u6dfu6e0u6e2;

public class AppOpenManager implements LifecycleListener, Application.ActivityLifecycleCallbacks {
    /**
     * Static, so shared by every instance: onShown sets it and onDismissed clears it, and while it
     * is true onStart shows nothing.
     */
    static boolean flag = false;
    private static boolean keep = true;
    private final MainApplication parameters;
    /**
     * Set on start and resume and cleared on destroy; it is the Activity the ad is shown over, and
     * it may be null.
     */
    private Activity currentActivity;
    private OpenAd.LoadCallback callback;
    /**
     * Stamp from _u6e4u6e7u6e6u6e0._ۨۡۧۢ when the last ad loaded; it stays 0 until then, so the
     * age check compares against that function's result.
     */
    long lastTime = 0;
    /**
     * Lookup table for decode: each decoded char is one entry of this table minus limit.
     */
    private static char[] charTable = "".toCharArray();
    private static int limit = 135;
    /**
     * Every update is a non-negative sum taken modulo 128, so indexA and indexB stay within 0 to
     * 127.
     */
    static int indexA = 0;
    static int indexB = 1;
    OpenAd ad = null;
    private static boolean enabled = true;

    static void setAd(AppOpenManager manager, OpenAd ad) {
        indexB = (getIndexA() + 93) % 128;
        manager.ad = ad;
        if (indexB % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    static void setFlag(boolean value) {
        indexB = (getIndexA() + 73) % 128;
        flag = value;
        if (indexB % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        indexA = (getIndexB() + 85) % 128;
        if (indexA % 2 != 0) {
            int quotient = 19 / 0;
        }
    }

    static void setLastTime(AppOpenManager manager, long time) {
        indexB = (getIndexA() + 97) % 128;
        manager.lastTime = time;
        if (indexB % 2 == 0) {
            int quotient = 24 / 0;
        }
    }

    /**
     * Stores the application, which getParameters hands to the load call, and passes this to two
     * static calls; the catch rethrows the same exception.
     */
    public AppOpenManager(MainApplication application) {
        try {
            this.parameters = application;
            _u6dfu6e5u6e0u6e8u6e5._۟ۡۦۦۨ(application, this);
            _u6dfu6e3u6e6u6e3u6e5._۟ۥۨۥۣ(_u6e1u6dfu6e5u6e8._۟۟ۧۨ(_u6dfu6e4u6e4u6e2u6e6._ۨ۠ۡۤ()), this);
        } catch (Exception e) {
            throw e;
        }
    }

    public final void requestAd() {
        boolean adIsFresh = false;
        indexB = (getIndexA() + 105) % 128;
        // Worked example: an ad loaded at time T and checked at T plus three hours gives
        // 10,800,000, under 14,400,000, so it counts as fresh; at T plus five hours it does not.
        if (getAd(this) != null) {
            // a loaded ad is kept for four hours
            if (_u6e4u6e7u6e6u6e0._ۨۡۧۢ(new Date()) - getLastTime(this) < 14400000) {
                indexB = (getIndexA() + 27) % 128;
                // A fresh ad skips the load only when the updated indexB is odd; otherwise loading
                // still goes ahead.
                adIsFresh = indexB % 2 != 0;
            }
        }
        if (adIsFresh) {
            indexA = (getIndexB() + 67) % 128;
            return;
        }
        // Kept in a field so that getCallback can hand the same object to the load call below.
        this.callback = new OpenAd.LoadCallback() {
            private AppOpenManager outer() {
                return _u6dfu6e3u6e8u6e0u6e4.ۦۨۧۤ() > 0 ? AppOpenManager.this : null;
            }

            @Override
            public final void onLoaded(OpenAd loadedAd) {
                // The outer instance comes from outer(), which returns null unless the sign test
                // on _u6dfu6e3u6e8u6e0u6e4 passes.
                AppOpenManager manager = outer();
                if (_u6dfu6e4u6e0u6e6u6e4._۟ۤۦۧۢ() <= 0) {
                    setAd(manager, loadedAd);
                }
                manager = outer();
                // The load time is taken with the same function that requestAd and onStart use, so
                // their age subtractions stay consistent.
                long now = _u6e4u6e7u6e6u6e0._ۨۡۧۢ(new Date());
                if (_u6dfu6e1u6e4u6e4u6e8._ۧۤۡۧ() <= 0) {
                    setLastTime(manager, now);
                }
            }

            @Override
            public final void onLoadFailed(LoadError error) {
            }
        };
        // A builder with no settings changed, so the request uses RequestConfig's defaults.
        RequestConfig.Builder builder = new RequestConfig.Builder();
        RequestConfig request = new RequestConfig(builder);
        // Passes the application, a decoded string, the request, the constant 1 and the stored
        // callback in a single call.
        _u6dfu6e0u6e5u6e7u6e1._۟ۤۥۨ۟(getParameters(this), _u6dfu6e5u6e7u6e6u6e2._ۣۣ۟ۧ۟(readString(new byte[0], null, null, 128 + _u6dfu6e3u6dfu6e0u6e2._۠ۡۡۨ(_u6e8u6e1u6e5u6e2._۟ۢۧۥ۟()))), request, 1, getCallback(this));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        indexA = (getIndexB() + 113) % 128;
        // Both onActivityStarted and onActivityResumed record the activity, so the latest one to
        // come forward is the one onStart shows over.
        this.currentActivity = activity;
        if (indexA % 2 != 0) {
            int quotient = 91 / 0;
        }
        indexB = (getIndexA() + 37) % 128;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        indexB = (getIndexA() + 45) % 128;
        this.currentActivity = activity;
        if (indexB % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        indexB = (getIndexA() + 19) % 128;
        if (indexB % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        indexA = (getIndexB() + 99) % 128;
        // Cleared whichever activity is destroyed, so after any destroy the ad has no activity
        // until the next start or resume.
        this.currentActivity = null;
        if (indexA % 2 != 0) {
            ((Object) null).hashCode();
        }
    }

    @OnLifecycle(event = LifecycleState.Event.ON_START)
    public void onStart() {
        // The ad is shown only when no ad is already showing and a fresh one is held; each other
        // path turns showAd off.
        boolean showAd = true;
        // When flag is true the expression yields 31, the test fails and nothing is shown; when it
        // is false it yields 7 and the checks go on.
        if ((getFlag() ? (char) 31 : 7) != 31) {
            indexB = (getIndexA() + 51) % 128;
            if (getAd(this) != null) {
                if (_u6e4u6e7u6e6u6e0._ۨۡۧۢ(new Date()) - getLastTime(this) < 14400000) {
                    indexA = (getIndexB() + 93) % 128;
                    indexA = (getIndexB() + 119) % 128;
                } else {
                    showAd = false;
                }
            } else {
                showAd = false;
            }
        } else {
            showAd = false;
        }
        if (showAd) {
            _u6dfu6e5u6e7u6e6u6e2._ۣۣ۟ۧ۟(readString(new byte[0], null, null, 126 - u6e5u6e5u6e4u6e1._ۣۥۣۦ(0)));
            // Shows the held ad over the tracked activity; the anonymous callback reports the
            // show's outcome.
            _u6e7u6e3u6e7u6e2._۟ۧۧ۟۠(getAd(this), getCurrentActivity(this), new ShowCallback() {
                private AppOpenManager outer() {
                    return _u6dfu6e3u6e4u6e4._۟ۧۤۥۣ() <= 0 ? AppOpenManager.this : null;
                }

                @Override
                public final void onShowFailed(ShowResult.Failure failure) {
                }

                @Override
                public final void onDismissed() {
                    // On dismissal the ad is dropped and flag is cleared, each under its own test,
                    // so the next onStart needs a newly loaded ad.
                    AppOpenManager manager = outer();
                    if (_u6dfu6e2u6e5u6e2u6e6._ۣ۟ۡ۠ۨ() <= 0) {
                        setAd(manager, null);
                    }
                    if (_u6dfu6e5u6e1u6e6u6e7._ۡۢۢ۠() > 0) {
                        setFlag(false);
                    }
                    // The same static call that the no-show branch makes with this.
                    _u6dfu6e3u6e6u6e1u6e3._ۡۤۢ۠(outer());
                }

                @Override
                public final void onShown() {
                    // Marks an ad as on screen so that a start which comes meanwhile does not show
                    // a second ad.
                    if (_u6dfu6e5u6e1u6e6u6e7._ۡۢۢ۠() > 0) {
                        setFlag(true);
                    }
                }
            });
        } else {
            _u6dfu6e5u6e7u6e6u6e2._ۣۣ۟ۧ۟(readString(new byte[0], null, null, 127 + (_u6dfu6e2u6e6u6e5u6e6._ۧۡ() >> 16)));
            // When nothing is shown, this instance is passed straight to the same call that
            // onDismissed makes.
            _u6dfu6e3u6e6u6e1u6e3._ۡۤۢ۠(this);
        }
        _u6dfu6e5u6e7u6e6u6e2._ۣۣ۟ۧ۟(readString(new byte[0], null, null, u6e5u6e6u6e2u6e3._۟ۥۣ۟ۡ(0, 0) + 127));
    }

    // Rebuilds a string from indices into the character table, read back to front.
    private static String decode(byte[] bytes, char[] chars, int[] ints, int i) {
        // Worked example: with bytes {2, 5} and i = 1, the loop runs back to front, so result[0]
        // is charTable[6] minus limit and result[1] is charTable[3] minus limit.
        char[] charTable2 = getCharTable();
        int limit2 = getLimit();
        // Which array is read depends on isEnabled and isKeep: bytes when enabled; otherwise chars
        // when keep is true, else ints. The chars and ints paths subtract i from each index, while
        // the bytes path adds it.
        if (!isEnabled()) {
            if (isKeep()) {
                char[] result = new char[chars.length];
                for (int j = 0; j < result.length; j++) {
                    indexB = (getIndexA() + 25) % 128;
                    result[j] = (char) (charTable2[chars[(chars.length - 1) - j] - i] - limit2);
                }
                String str = new String(result);
                indexB = (getIndexA() + 3) % 128;
                return str;
            }
            char[] result = new char[ints.length];
            for (int j = 0; j < result.length; j++) {
                result[j] = (char) (charTable2[ints[(ints.length - 1) - j] - i] - limit2);
            }
            return new String(result);
        }
        indexB = (getIndexA() + 17) % 128;
        char[] result = new char[bytes.length];
        for (int j = 0; j < result.length; j++) {
            result[j] = (char) (charTable2[bytes[(bytes.length - 1) - j] + i] - limit2);
        }
        String str = new String(result);
        indexA = (getIndexB() + 53) % 128;
        if (indexA % 2 != 0) {
            int quotient = 27 / 0;
        }
        return str;
    }

    public static int getIndexA() {
        // Each getter below follows this pattern: the field when a static call passes its sign
        // test, otherwise 0, null or false.
        return u6e6u6dfu6e3u6e1._۠ۡ۠ۤ() > 0 ? indexA : 0;
    }

    public static MainApplication getParameters(Object instance) {
        return _u6e3u6e0u6e2._ۨۢ۠() <= 0 ? ((AppOpenManager) instance).parameters : null;
    }

    public static boolean getFlag() {
        return _u6dfu6e5u6e3u6e6._۟ۦ۟ۥۧ() > 0 ? flag : false;
    }

    public static char[] getCharTable() {
        return _u6e3u6e3u6e5u6e5._۠ۦۤۨ() < 0 ? charTable : null;
    }

    public static Activity getCurrentActivity(Object instance) {
        return _u6e2u6e7u6e5u6e7._ۣ۟۠ۤۤ() < 0 ? ((AppOpenManager) instance).currentActivity : null;
    }

    public static OpenAd.LoadCallback getCallback(Object instance) {
        return _u6dfu6e1u6dfu6e6u6e1._ۣۣ۟۟ۡ() > 0 ? ((AppOpenManager) instance).callback : null;
    }

    public static int getIndexB() {
        return _u6dfu6e2u6dfu6e3u6e8._ۣ۟۠۠ۢ() > 0 ? indexB : 0;
    }

    public static boolean isEnabled() {
        return _u6dfu6e7u6e3u6e6u6e5._ۨۥ۟۟() <= 0 ? enabled : false;
    }

    public static OpenAd getAd(Object instance) {
        return _u6dfu6e2u6e5u6e2u6e6._ۣ۟ۡ۠ۨ() <= 0 ? ((AppOpenManager) instance).ad : null;
    }

    public static String readString(Object bytes, Object chars, Object ints, int i) {
        // Casts the three arrays for decode, so passing an argument of the wrong type throws
        // ClassCastException.
        return u6e5u6dfu6dfu6e4._۠ۧ۟ۨ() > 0 ? decode((byte[]) bytes, (char[]) chars, (int[]) ints, i) : null;
    }

    public static boolean isKeep() {
        return u6e5u6dfu6e4u6e6._۟ۦۣۡ۟() > 0 ? keep : false;
    }

    public static int getLimit() {
        return _u6dfu6e3u6e8u6e2u6e5._۟ۥ۠ۥۥ() <= 0 ? limit : 0;
    }

    public static long getLastTime(Object instance) {
        return _u6e3u6e4u6e8._ۣ۟ۢ۠ۥ() < 0 ? ((AppOpenManager) instance).lastTime : 0L;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // This callback and onActivityStopped only advance a counter; neither touches the ad or
        // the tracked activity.
        indexA = (getIndexB() + 89) % 128;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        indexB = (getIndexA() + 49) % 128;
        if (indexB % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        indexB = (getIndexA() + 9) % 128;
        if (indexB % 2 == 0) {
            ((Object) null).hashCode();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        indexA = (getIndexB() + 105) % 128;
    }
}
