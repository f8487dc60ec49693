package app.fast.ssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.google.android.material.switchmaterial.SwitchMaterial;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void mainScreenFillsSpinnersAndSwitchesSetup() {
        MainActivity activity = AppHost.launch().get();
        Spinner servers = activity.findViewById(R.id.select_server);
        Spinner methods = activity.findViewById(R.id.select_method);
        Spinner ports = activity.findViewById(R.id.ports);
        assertEquals(6, servers.getAdapter().getCount());
        assertEquals(2, methods.getAdapter().getCount());
        assertEquals(1, ports.getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.custom_views).getVisibility());

        SwitchMaterial custom = activity.findViewById(R.id.custom_switch);
        custom.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(custom.isChecked());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.custom_views).getVisibility());
        assertEquals(6, methods.getAdapter().getCount());
        assertEquals("P 2087", ports.getAdapter().getItem(4).toString());
    }
}
