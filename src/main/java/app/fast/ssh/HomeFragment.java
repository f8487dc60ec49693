/*
 * Drives the home screen: server and method spinners are filled from bundled JSON assets or newer
 * copies kept by DBHelper, and choices and text fields are kept in default SharedPreferences.
 * prepareProfile turns the current state into a VpnProfile that VpnConnectionHelper starts or
 * stops. VpnStatus callbacks for state, traffic, messages and the session countdown are posted to
 * the UI thread to update buttons, counters and the timer. Encrypted configs are imported into a
 * stored blob selected as method 5, or exported through ExportActivity. Interstitials share a
 * static 30-second throttle, and a rewarded-ad controller backs the add-time dialog.
 */
package app.fast.ssh;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import app.fast.ssh.adapter.MethodAdapter;
import app.fast.ssh.adapter.ServerAdapter;
import app.fast.ssh.core.VpnConnection;
import app.fast.ssh.core.VpnConnectionHelper;
import app.fast.ssh.core.VpnProfile;
import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.core.connection.LoadBalancer;
import app.fast.ssh.core.connection.util.StreamReader;
import app.fast.ssh.dialog.PayloadGen;
import app.fast.ssh.dialog.RenewAccessDialog;
import app.fast.ssh.util.AESEncryption;
import app.fast.ssh.util.ApkInfoExtractor;
import app.fast.ssh.util.DBHelper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.material.textview.MaterialTextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers with VpnStatus as message listener in onCreate, state listener in onCreateView and
 * byte-count listener in onResume. The first two are removed in onDestroy and the last in onPause,
 * so traffic counters update only while the fragment is resumed. As RewardedAdSyncController.Ui it
 * owns the loading dialog the controller opens and closes.
 */
public class HomeFragment extends Fragment implements
        PayloadGen.GeneratorListener,
        VpnStatus.ByteCountListener,
        VpnStatus.VpnStateListener,
        VpnStatus.VpnMessageListener, RewardedAdSyncController.Ui {


    /**
     * Preference keys. Some stored strings differ from the constant names, for example
     * KEY_REALM_HOST is stored as KEY_REALM_HOST_3 and KEY_METHOD_INDEX as KEY_METHOD_INDEX_1.
     * Changing any of these strings makes existing installs fall back to defaults, because the old
     * values are no longer read.
     */
    private final static String KEY_CUSTOM_SNI = "KEY_CUSTOM_SNI";
    private final static String JOIN_TELEGRAM = "JOIN_TELEGRAM";
    private final static String KEY_CUSTOM_RESOLVER = "KEY_CUSTOM_RESOLVER";
    private final static String KEY_LOCATION_INDEX = "KEY_LOCATION_INDEX";
    private final static String DNS_PRIMARY_HOST = "DNS_PRIMARY_HOST";
    private final static String KEY_CUSTOM_PAYLOAD = "KEY_CUSTOM_PAYLOAD";
    private final static String KEY_USE_TCP_PAYLOAD = "KEY_USE_TCP_PAYLOAD";
    private final static String WHATS_NEW = "WHATS_NEW";
    private final static String KEY_CUSTOM_HOST = "KEY_CUSTOM_HOST";
    private final static String KEY_IMPORT_BLOB = "KEY_IMPORT_BLOB";
    private static final String KEY_REALM_HOST = "KEY_REALM_HOST_3";
    private static final String KEY_USE_REALM_HOST = "KEY_USE_REALM_HOST";
    private final static String KEY_PORT_INDEX = "KEY_PORT_INDEX";
    private final static String KEY_METHOD_INDEX = "KEY_METHOD_INDEX_1";
    private final static String KEY_CUSTOM_FEATURE = "KEY_CUSTOM_FEATURE";
    private final static String KEY_METHOD_INDEX_LITE = "KEY_METHOD_INDEX_LITE";
    private static final String CUSTOM_SWITCH = "CUSTOM_SWITCH";
    private static final String KEY_PRESERVE_SNI = "KEY_PRESERVE_SNI";

    /**
     * The single loading dialog for rewarded-ad requests. waitDialogRequestId records which
     * request opened it, so a late dismiss or failure for an older request cannot close a newer
     * dialog.
     */
    private AlertDialog waitDialog;
    private long waitDialogRequestId = 0L;
    /**
     * Guards SHOW_AD_MS in showAd. Being static, it gives every fragment instance one shared
     * throttle.
     */
    public static final Object MS_LOCK = new Object();
    /**
     * Static so the session countdown keeps running across fragment recreation. onStartCountdown
     * cancels the previous timer before replacing it, and the DISCONNECTED state cancels it.
     */
    private static CountDownTimer countDownTimer = null;
    /**
     * Holds ANDROID_ID once onCreateView has read it. Until then, or if that read throws, getAuid
     * returns "N/A".
     */
    private static String deviceId = "N/A";
    private TextView byteTx, byteRx, newsBar, timerText;
    private LinearLayout timerLayout;
    private Button buttonConnect, timerButton;
    private LinearLayout ns_view, desc_view, payload_view, sni_view, host_view, customsView;
    private TextInputEditText payloadText, hostText, sniText, nsText;
    private SwitchMaterial customSwitch;
    private CheckBox checkRealmHost, checkPreserveSni, checkUseTcpPayload;
    private AppCompatSpinner serverSelect, methodSelect, portSelect;
    private MethodAdapter methodAdapter, methodAdapter_Lite;
    private ServerAdapter serverAdapter;
    private VpnConnectionHelper vpnConnectionHelper;
    /**
     * True only between a countdown's start and its cancellation. The CONNECTED state checks it
     * together with countDownTimer to decide whether the timer row must be made visible again.
     */
    private static boolean countDownStarted = false;
    /**
     * The two permission codes come back in onRequestPermissionsResult and retry import or export.
     * The two activity codes below come back in onActivityResult.
     */
    private static final int FILE_READ_REQUEST_CODE = 1011;
    private static final int FILE_WRITE_REQUEST_CODE = 1012;
    private static final int IMPORT_CONFIG = 1013;
    private static final int EXPORT_CONFIG = 1014;
    private SharedPreferences mSharedPrefs;
    /**
     * Weak so the static countdown does not keep a destroyed view alive; onTick skips the update
     * when the view is gone. onCreateView and the CONNECTED state point it at the current
     * TextView.
     */
    private static WeakReference<TextView> timerTextRef;
    /**
     * Package-private so the ad callbacks can set and clear them. Null means no interstitial is
     * ready for that slot.
     */
    InterstitialAd connectedInterstitial;
    InterstitialAd disConnectedInterstitial;
    private InterstitialAd updateSuccessInterstitial;
    private AdView bannerAd;
    private LinearLayout bannerContainer;
    private MaterialTextView descText;
    private RequestQueue requestQueue;
    private RewardedAdSyncController rewardedAdSyncController;
    /**
     * Epoch milliseconds of the last interstitial shown through showAd. 0 means none has been
     * shown yet in this process.
     */
    public static long SHOW_AD_MS = 0;
    /**
     * LAST_SESSION_MILLIS and LAST_MILLIS both take the length passed to onStartCountdown.
     * LAST_ACCESS_TOPUP_MILLIS is stamped by onAccessTopUp. The add-time dialog compares the
     * session length and the top-up time against GlobalTimerConf to decide whether its button must
     * wait out a cooldown.
     */
    public static long LAST_SESSION_MILLIS = 0, LAST_MILLIS = 0, LAST_ACCESS_TOPUP_MILLIS = 0;
    /**
     * Timer settings read by the add-time dialog and the timer button. The button refuses to open
     * the dialog while this is null.
     */
    public static TimerConf GlobalTimerConf = null;
    /**
     * Persists the chosen server index only when it changed, so restoring the stored selection
     * does not rewrite it.
     */
    private final AdapterView.OnItemSelectedListener serverChange = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            serverAdapter.setPosition(position);
            if (mSharedPrefs.getInt(KEY_LOCATION_INDEX, 0) != position) {
                mSharedPrefs.edit().putInt(KEY_LOCATION_INDEX, position).apply();
            }
            // view can be null here, so the drop-down icon is set only when a row view exists.
            if (view != null) {
                ImageView i = view.findViewById(R.id.select_image);
                i.setVisibility(View.VISIBLE);
                i.setImageResource(R.drawable.icon_drop_down);
            }
            // A node whose name contains any of the four listed substrings (for example a node
            // "sg-game-1") triggers the hint, but only while base_tunnel still holds its default
            // "0". The hint's action opens SettingsActivity, and setDuration(5000) overrides
            // LENGTH_INDEFINITE.
            String node = serverItems.get(position).node;
            if (node.contains("game") ||
                    node.contains("netflix") ||
                    node.contains("torrent") ||
                    node.contains("voip")) {
                if (mSharedPrefs.getString("base_tunnel", "0").equals("0")) {
                    Snackbar msg = Snackbar.make(methodSelect, "P2P Tunnel Base Mode is recommended for this server type", Snackbar.LENGTH_INDEFINITE)
                            .setAction("SETTINGS", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(getActivity(), SettingsActivity.class);
                                    getContext().startActivity(i);
                                }
                            }).setDuration(5000);
                    // Raising the line limit keeps the long hint from being cut off.
                    TextView mainTextView = msg.getView().findViewById(R.id.snackbar_text);
                    mainTextView.setMaxLines(5);
                    msg.show();
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Each position shows at most one input block: 0 none, 1 payload, 2 host, 3 SNI, 4 resolver, 5
     * the imported config's description. The switch is keyed by position, so the entry order in
     * customs.json must match it. prepareProfile, exportConfig, finishImport and onGenerated also
     * rely on 0, 1 and 5 keeping these meanings.
     */
    private final AdapterView.OnItemSelectedListener methodChange = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            methodAdapter.setPosition(position);
            if (mSharedPrefs.getInt(KEY_METHOD_INDEX, 0) != position) {
                mSharedPrefs.edit().putInt(KEY_METHOD_INDEX, position).apply();
            }
            switch (position) {
                case 0:
                    sni_view.setVisibility(View.GONE);
                    payload_view.setVisibility(View.GONE);
                    host_view.setVisibility(View.GONE);
                    ns_view.setVisibility(View.GONE);
                    desc_view.setVisibility(View.GONE);
                    break;
                case 1:
                    sni_view.setVisibility(View.GONE);
                    host_view.setVisibility(View.GONE);
                    payload_view.setVisibility(View.VISIBLE);
                    ns_view.setVisibility(View.GONE);
                    desc_view.setVisibility(View.GONE);
                    break;
                case 2:
                    host_view.setVisibility(View.VISIBLE);
                    sni_view.setVisibility(View.GONE);
                    payload_view.setVisibility(View.GONE);
                    ns_view.setVisibility(View.GONE);
                    desc_view.setVisibility(View.GONE);
                    break;
                case 3:
                    sni_view.setVisibility(View.VISIBLE);
                    payload_view.setVisibility(View.GONE);
                    host_view.setVisibility(View.GONE);
                    ns_view.setVisibility(View.GONE);
                    desc_view.setVisibility(View.GONE);
                    break;
                case 4:
                    sni_view.setVisibility(View.GONE);
                    payload_view.setVisibility(View.GONE);
                    host_view.setVisibility(View.GONE);
                    ns_view.setVisibility(View.VISIBLE);
                    desc_view.setVisibility(View.GONE);
                    break;
                case 5:
                    ns_view.setVisibility(View.GONE);
                    sni_view.setVisibility(View.GONE);
                    host_view.setVisibility(View.GONE);
                    payload_view.setVisibility(View.GONE);
                    desc_view.setVisibility(View.GONE);
                    if (position == 5) {
                        // With nothing imported the description block simply stays hidden.
                        String blob = mSharedPrefs.getString(KEY_IMPORT_BLOB, "");
                        if (!blob.equals("")) {
                            try {
                                // The description is taken from descriptionv5, else descriptionv4,
                                // else description, and rendered as HTML. An empty result keeps
                                // the block hidden.
                                blob = AESEncryption.decrypt(blob, "AES_KEY_16_CHARS");
                                JSONObject json = new JSONObject(blob);
                                blob = json.optString("descriptionv5", json.optString("descriptionv4", json.optString("description", "")));
                                if (!blob.equals("")) {
                                    descText.setText(HtmlCompat.fromHtml(blob, HtmlCompat.FROM_HTML_MODE_LEGACY));
                                    desc_view.setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                // A blob that fails to decrypt or parse is deleted and the spinner
                                // moved to 0. That calls this listener again with position 0,
                                // which stores index 0 and hides every block.
                                mSharedPrefs.edit().remove(KEY_IMPORT_BLOB).apply();
                                methodSelect.setSelection(0, true);
                            }

                        }
                    }
                    break;
            }
            if (view != null) {
                ImageView i = view.findViewById(R.id.select_image);
                i.setVisibility(View.VISIBLE);
                i.setImageResource(R.drawable.icon_drop_down);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Lite methods carry their whole configuration in conf, so this listener only persists the
     * index and restores the icon.
     */
    private final AdapterView.OnItemSelectedListener methodChangeLite = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            methodAdapter_Lite.setPosition(position);
            if (mSharedPrefs.getInt(KEY_METHOD_INDEX_LITE, 0) != position) {
                mSharedPrefs.edit().putInt(KEY_METHOD_INDEX_LITE, position).apply();
            }
            if (view != null) {
                ImageView i = view.findViewById(R.id.select_image);
                i.setVisibility(View.VISIBLE);
                i.setImageResource(R.drawable.icon_drop_down);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };
    private final RenewAccessDialog renewAccessDialog = null;
    private CountDownTimer watchAd_Cooldown;
    List<ServerAdapter.SpinnerItem> serverItems;
    List<MethodAdapter.SpinnerItem> methodItems, methodItems_Lite;
    AlertDialog addTimeDialog;
    Button btnWatchAd;
    /**
     * Shows the notice from the bundled whatsnew.json when its version is not "0" and
     * compareVersion(version, last acknowledged version) returns 1. The version is stored only
     * from the OKAY button, so a dialog closed any other way returns on the next view creation.
     * Any read or parse failure shows nothing.
     */
    private void whatsNew() {
        try {
            JSONObject json = new JSONObject(readResource("resources/whatsnew.json"));
            String v = json.getString("version");
            if (!v.equals("0")) {
                if (ApkInfoExtractor.compareVersion(v, mSharedPrefs.getString(WHATS_NEW, "0")) == 1) {
                    String message = json.getString("message");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("NOTICE");
                    // %VERSION_NAME% in the message becomes the installed versionName, or "0.0" if
                    // that cannot be read.
                    builder.setMessage(message.replace("%VERSION_NAME%", appVersionName()));
                    builder.setPositiveButton("OKAY", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSharedPrefs.edit().putString(WHATS_NEW, v).apply();
                        }
                    });
                    AlertDialog notify = builder.create();
                    notify.show();
                }
            }
        } catch (Exception ignore) {


        }
    }

    /**
     * Switches the port and method spinners between the custom and lite sets; the custom input
     * block is visible only in custom mode. Each mode restores its own stored method index, so the
     * two modes remember separate choices. Calling setSelection after installing methodChange lets
     * it apply the input-block visibility for the restored position.
     */
    private void toggleCustom(boolean switch_on) {
        if (switch_on) {
            customsView.setVisibility(View.VISIBLE);
            portSelect.setAdapter(getPortsAdapter(R.array.ports));
            portSelect.setOnItemSelectedListener(portSelectListener());
            portSelect.setSelection(mSharedPrefs.getInt(KEY_PORT_INDEX, 0), true);
            methodSelect.setAdapter(methodAdapter);
            methodSelect.setOnItemSelectedListener(methodChange);
            try {
                methodSelect.setSelection(mSharedPrefs.getInt(KEY_METHOD_INDEX, 0), true);
            } catch (Exception e) {
                methodSelect.setSelection(0, true);
            }
        } else {
            customsView.setVisibility(View.GONE);
            portSelect.setAdapter(getPortsAdapter(R.array.ports_lite));
            // The lite port list has no listener and is reset to 0, so it never overwrites the
            // KEY_PORT_INDEX saved in custom mode.
            portSelect.setOnItemSelectedListener(null);
            portSelect.setSelection(0, true);
            methodSelect.setAdapter(methodAdapter_Lite);
            methodSelect.setOnItemSelectedListener(methodChangeLite);
            try {
                methodSelect.setSelection(mSharedPrefs.getInt(KEY_METHOD_INDEX_LITE, 0), true);
            } catch (Exception e) {
                methodSelect.setSelection(0, true);
            }
        }
    }

    /**
     * Builds the server list from the servers JSON, installs it in serverSelect and restores the
     * stored index. Any exception is swallowed, including one from a single entry missing name,
     * description, flag or node. In that case serverSelect is left without the new adapter.
     */
    private void initServers() {
        try {
            String servers = readResource("resources/servers.json"),stored="";
            DBHelper dbHelper = new DBHelper(getContext());
            stored = dbHelper.getResource(DBHelper.Resource.SERVERS);
            // When compareVersion(bundled, stored) returns -1, the copy stored by DBHelper
            // replaces the bundled asset. Any other result, or a stored copy without a readable
            // version, keeps the asset. matches("") is true only for an empty string.
            if (!stored.matches("")) {
                try {
                    int v = ApkInfoExtractor.compareVersion(new JSONObject(servers).getString("version"), new JSONObject(stored).getString("version"));
                    servers = v == -1 ? stored : servers;
                } catch (JSONException unreadable) {
                    // an unreadable stored copy leaves the bundled one in use
                }
            }
            JSONObject json = new JSONObject(servers);
            JSONArray jarray = json.getJSONArray("data");
            serverItems = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobject = (JSONObject) jarray.get(i);
                ServerAdapter.SpinnerItem serverItem = new ServerAdapter.SpinnerItem();
                serverItem.name = jobject.getString("name");
                serverItem.description = jobject.getString("description");
                serverItem.flag = jobject.getString("flag");
                serverItem.node = jobject.getString("node");
                // allowed_apps names a group in allowed_apps.json. An absent or empty value leaves
                // apps unset, and prepareProfile passes that on to setAllowedApps.
                String app = jobject.optString("allowed_apps", "");
                if (!app.equals("")) {
                    serverItem.apps = initApps(app);
                }
                serverItems.add(serverItem);
            }
            serverAdapter = new ServerAdapter(getActivity(), serverItems);
            serverSelect.setAdapter(serverAdapter);
            serverSelect.setOnItemSelectedListener(serverChange);

            try {
                serverSelect.setSelection(mSharedPrefs.getInt(KEY_LOCATION_INDEX, 0), true);
            } catch (Exception e) {
                serverSelect.setSelection(0, true);
            }

        } catch (Exception e) {
        }
    }

    /**
     * customs.json is a bare array with no version, so unlike the other lists it is never replaced
     * by a stored copy. Every entry needs name, description and flag, or the adapter is not built.
     */
    private void initMethods() {
        try {
            String methods = readResource("resources/customs.json");
            JSONArray jarray = new JSONArray(methods);

            methodItems = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobject = (JSONObject) jarray.get(i);
                MethodAdapter.SpinnerItem methodItem = new MethodAdapter.SpinnerItem();
                methodItem.name = jobject.getString("name");
                methodItem.description = jobject.getString("description");
                methodItem.flag = jobject.getString("flag");
                methodItems.add(methodItem);
            }
            methodAdapter = new MethodAdapter(getActivity(), methodItems);

        } catch (Exception ignored) {

        }
    }

    /**
     * Builds the lite method list with the same stored-copy override as initServers. description
     * and flag get defaults, but conf is required. conf is kept as a raw JSON string that
     * prepareProfile parses when connecting.
     */
    private void initMethodsLite() {
        try {
            String methods = readResource("resources/methods.json");
            String stored = "";
            DBHelper dbHelper = new DBHelper(getContext());
            stored = dbHelper.getResource(DBHelper.Resource.METHODS);
            if (!stored.matches("")) {
                try {
                    int v = ApkInfoExtractor.compareVersion(new JSONObject(methods).getString("version"), new JSONObject(stored).getString("version"));
                    methods = v == -1 ? stored : methods;
                } catch (JSONException unreadable) {
                    // an unreadable stored copy leaves the bundled one in use
                }
            }
            JSONObject json = new JSONObject(methods);
            JSONArray jarray = json.getJSONArray("data");

            methodItems_Lite = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                JSONObject jobject = (JSONObject) jarray.get(i);
                MethodAdapter.SpinnerItem methodItem = new MethodAdapter.SpinnerItem();
                methodItem.name = jobject.getString("name");
                methodItem.description = jobject.optString("description", ".hat");
                methodItem.flag = jobject.optString("flag", "");
                methodItem.conf = jobject.getString("conf");
                methodItems_Lite.add(methodItem);
            }
            methodAdapter_Lite = new MethodAdapter(getActivity(), methodItems_Lite);

        } catch (Exception ignored) {

        }
    }

    /**
     * Returns the package names listed under the given group key in the data object of
     * allowed_apps.json or its newer stored copy. Returns null on any failure, including an
     * unknown key. Every server that names a group re-reads the asset and the database.
     */
    private List<String> initApps(String app) {
        List<String> result = null;
        try {
            String put = readResource("resources/allowed_apps.json"),stored="";
            DBHelper dbHelper = new DBHelper(getContext());
            stored = dbHelper.getResource(DBHelper.Resource.ALLOWED_APPS);
            if (!stored.matches("")) {
                try {
                    int v = ApkInfoExtractor.compareVersion(new JSONObject(put).getString("version"), new JSONObject(stored).getString("version"));
                    put = v == -1 ? stored : put;
                } catch (JSONException unreadable) {
                    // an unreadable stored copy leaves the bundled one in use
                }
            }
            JSONObject jobject = new JSONObject(put);
            JSONObject jObj = jobject.getJSONObject("data");
            JSONArray jarray = jObj.getJSONArray(app);
            result = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                result.add(jarray.getJSONObject(i).getString("package"));
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Falls back to "0.0" when package info cannot be read.
     */
    private String appVersionName() {
        String v;
        try {
            PackageInfo pInfo = this.getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            v = pInfo.versionName;
        } catch (Exception ex) {
            return "0.0";
        }
        return v;
    }

    private int appVersionCode() {
        int c ;
        try {
            PackageInfo pInfo = this.getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            c = pInfo.versionCode;
        } catch (Exception ex) {
            return 0;
        }
        return c;
    }

    /**
     * Read fresh on each call. Its MD5 is compared with id_lock_value when an imported config is
     * locked to a device.
     */
    private String deviceId() {
        return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * From API 29 (Q) on, this reports the permission as granted without checking, so import and
     * export go ahead directly. Below that, the runtime permission decides.
     */
    private boolean isStoragePermissionGranted(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return ActivityCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
        }

    }

    /**
     * Saves the four text fields; it is called before every start or stop so they survive
     * recreation. The checkboxes and spinners persist themselves through their own listeners.
     */
    private void saveEntries() {
        mSharedPrefs.edit().putString(KEY_CUSTOM_PAYLOAD, payloadText.getText().toString()).apply();
        mSharedPrefs.edit().putString(KEY_CUSTOM_HOST, hostText.getText().toString()).apply();
        mSharedPrefs.edit().putString(KEY_CUSTOM_SNI, sniText.getText().toString()).apply();
        mSharedPrefs.edit().putString(KEY_CUSTOM_RESOLVER, nsText.getText().toString()).apply();
    }

    private void playSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getContext(), notification);
            r.play();
        } catch (Exception ignored) {

        }
    }

    private void playVibrate() {
        try {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(200);
        } catch (Exception ignored) {

        }
    }

    /**
     * Locks every configuration control while a session is starting or running, so the profile
     * cannot be edited under it. Sound and vibration default to on. Both CONNECTING and CONNECTED
     * call this with true, so each of those updates plays them.
     */
    private void setConnected(boolean connected) {
        if (mSharedPrefs.getBoolean("sound", true)) {
            playSound();
        }
        if (mSharedPrefs.getBoolean("vibrate", true)) {
            playVibrate();
        }
        serverSelect.setEnabled(!connected);
        methodSelect.setEnabled(!connected);
        portSelect.setEnabled(!connected);
        payloadText.setEnabled(!connected);
        hostText.setEnabled(!connected);
        sniText.setEnabled(!connected);
        nsText.setEnabled(!connected);
        customSwitch.setEnabled(!connected);
        checkRealmHost.setEnabled(!connected);
        checkPreserveSni.setEnabled(!connected);
        checkUseTcpPayload.setEnabled(!connected);

    }

    private void loadConnectedInterstitialAd() {


    }

    private void loadDisConnectedInterstitialAd() {


    }

    /**
     * Converts the window width to density-independent pixels for an anchored adaptive banner. For
     * example, 1080 px at density 2.625 gives 411 dp after truncation.
     */
    private AdSize getAdSize() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getContext(), adWidth);
    }

    private void requestNewAdBanner(AdView ad) {
        if (ad != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
        }
    }

    private void showRewarded(RewardedAd rewardedAd) {

        return;

    }

    private void onRewardGranted(@NonNull RewardItem rewardItem) {
        Toast.makeText(getContext(), "Reward granted.", Toast.LENGTH_SHORT).show();
        addTimeDialog.dismiss();
    }

    /**
     * Builds a spinner adapter from a string-array resource. prepareProfile reads the port back by
     * stripping "P " from the selected entry, so an entry "P 443" becomes 443.
     */
    private ArrayAdapter<CharSequence> getPortsAdapter(int ports) {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                ports, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        return adapter;
    }

    /**
     * Stores the port index only when it changed. A fresh listener is created each time custom
     * mode is switched on.
     */
    private AdapterView.OnItemSelectedListener portSelectListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mSharedPrefs.getInt(KEY_PORT_INDEX, 0) != position) {
                    mSharedPrefs.edit().putInt(KEY_PORT_INDEX, position).apply();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        };
    }

    /**
     * Shows the group invite on every view creation until JOIN has been pressed once, which stores
     * 1 under JOIN_TELEGRAM. Pressing "later" stores nothing, so the invite returns.
     */
    private void joinTelegram() {
        if (mSharedPrefs.getInt(JOIN_TELEGRAM, 0) == 1) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle("JOIN OUR TELEGRAM GROUP");
        builder.setMessage("JOIN AND DECRYPT YOUR FILES, SERVERS AND STAY TUNED FOR FURTHER MODS");
        builder.setPositiveButton("JOIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mSharedPrefs.edit().putInt(JOIN_TELEGRAM, 1).apply();
                openLink("https://t.me/+EXAMPLE_INVITE");
            }
        });
        builder.setNeutralButton("later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Stores the still-encrypted import and selects method 5 in custom mode. setChecked(true) runs
     * toggleCustom only if the switch was off, and a spinner reports a selection only when it
     * changes. So when 5 is already selected, the detour through 0 makes methodChange reload the
     * description of the new blob.
     */
    private void finishImport(String blob) {
        mSharedPrefs.edit().putString(KEY_IMPORT_BLOB, blob).apply();
        customSwitch.setChecked(true);
        if (methodSelect.getSelectedItemPosition() == 5) {
            methodSelect.setSelection(0, true);
        }
        methodSelect.setSelection(5, true);
        Toast.makeText(getContext(), "Import Success", Toast.LENGTH_SHORT).show();
    }

    private void openLink(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Static access to the ANDROID_ID cached by onCreateView.
     */
    public static String getAuid() {
        return deviceId;
    }

    /**
     * Requests the ticker on every resume. The response must contain message and click_target, and
     * only then is the news bar filled, shown and made clickable. Network errors and malformed
     * responses leave the bar as it was.
     */
    private void fetchAndShowTicker() {
        String tickerUrl = "https://news.example/ticker/feed.json";

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, tickerUrl, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String message = response.getString("message");
                            final String clickTarget = response.getString("click_target");

                            newsBar.setText(message);
                            newsBar.setSelected(true); // For marquee effect
                            newsBar.setVisibility(View.VISIBLE);

                            newsBar.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(clickTarget));
                                    startActivity(intent);
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        requestQueue.add(jsonObjectRequest);
    }

    /**
     * Exports only in custom mode and only for methods 1 to 4; method 0 and the imported config at
     * 5 are refused. Without storage permission it asks for it, and onRequestPermissionsResult
     * calls this again once granted. ExportActivity receives the profile's toString() under
     * "profile" and reports back to onActivityResult.
     */
    public void exportConfig() {
        int selectedMethod = methodSelect.getSelectedItemPosition();
        if (!customSwitch.isChecked()) {
            Toast.makeText(getContext(), "Switch to Custom to make export", Toast.LENGTH_SHORT).show();
            return;
        }
        if (selectedMethod != 0 && selectedMethod != 5) {
            String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
            if (isStoragePermissionGranted(permission)) {
                Intent intent = new Intent(getContext(), ExportActivity.class);
                Bundle d = new Bundle();
                d.putString("profile", prepareProfile().toString());
                intent.putExtras(d);
                startActivityForResult(intent, EXPORT_CONFIG);
            } else {
                requestPermissions(new String[]{permission}, FILE_WRITE_REQUEST_CODE);
            }
        } else {
            Toast.makeText(getContext(), "Cannot export this profile!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Above API 29 the system document picker returns a URI. At 29 and below, ImportActivity
     * returns a file path in the PATH extra, after the read-permission check, which always passes
     * at 29. Both results arrive in onActivityResult under IMPORT_CONFIG.
     */
    public void importConfig() {
        if (Build.VERSION.SDK_INT > 29) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(Intent.createChooser(intent,
                    "Choose Config"), IMPORT_CONFIG);
        } else {
            String permission = "android.permission.READ_EXTERNAL_STORAGE";
            if (isStoragePermissionGranted(permission)) {
                Intent intent = new Intent(getContext(), ImportActivity.class);
                startActivityForResult(intent, IMPORT_CONFIG);
            } else {
                requestPermissions(new String[]{permission}, FILE_READ_REQUEST_CODE);
            }
        }
    }

    /**
     * Joins the file's lines without separators, so line breaks are dropped before decryption. Any
     * read or decode error shows a generic toast.
     */
    private void processImport(String path) {
        try {
            StringBuilder fileContent = new StringBuilder();
            BufferedReader in = new BufferedReader(new FileReader(path));
            String data;
            while ((data = in.readLine()) != null) {
                fileContent.append(data);
            }
            in.close();
            processImportString(fileContent.toString(), getContext());
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error Occurred: Error reading file!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decrypts the config and applies its protextras locks before finishImport stores the original
     * encrypted data. With no protextras it imports at once. Otherwise a required password must
     * hash to password_value, and then an id_lock must match the MD5 of this device's ANDROID_ID.
     * The password path finishes inside the dialog's OK handler, after this method has returned. A
     * NullPointerException is dropped silently; other failures show the exception message.
     */
    public void processImportString(String data, Context context) {
        try {
            JSONObject json = new JSONObject(AESEncryption.decrypt(data, "AES_KEY_16_CHARS"));
            JSONObject extras = json.optJSONObject("protextras");
            if (extras != null) {
                if (extras.optBoolean("password")) {
                    final ExportActivity.TextQuery query = new ExportActivity.TextQuery(getContext());
                    query.setTitle("Enter Password");
                    query.builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String a = AESEncryption.md5(query.getResult());
                                if (a.matches(extras.getString("password_value"))) {
                                    if (extras.optBoolean("id_lock")) {
                                        if (AESEncryption.md5(deviceId()).matches(extras.getString("id_lock_value"))) {
                                            finishImport(data);
                                        } else {
                                            Toast.makeText(getContext(), "User ID does not match.", Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        finishImport(data);
                                    }
                                } else {
                                    Toast.makeText(getContext(), "Invalid Password", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    query.builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    query.builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {

                        }
                    });
                    query.show();
                } else {
                    if (extras.optBoolean("id_lock")) {
                        if (AESEncryption.md5(deviceId()).matches(extras.getString("id_lock_value"))) {
                            finishImport(data);
                        } else {
                            Toast.makeText(getContext(), "User ID does not match this config.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        finishImport(data);
                    }

                }

            } else {
                finishImport(data);
            }
        } catch (NullPointerException ignored) {

        } catch (Exception e) {
            Toast.makeText(context, "Error Occurred: Invalid file!" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Reads an asset as one string with line breaks removed. An IOException, such as a missing
     * asset, gives an empty or partial string. Callers then fail to parse it and handle that in
     * their own catch blocks.
     */
    private String readResource(String vResPath) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        try {
            AssetManager am = this.getActivity().getAssets();
            reader = new BufferedReader(new InputStreamReader(am.open(vResPath)));

            String nextLine;
            while ((nextLine = reader.readLine()) != null) {
                sb.append(nextLine);
            }
        } catch (IOException ignored) {

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Marks the last access top-up. The add-time dialog measures its cooldown from this moment.
     */
    @Override
    public void onAccessTopUp() {
        LAST_ACCESS_TOPUP_MILLIS = System.currentTimeMillis();
    }

    /**
     * Opens a fresh cancelable loading dialog for requestId, first closing any one still showing.
     * Cancelling it tells the controller which request the user abandoned.
     */
    @Override
    public void showLoading(long requestId) {
        waitDialogRequestId = requestId;
        if (waitDialog != null && waitDialog.isShowing()) {
            waitDialog.dismiss();
        }
        View loadingView = getLayoutInflater().inflate(R.layout.loading_view, null);
        TextView tv = loadingView.findViewById(R.id.message);
        tv.setText("Please wait...");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setView(loadingView)
                .setCancelable(true);
        waitDialog = builder.create();
        waitDialog.setOnCancelListener(dialog -> rewardedAdSyncController.onDialogCancelled(requestId));
        if (waitDialog.getWindow() != null) {
            waitDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        waitDialog.show();
    }

    /**
     * Closes the dialog only if it still belongs to requestId. Either way, a cached ad the
     * controller now holds is consumed and handed to showRewarded.
     */
    @Override
    public void dismissLoading(long requestId) {
        if (waitDialog != null && waitDialog.isShowing() && (waitDialogRequestId == requestId)) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        RewardedAd cached = rewardedAdSyncController.tryConsumeCached();
        if (cached != null) {
            showRewarded(cached);
        }
    }

    /**
     * Uses the same ownership check as dismissLoading. The error toast appears even when the
     * dialog belonged to another request.
     */
    @Override
    public void showLoadFailed(long requestId, LoadAdError error) {
        if (waitDialog != null && waitDialog.isShowing() && (waitDialogRequestId == requestId)) {
            waitDialog.dismiss();
            waitDialog = null;
        }
        Toast.makeText(getContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Lets the controller ask whether the dialog for its own request is still up.
     */
    @Override
    public boolean isLoadingVisible(long requestId) {
        return waitDialog != null && waitDialog.isShowing() && (waitDialogRequestId == requestId);
    }

    /**
     * Creates the rewarded-ad controller with the ad unit id and starts loading at once. An ad may
     * therefore already be cached when the watch button is pressed.
     */
    private void initAds() {
        rewardedAdSyncController = new RewardedAdSyncController("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        rewardedAdSyncController.prefetch(getActivity(), this);
    }

    /**
     * Formats a byte count with one decimal and a binary prefix. Counts up to 1024 are returned
     * raw, so 1024 gives "1024 B". Otherwise exp is the whole base-1024 logarithm: 1,572,864 bytes
     * gives 2.06, so exp is 2, the prefix is M and 1,572,864 / 1,048,576 prints "1.5 MB". 1025
     * gives "1.0 KB", and the decimal separator follows the default locale.
     */
    private static String toRoundedUnit(long bytes) {
        long kB = 1024;

        String prefix = "";

        double readable;


        if (bytes <= 1 * kB) {
            return bytes + " B";
        }

        int exp = (int) (Math.log(bytes) / Math.log(kB));
        prefix = "" + ("KMGTPE").charAt(exp - 1);
        readable = bytes / Math.pow(kB, exp);


        return String.format(Locale.getDefault(),
                "%.1f %sB", readable,
                prefix
        );
    }

    /**
     * Rebuilds the profile from the current controls on every start, so the latest spinner and
     * field values take effect.
     */
    void startCurrentProfile() {
        vpnConnectionHelper.startVpnConnection(prepareProfile());
    }

    /**
     * Builds the profile one of three ways: the imported config for custom method 5, the custom
     * fields for other custom methods, or the selected lite method's conf. The server's node and
     * the base_tunnel setting are then added in every mode. Returns null when method 5 has no
     * decryptable import, after offering an import.
     */
    private VpnProfile prepareProfile() {
        JSONObject jo = new JSONObject();
        ServerAdapter.SpinnerItem server = (ServerAdapter.SpinnerItem) serverAdapter.getItem(serverSelect.getSelectedItemPosition());
        if (customSwitch.isChecked()) {
            if (methodSelect.getSelectedItemPosition() == 5) {
                String blob = mSharedPrefs.getString(KEY_IMPORT_BLOB, "");
                String profiles = "";
                try {
                    profiles = AESEncryption.decrypt(blob, "AES_KEY_16_CHARS");
                } catch (Exception e) {

                }
                // profiles stays empty if nothing was imported or decryption failed. The
                // snackbar's action starts the import flow.
                if (profiles.equals("")) {
                    Snackbar msg = Snackbar.make(methodSelect, "You need to import a valid config first!", Snackbar.LENGTH_INDEFINITE)
                            .setAction("IMPORT", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    importConfig();
                                }
                            }).setDuration(8000);
                    msg.show();
                    return null;
                }
                // Tries profilev5 (passed through unhideParams) with protextras, then profilev4
                // with protextras, then profile. Any exception in one tier, including a missing
                // key, drops to the next.
                try {
                    jo = new JSONObject(profiles).optJSONObject("profilev5");
                    jo = VpnProfile.unhideParams(jo);
                    jo.put("protextras", new JSONObject(profiles).getJSONObject("protextras"));
                } catch (Exception e) {
                    try {
                        jo = new JSONObject(profiles).optJSONObject("profilev4");
                        jo.put("protextras", new JSONObject(profiles).getJSONObject("protextras"));
                    } catch (Exception e1) {
                        try {
                            jo = new JSONObject(profiles).getJSONObject("profile");
                        } catch (Exception ignore) {


                        }
                    }
                }
            } else {
                try {

                    // The method position itself becomes connection_mode, so the entry order in
                    // customs.json is part of the profile format.
                    jo.put("connection_mode", methodSelect.getSelectedItemPosition());
                    // A selected entry "P 8080" becomes 8080. If parsing fails, the exception
                    // skips every later field of this block and only a debug line is logged.
                    jo.put("server_port", Integer.parseInt(((String) portSelect.getSelectedItem()).replace("P ", "")));
                    jo.put("custom_payload", payloadText.getText().toString());
                    jo.put("custom_host", hostText.getText().toString());
                    // Method 0 always sends an empty SNI and resolver, whatever the fields hold.
                    jo.put("custom_sni", methodSelect.getSelectedItemPosition() == 0 ? "" : sniText.getText().toString());
                    jo.put("custom_resolver", methodSelect.getSelectedItemPosition() == 0 ? "" : nsText.getText().toString());
                    jo.put("use_realm_host", mSharedPrefs.getBoolean(KEY_USE_REALM_HOST, false));
                    jo.put("preserve_sni", mSharedPrefs.getBoolean(KEY_PRESERVE_SNI, false));
                    jo.put("use_tcp_payload", mSharedPrefs.getBoolean(KEY_USE_TCP_PAYLOAD, false));
                    jo.put("realm_host", mSharedPrefs.getString(KEY_REALM_HOST, "site1.blogstar.net"));
                    boolean overridePrimaryHost = mSharedPrefs.getBoolean("override_primary_host", false);
                    jo.put("override_primary_host", overridePrimaryHost);
                    // primary_host comes from preferences only when override_primary_host is on;
                    // otherwise the fixed default is sent.
                    jo.put("primary_host", overridePrimaryHost ? mSharedPrefs.getString("primary_host", "") : "203.0.113.10");
                    jo.put("dns_primary_host", "ns.resolver.example");

                    boolean useProxy = mSharedPrefs.getBoolean("proxy_connection", false);
                    String pHost = mSharedPrefs.getString("KEY_PARENT_PROXY_HOST", "");
                    // The proxy port is parsed even when the proxy is off. Because this is the
                    // last step, a bad value loses only the proxy fields.
                    int pPort = Integer.parseInt(mSharedPrefs.getString("KEY_PARENT_PROXY_PORT", "0"));
                    if (useProxy) {
                        jo.put("proxy_host", pHost);
                        jo.put("proxy_port", pPort);
                    }

                } catch (Exception e) {
                    VpnStatus.logDebug("Configuration Error!, connection may not work as expected ?");
                }
            }
        } else {
            // If conf does not parse, jo stays the empty object created above and still receives
            // the node and base_tunnel below.
            MethodAdapter.SpinnerItem method = (MethodAdapter.SpinnerItem) methodAdapter_Lite.getItem(methodSelect.getSelectedItemPosition());
            try {
                jo = new JSONObject(method.conf);
            } catch (Exception e) {
                VpnStatus.logDebug("Configuration Error!, connection may not work as expected ?");
            }
            try {
                // A nested confv5 object replaces the whole outer conf.
                JSONObject j = jo.optJSONObject("confv5");
                if (j != null) {
                    jo = j;
                }
            } catch (Exception ignore) {

            }
            try {
                // Keeps the conf's own primary_host and fills the default only when it is absent.
                jo.put("primary_host", jo.optString("primary_host", "203.0.113.10"));
            } catch (Exception e) {
                VpnStatus.logDebug("Configuration Error!, connection may not work as expected ?");
            }
        }
        try {
            jo.put("primary_node", server.node);
            // base_tunnel is stored as a string preference and sent as an int. A non-numeric value
            // is logged and the key left out, after primary_node has already been set.
            jo.put("base_tunnel", Integer.parseInt(mSharedPrefs.getString("base_tunnel", "0")));
        } catch (Exception e) {
            VpnStatus.logDebug(e.getMessage());
        }
        VpnProfile vp = new VpnProfile(jo);
        vp.mServerName = server.name;
        vp.mSession = getString(R.string.app_name);
        // server.apps is null when the server names no allowed-apps group or initApps failed.
        vp.setAllowedApps(server.apps);
        return vp;
    }

    void stopCurrentProfile() {
        vpnConnectionHelper.stopVpnConnection();
    }

    void stopService() {
        vpnConnectionHelper.stopService();
    }

    /**
     * Binds the VPN service and builds the add-time dialog once per fragment instance, before any
     * view exists. The dialog's text and button state are filled from GlobalTimerConf each time it
     * is shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpnConnectionHelper = new VpnConnectionHelper(getContext());
        vpnConnectionHelper.bindService(true);
        VpnStatus.addMessageListener(this);

        View customDialog = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        TextView messageText = customDialog.findViewById(R.id.message_text);
        addTimeDialog = new AlertDialog.Builder(getContext())
                .setView(customDialog)
                .create();

        if (addTimeDialog.getWindow() != null) {
            addTimeDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        btnWatchAd = customDialog.findViewById(R.id.button);
        // A cached rewarded ad is used at once. Otherwise the controller handles the click, which
        // may show the loading dialog through showLoading.
        btnWatchAd.setOnClickListener(view -> {
            RewardedAd cached = rewardedAdSyncController.tryConsumeCached();
            if (cached != null) {
                showRewarded(cached);
                return;
            }
            rewardedAdSyncController.onUserClick(getActivity(), this);
        });
        // Back closes the dialog on key release and consumes that event.
        addTimeDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                addTimeDialog.dismiss();
                return true;
            }
            return false;
        });
        addTimeDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The watch button starts disabled. It is enabled when access was never topped up
                // or the last session was shorter than per_hours; otherwise only once cool_min
                // minutes have passed since the top-up. Example: cool_min 10 gives 600,000 ms and
                // per_hours 2 gives 7,200,000 ms. With a 3-hour session and a top-up 4 minutes
                // ago, diff is 240,000 ms, so a 360,000 ms countdown shows 00 : 06 : 00 and then
                // re-enables the button.
                messageText.setText(String.format(Locale.getDefault(), "%s\nMax: %s Hours", GlobalTimerConf.message_text, GlobalTimerConf.max_hours));
                btnWatchAd.setEnabled(false);
                btnWatchAd.setText(GlobalTimerConf.button_text);
                long now = System.currentTimeMillis();
                long cool = GlobalTimerConf.cool_min * 60 * 1000L;
                long thresh = GlobalTimerConf.per_hours * 60 * 60 * 1000L;
                if (LAST_ACCESS_TOPUP_MILLIS == 0 || LAST_SESSION_MILLIS < thresh) {
                    btnWatchAd.setEnabled(true);
                } else {
                    long diff = now - LAST_ACCESS_TOPUP_MILLIS;
                    if (diff >= cool) {
                        btnWatchAd.setEnabled(true);
                    } else {
                        long tick = cool - diff;
                        // Only one cooldown timer runs, because reopening the dialog cancels the
                        // previous one.
                        if (watchAd_Cooldown != null)
                            watchAd_Cooldown.cancel();
                        watchAd_Cooldown = new CountDownTimer(tick, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // Splits the remaining time into hours and the leftover minutes
                                // and seconds; 3,723,000 ms gives 01, 02 and 03.
                                String hms = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                                String ims = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
                                String sms = String.format(Locale.getDefault(), "%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                                btnWatchAd.setText(String.format("%s : %s : %s", hms, ims, sms));
                            }

                            @Override
                            public void onFinish() {
                                btnWatchAd.setEnabled(true);
                                btnWatchAd.setText(GlobalTimerConf.button_text);


                            }
                        };
                        watchAd_Cooldown.start();
                    }
                }
            }
        });
    }

    /**
     * Wires the view in an order the listeners depend on. Preferences come first because every
     * listener and init step reads them, and spinners and fields are found before the lists are
     * built. toggleCustom runs only after both method adapters exist. The start-up import, notices
     * and ad setup follow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // A new request queue is created with every view, and the ticker request in onResume uses
        // the latest one.
        requestQueue = Volley.newRequestQueue(getContext());

        try {
            // Caches ANDROID_ID in the static field for getAuid. A failure keeps the previous
            // value.
            deviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ignore) {


        }


        View root = inflater.inflate(R.layout.fragment_home, container, false);

        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        newsBar = root.findViewById(R.id.news_bar);
        customsView = root.findViewById(R.id.custom_views);

        customSwitch = root.findViewById(R.id.custom_switch);
        // Only user clicks persist the switch. The checked-change listener swaps the spinner sets
        // for both user and programmatic changes.
        customSwitch.setOnClickListener(view -> mSharedPrefs.edit().putBoolean(CUSTOM_SWITCH, customSwitch.isChecked()).apply());
        customSwitch.setOnCheckedChangeListener((compoundButton, b) -> toggleCustom(b));

        timerLayout = root.findViewById(R.id.timer_layout);
        timerText = root.findViewById(R.id.timer_text);
        // Points the static countdown at this view's timer text.
        timerTextRef = new WeakReference<>(timerText);
        timerButton = root.findViewById(R.id.timer_button);
        timerLayout.setOnClickListener(view -> addTimeDialog.show());
        timerButton.setOnClickListener(view -> {
            if (GlobalTimerConf != null) {
                addTimeDialog.show();
            } else {
                Toast.makeText(getContext(), "Operation not available", Toast.LENGTH_SHORT).show();
            }
        });

        byteTx = root.findViewById(R.id.byteTx);
        byteRx = root.findViewById(R.id.byteRx);
        buttonConnect = root.findViewById(R.id.buttonConnect);
        bannerContainer = root.findViewById(R.id.banner_container);
        // Saves the text fields, then stops when VpnStatus reports a connection and starts a new
        // profile otherwise. Apart from the immediate STOPPING... label, the button text is driven
        // by onUpdateState.
        buttonConnect.setOnClickListener(view -> {
            saveEntries();
            if (VpnStatus.isConnected()) {
                buttonConnect.setText("STOPPING...");
                stopCurrentProfile();
            } else {
                startCurrentProfile();
            }
        });

        payload_view = root.findViewById(R.id.payload_view);
        sni_view = root.findViewById(R.id.sni_view);
        host_view = root.findViewById(R.id.host_view);
        ns_view = root.findViewById(R.id.ns_view);
        desc_view = root.findViewById(R.id.desc_view);
        payloadText = root.findViewById(R.id.text_payload);
        hostText = root.findViewById(R.id.text_host);
        sniText = root.findViewById(R.id.text_sni);
        nsText = root.findViewById(R.id.text_ns);
        checkRealmHost = root.findViewById(R.id.check_realm_host);
        checkPreserveSni = root.findViewById(R.id.check_preserve_sni);
        checkUseTcpPayload = root.findViewById(R.id.check_use_tcp_payload);
        descText = root.findViewById(R.id.desc_text);
        // Defaults used when nothing has been saved yet.
        payloadText.setText(mSharedPrefs.getString(KEY_CUSTOM_PAYLOAD, "CONNECT [host_port] HTTP/1.1[crlf]Host: www.freesite.com[crlf][crlf]"));
        hostText.setText(mSharedPrefs.getString(KEY_CUSTOM_HOST, "www.freesite.com"));
        sniText.setText(mSharedPrefs.getString(KEY_CUSTOM_SNI, "www.freesite.com"));
        nsText.setText(mSharedPrefs.getString(KEY_CUSTOM_RESOLVER, "1.1.1.1"));
        checkRealmHost.setChecked(mSharedPrefs.getBoolean(KEY_USE_REALM_HOST, false));
        checkPreserveSni.setChecked(mSharedPrefs.getBoolean(KEY_PRESERVE_SNI, false));
        checkUseTcpPayload.setChecked(mSharedPrefs.getBoolean(KEY_USE_TCP_PAYLOAD, false));
        // Every toggle saves the flag and resets LoadBalancer, and turning it on opens an editor
        // for the realm host. Reset writes the default at once and Save writes the edited text.
        // Cancel keeps the stored host and leaves the box checked.
        checkRealmHost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSharedPrefs.edit().putBoolean(KEY_USE_REALM_HOST, b).apply();
                LoadBalancer.reset();
                if (b) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    View realm_dialog = LayoutInflater.from(getContext()).inflate(R.layout.custom_realm_dialog, null);
                    alert.setView(realm_dialog);
                    alert.setTitle("Realm Host");
                    TextView realmText = realm_dialog.findViewById(R.id.text_realm_host);
                    realmText.setText(mSharedPrefs.getString(KEY_REALM_HOST, "site1.blogstar.net"));
                    alert.setNeutralButton("Reset", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            realmText.setText("site1.blogstar.net");
                            mSharedPrefs.edit().putString(KEY_REALM_HOST, "site1.blogstar.net").apply();
                        }
                    });
                    alert.setNegativeButton("Cancel", null);
                    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mSharedPrefs.edit().putString(KEY_REALM_HOST, realmText.getText().toString()).apply();
                        }
                    });
                    alert.create().show();
                }
            }
        });
        checkPreserveSni.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSharedPrefs.edit().putBoolean(KEY_PRESERVE_SNI, b).apply();
            }
        });
        checkUseTcpPayload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mSharedPrefs.edit().putBoolean(KEY_USE_TCP_PAYLOAD, b).apply();
            }
        });

        serverSelect = root.findViewById(R.id.select_server);
        methodSelect = root.findViewById(R.id.select_method);
        portSelect = root.findViewById(R.id.ports);

        TextInputLayout nsLayout = root.findViewById(R.id.ns_layout);
        nsLayout.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The resolver lookup runs on a worker thread. It posts the result, or the
                // fallback resolver on any exception, back to the UI thread.
                Thread thread = new Thread(() -> {
                    String dnsResolver;
                    try {
                        dnsResolver = VpnConnection.getFirstActiveNetworkDnsResolver(getContext());
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nsText.setText(dnsResolver);
                            }
                        });
                    } catch (Exception e) {
                        VpnStatus.logDebug(e.getMessage());
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                nsText.setText("1.1.1.1");
                            }
                        });
                    }
                });
                thread.start();
            }
        });
        // Both method adapters must exist before toggleCustom installs one of them.
        initServers();
        initMethods();
        initMethodsLite();
        // setChecked fires toggleCustom only when the stored value differs from the switch's
        // current state, so toggleCustom is also called explicitly for the unchanged case. When
        // both run, the same sets are simply installed twice.
        boolean customOn = mSharedPrefs.getBoolean(CUSTOM_SWITCH, false);
        customSwitch.setChecked(customOn);
        toggleCustom(customOn);

        VpnStatus.addVpnStateListener(this);
        initAds();
        whatsNew();
        // An import_string argument is imported right away; an empty string is ignored. This runs
        // after the spinners are ready, because finishImport selects method 5.
        try {
            Bundle arguments = this.getArguments();
            if (arguments != null) {
                String data = arguments.getString("import_string");
                if (data != null) {
                    if (!data.matches("")) {
                        processImportString(data, this.getContext());
                    }
                }
            }
        } catch (Exception ignored) {


        }
        // The non-cancelable notice appears until OKAY has been pressed three times, each press
        // adding one to KEY_CUSTOM_FEATURE.
        int customFeature = mSharedPrefs.getInt(KEY_CUSTOM_FEATURE, 0);
        if (customFeature < 3) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("Custom Settings");
            builder.setMessage("To make custom settings please press the 'CUSTOM SETUP' switch on the home screen.\n\nThank you.");
            builder.setCancelable(false);
            builder.setPositiveButton("OKAY, I UNDERSTAND", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int times = mSharedPrefs.getInt(KEY_CUSTOM_FEATURE, 0);
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    times++;
                    editor.putInt(KEY_CUSTOM_FEATURE, times);
                    editor.apply();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
        joinTelegram();
        return root;
    }


    /**
     * Unbinds the service and removes the state and message listeners. The byte-count listener was
     * already removed in onPause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        vpnConnectionHelper.bindService(false);
        VpnStatus.removeVpnStateListener(this);
        VpnStatus.removeMessageListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Each resume re-adds the byte-count listener removed in onPause and fetches the ticker again.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestNewAdBanner(bannerAd);
        loadConnectedInterstitialAd();
        loadDisConnectedInterstitialAd();
        VpnStatus.addByteCountListener(this);
        fetchAndShowTicker();
    }

    @Override
    public void onPause() {
        super.onPause();
        VpnStatus.removeByteCountListener(this);
    }

    /**
     * Rejects a generated payload while connected. Otherwise it fills the payload field and, if
     * that field is hidden, selects method 1 so methodChange shows it and stores the index.
     */
    @Override
    public void onGenerated(String p) {
        if (VpnStatus.isConnected()) {
            Toast.makeText(getContext(), "Cannot apply payload while connected", Toast.LENGTH_SHORT).show();
            return;
        }
        payloadText.setText(p);
        if (payload_view.getVisibility() == View.GONE) {
            methodSelect.setSelection(1, true);
        }
    }

    /**
     * t is bytes sent and r bytes received. The update is posted to the UI thread before touching
     * the views.
     */
    @Override
    public void onByteCount(final long t, final long r) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                byteTx.setText(toRoundedUnit(t));
                byteRx.setText(toRoundedUnit(r));
            }
        });
    }

    /**
     * For IMPORT_CONFIG above API 29, a content URI is read through the ContentResolver and any
     * other scheme as a file path, and the whole stream goes to processImportString. At 29 and
     * below, ImportActivity's PATH extra is read as a file. EXPORT_CONFIG either shares the
     * written file or shows where it was saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMPORT_CONFIG:
                if (resultCode == Activity.RESULT_OK) {
                    if (Build.VERSION.SDK_INT > 29) {
                        try {
                            Uri content = data.getData();
                            String scheme = content.getScheme();
                            String json;
                            try (InputStream is = "content".equals(scheme) ? getContext().getContentResolver().openInputStream(content) :
                                    new FileInputStream(new File(content.getEncodedPath()))) {
                                json = StreamReader.readToEnd(is);
                            }
                            processImportString(json, getContext());
                        } catch (Exception e) {
                            Toast.makeText(getContext(), "Error occurred during import", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String path = data.getStringExtra("PATH");
                        processImport(path);
                    }
                }
                break;
            case EXPORT_CONFIG:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        if (bundle.getBoolean("share", false)) {
                            //share profile
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            String path = bundle.getString("path");
                            File apk = new File(path);
                            sendIntent.putExtra(Intent.EXTRA_STREAM,
                                    FileProvider.getUriForFile(getContext(), "com.hatunnel.plus", apk));
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Intent shareIntent = Intent.createChooser(sendIntent, "Share Config");
                            startActivity(shareIntent);
                        } else {
                            //save
                            String path = bundle.getString("path");
                            String msg = "Saved in: " + path;
                            Snackbar snackbar = Snackbar.make(getView(), msg, Snackbar.LENGTH_LONG);
                            snackbar.show();
                        }
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Re-runs import or export when the requested storage permission was granted; a denial does
     * nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted request delivers no results
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case FILE_READ_REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importConfig();
                }
                break;
            case FILE_WRITE_REQUEST_CODE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportConfig();
                }
                break;
        }
    }

    @Override
    public void onStickyMessageReceived(String message) {

    }

    /**
     * Messages are posted to the UI thread and shown as long toasts.
     */
    @Override
    public void onMessageReceived(String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onRemindState() {

    }

    /**
     * Starts or restarts the session countdown of millis milliseconds, and both LAST_MILLIS and
     * LAST_SESSION_MILLIS take the full length. The previous timer is cancelled before the new one
     * replaces it, so only one ticks.
     */
    @Override
    public void onStartCountdown(long millis) {
        LAST_MILLIS = LAST_SESSION_MILLIS = millis;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                countDownStarted = false;
                countDownTimer = new CountDownTimer(millis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Formats the remaining time as hh:mm:ss for the weakly referenced timer
                        // text.
                        String hms = String.format("%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished));
                        String ims = String.format("%02d", TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)));
                        String sms = String.format("%02d", TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));
                        if (timerTextRef != null) {
                            TextView timerText = timerTextRef.get();
                            if (timerText != null) {
                                timerText.setText(String.format("%s:%s:%s",
                                        hms, ims, sms
                                ));
                            }
                        }
                        // The timer outlives the screen; without an activity there is nothing to prefetch for.
                        if (getActivity() != null && !getActivity().isFinishing() && millisUntilFinished <= (60 * 1000L * 3L) &&
                                (!addTimeDialog.isShowing()) &&
                                (!rewardedAdSyncController.hasValidCachedAd())) {
                            // During the last three minutes (180,000 ms), the rewarded ad is
                            // prefetched on each tick until one is cached, unless the add-time
                            // dialog is open.
                            rewardedAdSyncController.prefetch(getActivity(), HomeFragment.this);
                        }

                    }

                    @Override
                    public void onFinish() {
                    }
                };
                // countDownStarted becomes true only after start, and the timer row is shown as
                // soon as a countdown begins.
                countDownTimer.start();
                countDownStarted = true;
                timerLayout.setVisibility(View.VISIBLE);

            }
        });
    }

    @Override
    public void onExpiredState() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Applies VPN state on the UI thread. CONNECTED shows the connected interstitial, or the
     * disconnected one if only that is ready. It also shows the timer row again when a started
     * countdown exists but the row is hidden, as in a recreated view. DISCONNECTED mirrors the ad
     * choice, cancels the countdown and hides the row.
     */
    @Override
    public void onUpdateState(final VpnStatus.VpnState state) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case CONNECTING:
                        buttonConnect.setText("STARTING...");
                        setConnected(true);
                        break;
                    case CONNECTED:
                        buttonConnect.setText("STOP");
                        setConnected(true);
                        if (connectedInterstitial != null) {
                            showAd(connectedInterstitial, getActivity());
                        } else {
                            loadConnectedInterstitialAd();
                            if (disConnectedInterstitial != null) {
                                showAd(disConnectedInterstitial, getActivity());
                            }
                        }
                        if (disConnectedInterstitial == null) {
                            loadDisConnectedInterstitialAd();
                        }
                        // The timer button label comes from GlobalTimerConf when it is set.
                        if (GlobalTimerConf != null) {
                            if (GlobalTimerConf.button_text != null) {
                                timerButton.setText(GlobalTimerConf.button_text);
                            }
                        }
                        if (countDownTimer != null && countDownStarted) {
                            if (timerLayout.getVisibility() != View.VISIBLE) {
                                timerLayout.setVisibility(View.VISIBLE);
                                timerTextRef = new WeakReference<>(timerText);
                            }
                        }
                        break;
                    case DISCONNECTED:
                        buttonConnect.setText("START");
                        setConnected(false);
                        if (disConnectedInterstitial != null) {
                            showAd(disConnectedInterstitial, getActivity());
                        } else {
                            loadDisConnectedInterstitialAd();
                            if (connectedInterstitial != null) {
                                showAd(connectedInterstitial, getActivity());
                            }
                        }
                        if (connectedInterstitial == null) {
                            loadConnectedInterstitialAd();
                        }
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                            countDownStarted = false;
                        }
                        timerLayout.setVisibility(View.GONE);
                        break;
                }
            }
        });
    }

    /**
     * Shows an interstitial unless one was shown less than 30 seconds earlier by any instance.
     * Example: after an ad at time t, a state change at t plus 20 s gives 20 s, so that ad is
     * skipped and its field keeps it for a later change; at t plus 31 s it would show. The
     * timestamp is recorded before show is called.
     */
    private void showAd(InterstitialAd connectedInterstitial, Activity activity) {
        synchronized (MS_LOCK) {
            if (SHOW_AD_MS == 0) {
                SHOW_AD_MS = System.currentTimeMillis();
                connectedInterstitial.show(activity);
            } else if (((System.currentTimeMillis() - SHOW_AD_MS) / 1000) >= 30) {
                SHOW_AD_MS = System.currentTimeMillis();
                connectedInterstitial.show(activity);
            }
        }

    }
}
