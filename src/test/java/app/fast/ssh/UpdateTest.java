/*
 * One end-to-end test of the update path. It starts the stub servers, turns off sound and
 * vibration, launches the main screen and waits for the news bar. It then picks the update menu
 * item, waits for the "Servers updated" toast and checks that both spinners now hold the stub's
 * lists. Finally it connects, checks the stub's host was used, and disconnects with a second
 * press.
 */
package app.fast.ssh;

import static app.fast.ssh.ConnectTest.awaitState;
import static app.fast.ssh.ConnectTest.press;
import static app.fast.ssh.SessionTest.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TextView;

import app.fast.ssh.adapter.MethodAdapter;
import app.fast.ssh.adapter.ServerAdapter;
import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    @Test
    public void updatedServersAndLiteMethodsAreUsedAndConnect() throws Exception {
        StubServers.start();
        // Both preferences are committed before launch, so the activity starts with sound and
        // vibration off.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sound", false).putBoolean("vibrate", false).commit();
        ActivityController<MainActivity> controller = AppHost.launch();
        TextView news = controller.get().findViewById(R.id.news_bar);
        // Polls up to 5 s for the news text to arrive.
        for (int i = 0; i < 100 && news.getText().length() == 0; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Stub news: new servers are online", news.getText().toString());

        shadowOf(controller.get()).clickMenuItem(R.id.action_update);
        awaitToast("Servers updated");
        ShadowLooper.idleMainLooper();
        MainActivity activity = controller.get();
        Spinner servers = activity.findViewById(R.id.select_server);
        Spinner methods = activity.findViewById(R.id.select_method);
        // The update replaces the six bundled servers with the stub's two.
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Stub Singapore", ((ServerAdapter.SpinnerItem) servers.getAdapter().getItem(0)).name);
        assertEquals("Stub TCP Lite", ((MethodAdapter.SpinnerItem) methods.getAdapter().getItem(0)).name);

        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.CONNECTED);
        // The connected profile's primary host must come from the updated list.
        assertEquals("front.stub.example", VpnStatus.getLastConnectedProfile().primaryHost());
        // A second press on the connect button disconnects.
        press(activity, R.id.buttonConnect);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
    }
}
