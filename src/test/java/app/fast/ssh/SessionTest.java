/*
 * Robolectric tests on a live session. Before each test the stub servers start, a custom setup for
 * ConnectTest.SERVER_SG is committed, and the main screen is launched and connected. After each
 * test the service is revoked if it is still connected, so the next test starts disconnected. The
 * tests drive the voucher screen, the foreground notification's actions, server-pushed access
 * events, a dropped session, the countdown after the screen is gone, revoke, exit and the add-time
 * dialog. awaitToast is static and is also used by ScreensTest and UpdateTest.
 */
package app.fast.ssh;

import static app.fast.ssh.ConnectTest.awaitState;
import static app.fast.ssh.ConnectTest.customSetup;
import static app.fast.ssh.ConnectTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import app.fast.ssh.core.VpnStatus;
import app.fast.ssh.stubs.StubServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** A connected session: vouchers, the notification's actions and the add-time dialog. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * The controller is kept so a test can pause, stop and destroy the screen while the session
     * runs.
     */
    private ActivityController<MainActivity> screen;
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        StubServers.start();
        customSetup(1, ConnectTest.SERVER_SG).commit();
        screen = AppHost.launch();
        activity = screen.get();
        press(activity, R.id.buttonConnect);
        // Each test starts from CONNECTED.
        awaitState(VpnStatus.VpnState.CONNECTED);
    }

    @After
    public void disconnect() throws Exception {
        // Only a session still connected is revoked, since tests such as revokeStops already end
        // disconnected.
        if (VpnStatus.isConnected()) {
            AppHost.service.onRevoke();
            awaitState(VpnStatus.VpnState.DISCONNECTED);
        }
    }

    /**
     * Polls up to 200 × 50 ms = 10 s, idling the looper so posted toasts appear. The final assert
     * shows the last toast text when the wait runs out.
     */
    static void awaitToast(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Each redeem builds a fresh VoucherActivity. The looper is idled before typing so work posted
     * during setup has run.
     */
    private void redeem(String code, String answer) throws InterruptedException {
        VoucherActivity voucher = Robolectric.buildActivity(VoucherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((EditText) voucher.findViewById(R.id.voucher_input)).setText(code);
        voucher.findViewById(R.id.redeem_button).performClick();
        awaitToast(answer);
    }

    @Test
    public void voucherIsRedeemedOnceThenRefused() throws Exception {
        // The static timestamp is reset to 0, so the poll below sees only a topup that follows
        // this redeem.
        HomeFragment.LAST_ACCESS_TOPUP_MILLIS = 0;
        // The access channel must be open first, so the server's topup event has a channel to
        // reach the app.
        StubServers.start().awaitAccessChannel();
        redeem("00112233-4455-6677-8899-aabbccddeeff", "Redeem Successful");
        // Waits up to 5 s for the server event to set the timestamp.
        for (int i = 0; i < 100 && HomeFragment.LAST_ACCESS_TOPUP_MILLIS == 0; i++) Thread.sleep(50);
        assertTrue("the server's topup event reached the app", HomeFragment.LAST_ACCESS_TOPUP_MILLIS > 0);
        // The same code redeemed a second time must be refused.
        redeem("00112233-4455-6677-8899-aabbccddeeff", "Invalid or Expired Code!");
    }

    /**
     * Finds the notification action with the given title and returns the intent stored in its
     * PendingIntent. It throws AssertionError when no action has that title.
     */
    private static Intent action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (action.title.toString().equals(title)) return shadowOf(action.actionIntent).getSavedIntent();
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void notificationReconnectsAndStops() throws Exception {
        Notification notification = shadowOf(AppHost.service).getLastForegroundNotification();
        assertEquals("Singapore", notification.extras.getString(Notification.EXTRA_TEXT));
        // The log is cleared first, so "Connecting" can only come from the reconnect.
        VpnStatus.clearDebug();
        // The saved intents are fed straight to onStartCommand, each with its own start id.
        AppHost.service.onStartCommand(action(notification, "RECONNECT"), 0, 1);
        awaitState(VpnStatus.VpnState.CONNECTED);
        assertTrue(VpnStatus.mLastDebug.toString().contains("Connecting"));

        AppHost.service.onStartCommand(action(notification, "STOP"), 0, 2);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
        // After the stop, the connect button reads "START" again.
        assertEquals("START", ((TextView) activity.findViewById(R.id.buttonConnect)).getText().toString());
    }

    @Test
    public void serverEventsRemindThenExpire() throws Exception {
        StubServers.start().sendAccessEvent("remind");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls up to 5 s for notification id 12344, which the remind event posts.
        for (int i = 0; i < 100 && shadowOf(manager).getNotification(12344) == null; i++) Thread.sleep(50);
        assertEquals("Your access is expiring soon, Open app to renew now for free.",
                shadowOf(manager).getNotification(12344).extras.getString(Notification.EXTRA_TEXT));
        // The "expired" event must end the session.
        StubServers.start().sendAccessEvent("expired");
        awaitState(VpnStatus.VpnState.DISCONNECTED);
    }

    @Test
    public void droppedSessionReconnects() throws Exception {
        // Dropped once its access channel is open: a drop while JSch still waits for that channel
        // holds the connection thread up to the channel's 30 s timeout.
        StubServers.start().awaitAccessChannel();
        VpnStatus.clearDebug();
        StubServers.start().dropSessions();
        // Waits up to 10 s for "Reconnecting" in the log first. Without this wait,
        // awaitState(CONNECTED) could return at once, before the drop was noticed.
        for (int i = 0; i < 200 && !VpnStatus.mLastDebug.toString().contains("Reconnecting"); i++) Thread.sleep(50);
        awaitState(VpnStatus.VpnState.CONNECTED);
        assertTrue(VpnStatus.mLastDebug.toString().contains("Reconnecting"));
    }

    @Test
    public void countdownOutlivesTheScreen() throws Exception {
        // Waits up to 5 s for the countdown to show before tearing the screen down.
        for (int i = 0; i < 100 && activity.findViewById(R.id.timer_layout).getVisibility() != android.view.View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        screen.pause().stop().destroy();
        // Advances the main looper by 3 s after the screen is destroyed. The session must still be
        // connected.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(VpnStatus.isConnected());
    }

    @Test
    public void revokeStops() throws Exception {
        AppHost.service.onRevoke();
        awaitState(VpnStatus.VpnState.DISCONNECTED);
    }

    @Test
    public void exitStopsAndCloses() throws Exception {
        // The exit menu item must both disconnect and finish the activity.
        shadowOf(activity).clickMenuItem(R.id.action_exit);
        awaitState(VpnStatus.VpnState.DISCONNECTED);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addTimeDialogShowsTimerConfAndReportsNoFill() throws Exception {
        press(activity, R.id.timer_button);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Watch an ad to add 2 hours to your access.\nMax: 24 Hours",
                ((TextView) dialog.findViewById(R.id.message_text)).getText().toString());
        TextView watchAd = dialog.findViewById(R.id.button);
        assertEquals("WATCH AD", watchAd.getText().toString());
        watchAd.performClick();
        // The toast shows the error message from the ad stub's no-fill answer.
        awaitToast("No fill: the ad stand-in never serves ads.");
    }
}
