/*
 * Robolectric tests for the main screen and the screens it leads to. Most tests launch
 * MainActivity through AppHost.launch and read its views by id. After a click or a selection they
 * idle the main looper, so work the activity posted has run before the asserts. The tests cover
 * the server, method and port spinners with and without custom mode, the fallback when stored
 * lists fail to parse, the one-time notice, the server-type snackbar, the live logs dialog, the
 * DNS resolver icon and the import list. Tests that wait on background work poll with short sleeps
 * and a fixed cap.
 */
package app.fast.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.util.DBHelper;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenFillsSpinnersAndSwitchesSetup() {
        // launch() returns an ActivityController, and get() gives the created activity.
        MainActivity activity = AppHost.launch().get();
        Spinner servers = activity.findViewById(R.id.select_server);
        Spinner methods = activity.findViewById(R.id.select_method);
        Spinner ports = activity.findViewById(R.id.ports);
        // With custom mode off, the bundled lists give six servers and two methods, the port
        // spinner holds one entry, and the custom views are hidden.
        assertEquals(6, servers.getAdapter().getCount());
        assertEquals(2, methods.getAdapter().getCount());
        assertEquals(1, ports.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_views).getVisibility());

        SwitchMaterial custom = activity.findViewById(R.id.custom_switch);
        // performClick toggles the switch. Idling lets any work posted by its listener run before
        // the checked state and visibility are read.
        custom.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(custom.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_views).getVisibility());
        // Custom mode widens the method list from 2 to 6 and fills the ports, so position 4 reads
        // "P 2087".
        assertEquals(6, methods.getAdapter().getCount());
        assertEquals("P 2087", ports.getAdapter().getItem(4).toString());
    }

    @Test
    public void unreadableStoredListsLeaveTheBundledOnes() {
        // A lone "{" is stored as the server and method lists before launch. It cannot parse as
        // JSON, so the spinners must keep the bundled counts of 6 and 2.
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        db.updateResource(DBHelper.Resource.SERVERS, "{");
        db.updateResource(DBHelper.Resource.METHODS, "{");
        MainActivity activity = AppHost.launch().get();
        assertEquals(6, ((Spinner) activity.findViewById(R.id.select_server)).getAdapter().getCount());
        assertEquals(2, ((Spinner) activity.findViewById(R.id.select_method)).getAdapter().getCount());
    }

    /**
     * Scans every dialog Robolectric recorded as shown. It returns the first one that is still
     * showing and whose AppCompat title reads "NOTICE", or null. The null-title check skips
     * dialogs that have no alert title.
     */
    private static AlertDialog notice() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
            if (dialog.isShowing() && title != null && title.getText().toString().equals("NOTICE")) return (AlertDialog) dialog;
        }
        return null;
    }

    @Test
    public void whatsNewShowsOncePerVersion() {
        AppHost.launch();
        AlertDialog notice = notice();
        // The first launch must show the notice with the what's-new text for 1.6.3.
        assertTrue(((TextView) notice.findViewById(android.R.id.message)).getText().toString().startsWith("What's new in 1.6.3"));
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing the recorded dialogs means the second notice() call sees only dialogs from the
        // second launch, so null proves the notice is not shown again.
        ShadowDialog.reset();
        AppHost.launch();
        assertEquals(null, notice());
    }

    @Test
    public void p2pServerSuggestsBaseTunnelSetting() {
        MainActivity activity = AppHost.launch().get();
        ((Spinner) activity.findViewById(R.id.select_server)).setSelection(2);
        // Idling lets the spinner's selection callback run, which raises the snackbar for the
        // server at position 2.
        ShadowLooper.idleMainLooper();
        TextView hint = activity.findViewById(R.id.snackbar_text);
        assertEquals("P2P Tunnel Base Mode is recommended for this server type", hint.getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        // getNextStartedActivity reads the intent the snackbar action recorded, without starting
        // the screen.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logsShowLiveLinesAndClear() {
        MainActivity activity = AppHost.launch().get();
        // One line is logged before the dialog opens and one after. The dialog must hold both, so
        // it shows earlier lines and also picks up new ones while open.
        VpnStatus.logDebug("before the view");
        shadowOf(activity).clickMenuItem(R.id.action_logs);
        AlertDialog logs = (AlertDialog) ShadowDialog.getLatestDialog();
        VpnStatus.logDebug("while the view is open");
        // Walks the AppCompat custom panel to its first child, then to that child's first child,
        // the TextView. This depends on the dialog's view nesting.
        TextView text = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup) logs.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
        assertTrue(text.getText().toString().contains("before the view"));
        assertTrue(text.getText().toString().contains("while the view is open"));
        // The neutral button must empty both the text view and VpnStatus.mLastDebug.
        logs.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("", text.getText().toString());
        assertTrue(VpnStatus.mLastDebug.isEmpty());
    }

    @Test
    public void resolverIconFillsTheActiveNetworksDns() throws Exception {
        // The custom setup is committed before launch so the screen starts in it.
        ConnectTest.customSetup(4, 0).commit();
        MainActivity activity = AppHost.launch().get();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = new LinkProperties();
        properties.setDnsServers(Collections.singletonList(InetAddress.getByAddress(new byte[]{9, 9, 9, 9})));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), properties);
        // Clicks the end icon of the name-server input layout, found through the Material
        // library's id.
        activity.findViewById(R.id.ns_layout).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        TextView ns = activity.findViewById(R.id.text_ns);
        // Polls up to 100 × 20 ms = 2 s, idling the looper each step, because the field can be
        // filled after the click returns.
        for (int i = 0; i < 100 && !ns.getText().toString().equals("9.9.9.9"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The debug log is the failure message, so a failed run prints what the app logged.
        assertEquals(VpnStatus.mLastDebug.toString(), "9.9.9.9", ns.getText().toString());
    }

    @Test
    public void importListReturnsTheChosenConfigsPath() throws Exception {
        // Writes one file into the export folder before ImportActivity starts, so its list has
        // exactly one entry.
        File config = new File(ExportActivity.exportDir(RuntimeEnvironment.getApplication()), "saved.hat");
        try (FileWriter writer = new FileWriter(config)) {
            writer.write("config");
        }
        ImportActivity activity = Robolectric.buildActivity(ImportActivity.class).setup().get();
        // The list is the first child of the content root.
        ListView list = (ListView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, list.getCount());
        // Tapping entry 0 must finish the activity with a result intent whose "PATH" extra is the
        // file's absolute path.
        list.performItemClick(null, 0, 0);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(config.getAbsolutePath(), result.getStringExtra("PATH"));
    }
}
