/*
 * Drives export and import through the main menu as a user would. Export fills in ExportActivity,
 * saves, and feeds the result back to the main screen. Import answers the file picker with that
 * file and, when given a password, also answers the prompt. Each test then checks what the main
 * screen shows or how a connect attempt ends. Every test starts from a custom setup with method 1,
 * the SG stub server and a TCP payload, with ANDROID_ID set to this-device.
 */
package app.fast.ssh;

import static app.fast.ssh.ConnectTest.awaitState;
import static app.fast.ssh.ConnectTest.customSetup;
import static app.fast.ssh.ConnectTest.press;
import static app.fast.ssh.SessionTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.stubs.StubServers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** Export, import and the payload generator, as the menu reaches them. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        // The stubs must be running before setup so that connect attempts can reach them.
        StubServers.start();
        customSetup(1, ConnectTest.SERVER_SG).putString("KEY_CUSTOM_PAYLOAD", "CONNECT [host_port] HTTP/1.1[crlf][crlf]").commit();
        // Export prefills its user ID from ANDROID_ID, so this value is the ID a device lock
        // matches on this device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "this-device");
        activity = AppHost.launch().get();
    }

    /** Exports the current TCP payload setup through ExportActivity, locked to lockTo unless null, and returns the saved file. */
    private File export(String password, String lockTo, String expiry) {
        // The export menu item starts ExportActivity for a result, and its request intent is kept
        // so that the result can be routed back.
        shadowOf(activity).clickMenuItem(R.id.action_export);
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, request).setup().get();
        ((EditText) export.findViewById(R.id.export_name)).setText("stub");
        ((EditText) export.findViewById(R.id.export_description)).setText("Stub <b>config</b>");
        ((EditText) export.findViewById(R.id.export_password)).setText(password);
        ((CheckBox) export.findViewById(R.id.export_device_lock)).setChecked(lockTo != null);
        // The field starts with this device's ID; only a non-null lockTo overwrites it, while the
        // expiry date field receives expiry even when it is null.
        EditText userId = export.findViewById(R.id.export_user_id);
        assertEquals("this-device", userId.getText().toString());
        if (lockTo != null) userId.setText(lockTo);
        ((CheckBox) export.findViewById(R.id.export_expiry)).setChecked(expiry != null);
        ((EditText) export.findViewById(R.id.export_expiry_date)).setText(expiry);
        export.findViewById(R.id.export_save).performClick();
        // The latest toast is used as the failure message, so a refused save shows why it failed.
        assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast(), export.isFinishing());
        Intent result = shadowOf(export).getResultIntent();
        // Hands the export result to the main activity as the system would, then runs its posted
        // work.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();
        // The saved file's location comes back in the path extra.
        return new File(result.getStringExtra("path"));
    }

    /** Opens the file as the system picker returns it, answering the password prompt if one shows. */
    private void importFile(File file, String password) {
        shadowOf(activity).clickMenuItem(R.id.action_import);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Answers the picker with a file Uri, as a document picker would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        // A null password means no prompt is expected, so none is answered.
        if (password != null) {
            AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
            // The password field is the first child of the dialog's custom view container.
            EditText field = (EditText) ((android.view.ViewGroup) prompt.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
            field.setText(password);
            prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
    }

    private void assertImported() {
        Spinner methods = activity.findViewById(R.id.select_method);
        // After import, the method spinner must rest on its sixth entry and the config's
        // description must be visible.
        assertEquals(5, methods.getSelectedItemPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.desc_view).getVisibility());
        // The description was exported with bold markup, yet the text read back has no tags, so it
        // is shown as formatted text.
        assertEquals("Stub config", ((TextView) activity.findViewById(R.id.desc_text)).getText().toString());
    }

    @Test
    public void passwordConfigRoundTripConnects() throws Exception {
        // The same password is used on both ends, so the import passes the prompt.
        File file = export("secret", null, null);
        importFile(file, "secret");
        assertImported();
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.CONNECTED);
        // The connected profile keeps connection mode 1 after the round trip.
        assertEquals(1, VpnStatus.getLastConnectedProfile().connectionMode());
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
    }

    @Test
    public void openingAConfigFileImportsIt() throws Exception {
        File file = export("", null, null);
        // A fresh launch with a VIEW intent for the file must import it without the menu; the
        // empty password means no prompt appears.
        activity = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).get();
        assertImported();
    }

    @Test
    public void exportRefusesAnEmptyFileName() {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        ExportActivity export = Robolectric.buildActivity(ExportActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
        // No name was typed, so the share button is refused and the activity stays open.
        export.findViewById(R.id.export_share).performClick();
        assertEquals("File name cannot be empty!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(!export.isFinishing());
    }

    @Test
    public void configLockedToThePrefilledUserIdImports() throws Exception {
        // Locking to the same ID that export prefilled lets the import pass on this device.
        importFile(export("", "this-device", null), null);
        assertImported();
    }

    @Test
    public void wrongPasswordAndOtherUserIdAreRefused() throws Exception {
        // Both refusals happen on the same screen; the second export is locked to another ID.
        importFile(export("secret", null, null), "guess");
        awaitToast("Invalid Password");
        importFile(export("", "friend-device", null), null);
        awaitToast("User ID does not match this config.");
    }

    @Test
    public void expiredConfigIsRefusedOnConnect() throws Exception {
        // The expiry lies in the past, yet the import is accepted; the refusal comes only at
        // connect, which ends disconnected.
        importFile(export("", null, "2020-01-31"), null);
        assertImported();
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
        awaitToast("config have expired.");
    }

    @Test
    public void payloadGeneratorFillsThePayloadMethod() {
        Spinner methods = activity.findViewById(R.id.select_method);
        // Starts from the first method, so a change to position 1 can only come from the
        // generator.
        methods.setSelection(0);
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clickMenuItem(R.id.action_payload_gen);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first click, with an empty host, only shows a toast, and the dialog stays open for
        // the second click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Host cannot be empty!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The custom container holds the generator's layout, whose second child is the host field.
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        ((EditText) form.getChildAt(1)).setText("www.freesite.com");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The default method and split choices give the unsplit CONNECT form, which is written
        // into the payload field.
        assertEquals("CONNECT [host_port] HTTP/1.1[crlf]Host: www.freesite.com[crlf]User-Agent: [ua][crlf][crlf]",
                ((TextView) activity.findViewById(R.id.text_payload)).getText().toString());
        // Generating also switches the method spinner to position 1.
        assertEquals(1, methods.getSelectedItemPosition());
    }
}
