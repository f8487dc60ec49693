/*
 * Robolectric tests for the secondary screens. They cover the TLS choice in settings, the tabbed
 * app lists on AppsActivity and how they survive re-creation, the request-app mail intent, the
 * voucher screen without a connection and the exception report screen. Each test builds its
 * activity with Robolectric.buildActivity or AppHost.launch. It then drives views or menu items
 * and checks the intents the shadow activity recorded. The app-list tests share gamesList, which
 * waits for the first tab's background load.
 */
package app.fast.ssh;

import static app.fast.ssh.SessionTest.awaitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.fast.ssh.core.connection.SSLTunnelConnection;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void settingsTlsChoiceFillsTlsVersions() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListPreference tls = settings.findPreference("tls_version");
        assertEquals("All", tls.getSummary().toString());
        // callChangeListener runs the preference's change listener with "3" and returns whether it
        // accepted the value. That listener must narrow SSLTunnelConnection.TLS_VERSIONS to
        // TLSv1.2 and update the summary.
        assertTrue(tls.callChangeListener("3"));
        assertEquals(Collections.singletonList("TLSv1.2"), SSLTunnelConnection.TLS_VERSIONS);
        assertEquals("TLSv1.2", tls.getSummary().toString());
    }

    /** The first tab's list, once its background load has ended. */
    private static RecyclerView gamesList(AppsActivity activity) throws InterruptedException {
        ViewPager pager = activity.findViewById(R.id.pager);
        RecyclerView list = pager.getChildAt(0).findViewById(R.id.recycler_view);
        // Polls up to 100 × 50 ms = 5 s, idling the looper each time, until the adapter is set. If
        // the load never ends, the list comes back with no adapter.
        for (int i = 0; i < 100 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return list;
    }

    @Test
    public void serverAppsShowEachGroup() throws Exception {
        ActivityController<AppsActivity> controller = Robolectric.buildActivity(AppsActivity.class).setup();
        AppsActivity activity = controller.get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Games", tabs.getTabAt(0).getText().toString());
        RecyclerView list = gamesList(activity);
        assertEquals(2, list.getAdapter().getItemCount());
        // A RecyclerView binds view holders only once it is measured and laid out. Without this,
        // findViewHolderForAdapterPosition(0) would return null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The first game's click must open its Play Store details link.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.mobile.legends", store.getDataString());

        // A rotation re-creates the saved tabs.
        assertEquals(2, gamesList(controller.recreate().get()).getAdapter().getItemCount());
    }

    @Test
    public void requestAppWritesToTheRequestAddress() throws Exception {
        // Registers a made-up activity with a mailto ACTION_SENDTO filter. Robolectric's package
        // manager then has an app that can take the request mail.
        ComponentName mailApp = new ComponentName("mail.app", "mail.app.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(mailApp);
        packages.addIntentFilterForActivity(mailApp, mailto);
        AppsActivity activity = Robolectric.buildActivity(AppsActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.request_app);
        // The mail intent must carry the request address as EXTRA_EMAIL and the fixed subject.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertArrayEquals(new String[]{"requests@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("[SSH VPN] App Request", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void voucherNeedsAConnection() throws Exception {
        // The app is launched but never connected, so redeeming a code must only raise the toast.
        AppHost.launch();
        VoucherActivity activity = Robolectric.buildActivity(VoucherActivity.class).setup().get();
        ((TextView) activity.findViewById(R.id.voucher_input)).setText("00112233-4455-6677-8899-aabbccddeeff");
        activity.findViewById(R.id.redeem_button).performClick();
        awaitToast("You must be connected first!");
    }

    @Test
    public void exceptionScreenShowsTheReport() {
        // The report text goes in through the "error" extra. The screen shows it in the first
        // child of the content root's first child.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExceptionActivity.class).putExtra("error", "APPLICATION ERROR report");
        ExceptionActivity activity = Robolectric.buildActivity(ExceptionActivity.class, intent).setup().get();
        android.view.ViewGroup root = activity.findViewById(android.R.id.content);
        TextView report = (TextView) ((android.view.ViewGroup) root.getChildAt(0)).getChildAt(0);
        assertEquals("APPLICATION ERROR report", report.getText().toString());
    }
}
