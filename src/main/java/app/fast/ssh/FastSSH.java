package app.fast.ssh;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import app.fast.ssh.core.connection.SSLTunnelConnection;

import java.util.Arrays;

/**
 * Applies the stored theme and TLS versions at start, so that the first connection already has
 * SSLTunnelConnection.TLS_VERSIONS; SettingsFragment changes them later.
 */
public class FastSSH extends Application {
    private static final int[] NIGHT_MODES = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.MODE_NIGHT_YES};
    /** By tls_version index, as SettingsFragment fills them. */
    private static final String[][] TLS_CHOICES = {{"SSLv3", "TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3"},
            {"TLSv1"}, {"TLSv1.1"}, {"TLSv1.2"}, {"TLSv1.3"}};
    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppCompatDelegate.setDefaultNightMode(NIGHT_MODES[Integer.parseInt(prefs.getString("app_theme", "0"))]);
        SSLTunnelConnection.TLS_VERSIONS.clear();
        SSLTunnelConnection.TLS_VERSIONS.addAll(Arrays.asList(TLS_CHOICES[Integer.parseInt(prefs.getString("tls_version", "0"))]));
    }
}
