/*
 * Builds the settings screen from R.xml.preferences and wires each preference's listener. Switches
 * enable or disable the fields they control, DNS entries are rejected unless they form a dotted
 * IPv4 address, and list preferences show their chosen entry as the summary. Changing the theme
 * applies an AppCompat night mode at once, and changing the TLS choice rewrites the shared
 * SSLTunnelConnection.TLS_VERSIONS list. Each dependent field's enabled state is also set once
 * from the current switch value, because the listeners fire only on later changes.
 */
package app.fast.ssh;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import app.fast.ssh.core.connection.SSLTunnelConnection;
import app.fast.ssh.dialog.ProxySettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public  class SettingsFragment extends PreferenceFragmentCompat {


    private static boolean isValidIPAddress(final String ip) {
        Pattern pattern = Pattern.compile("(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|(0|1)\\" +
                "d{2}|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|(0|1)\\d{2}|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|" +
                "(0|1)\\d{2}|2[0-4]\\d|25[0-5])");
        // A null value returns false without reaching the matcher.
        if (!(ip == null)) {
            Matcher matcher = pattern.matcher(ip);
            // matches() needs the whole string to fit the pattern, so trailing text or spaces
            // fail.
            return matcher.matches();
        }else{
            return false;
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Load the preferences from an XML resource
        setPreferencesFromResource(R.xml.preferences, rootKey);

        // These lookups are used without null checks, so every key here except vibrate must exist
        // in the preference XML.
        EditTextPreference primaryDns = findPreference("primary_dns");
        EditTextPreference secondaryDns = findPreference("secondary_dns");

        SwitchPreference customDns = findPreference("custom_dns");

        // Returning true lets the new switch state be saved; both DNS fields follow it.
        customDns.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                primaryDns.setEnabled((Boolean) newValue);
                secondaryDns.setEnabled((Boolean) newValue);
                return true;
            }
        });

        primaryDns.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String summary = (String) newValue;
                // Returning false rejects the edit, so the stored value and summary keep their
                // previous contents; an empty entry also fails.
                if (!isValidIPAddress(summary)){
                    Toast.makeText(getContext(), "Invalid IP Address", Toast.LENGTH_SHORT).show();
                    return false;
                }else{
                    primaryDns.setSummary(summary);
                    return true;
                }

            }
        });

        secondaryDns.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String summary = (String) newValue;
                if (!isValidIPAddress(summary)){
                    Toast.makeText(getContext(), "Invalid IP Address", Toast.LENGTH_SHORT).show();
                    return false;
                }else{
                    secondaryDns.setSummary(summary);
                    return true;
                }

            }
        });

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Initial enabled states and summaries come from the stored values, since the listeners
        // above run only when the user changes something.
        primaryDns.setEnabled(customDns.isChecked());
        secondaryDns.setEnabled(customDns.isChecked());

        // An unset key shows an empty summary.
        primaryDns.setSummary(prefs.getString("primary_dns", ""));
        secondaryDns.setSummary(prefs.getString("secondary_dns", ""));

        SwitchPreference vibrate = findPreference("vibrate");
        // Unlike the other lookups this key is optional; switching it on gives a 100 ms vibration.
        if (vibrate != null) {
            vibrate.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if ((Boolean) newValue) {
                        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(100);
                    }
                    return true;

                }
            });
        }


        final ListPreference appTheme = findPreference("app_theme");
        // List values are stored as index strings, and the summary shows entries at that index, so
        // value "2" shows the third entry.
        appTheme.setSummary(appTheme.getEntries()[Integer.parseInt(appTheme.getValue())]);
        appTheme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;

                // 0, 1 and 2 map to follow-system, light and dark; other values change no mode but
                // still pick the summary.
                switch (Integer.parseInt(value)){
                    case 0:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        break;
                    case 1:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        break;
                    case 2:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        break;
                }

                appTheme.setSummary(appTheme.getEntries()[Integer.parseInt(value)]);
                return true;
            }
        });

        final SwitchPreference overridePrimaryHost = findPreference("override_primary_host");
        final EditTextPreference primaryHost = findPreference("primary_host");

        // The host field is editable only while the override switch is on.
        overridePrimaryHost.setOnPreferenceChangeListener((preference, newValue) -> {
            primaryHost.setEnabled((boolean) newValue);
            return true;
        });

        primaryHost.setEnabled(overridePrimaryHost.isChecked());
        // Any host text is accepted without checks.
        primaryHost.setOnPreferenceChangeListener((preference, newValue) -> true);


        final ListPreference baseTunnel = findPreference("base_tunnel");
        // Same index-to-entry summary as the theme list.
        baseTunnel.setSummary(baseTunnel.getEntries()[Integer.parseInt(baseTunnel.getValue())]);
        baseTunnel.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int index = Integer.parseInt((String) newValue);
                baseTunnel.setSummary(baseTunnel.getEntries()[index]);
                return true;
            }
        });


        final SwitchPreference proxyConnection = findPreference("proxy_connection");
        final Preference configureProxy = findPreference("configure_proxy");

        proxyConnection.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                configureProxy.setEnabled((Boolean) newValue);
                return true;
            }
        });

        // Synced from the stored switch state for the same reason as the DNS fields.
        configureProxy.setEnabled(proxyConnection.isChecked());

        configureProxy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The ProxySettings object is built with this context and not kept here.
                new ProxySettings(getContext());
                return true;
            }
        });

        final ListPreference tlsVersion = findPreference("tls_version");
        tlsVersion.setSummary(tlsVersion.getEntries()[Integer.parseInt(tlsVersion.getValue())]);
        tlsVersion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = (String) newValue;

                // Option 0 lists all five protocol names, while 1 to 4 each leave exactly one
                // version. The list is cleared first so repeated changes do not pile up entries,
                // and it is rewritten only when the value changes, not when the screen opens.
                switch (Integer.parseInt(value)) {
                    case 0:
                        SSLTunnelConnection.TLS_VERSIONS.clear();
                        SSLTunnelConnection.TLS_VERSIONS.add("SSLv3");
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1");
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1.1");
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1.2");
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1.3");
                        break;
                    case 1:
                        SSLTunnelConnection.TLS_VERSIONS.clear();
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1");
                        break;
                    case 2:
                        SSLTunnelConnection.TLS_VERSIONS.clear();
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1.1");
                        break;
                    case 3:
                        SSLTunnelConnection.TLS_VERSIONS.clear();
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1.2");
                        break;
                    case 4:
                        SSLTunnelConnection.TLS_VERSIONS.clear();
                        SSLTunnelConnection.TLS_VERSIONS.add("TLSv1.3");
                        break;
                }
                tlsVersion.setSummary(tlsVersion.getEntries()[Integer.parseInt(value)]);
                return true;
            }
        });
    }


}
