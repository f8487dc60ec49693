/*
 * Launches MainActivity with a real SSHTunnelService behind its bind call. The service is created
 * first and its binder is registered for the service's component. VPN preparation is then made to
 * succeed, and only after that is the activity built and its pending main-thread work run.
 */
package app.fast.ssh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;

import app.fast.ssh.core.SSHTunnelService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/** Does the host's part for tests: binds SSHTunnelService and launches the main screen. */
final class AppHost {
    /**
     * Replaced on every launch, so it holds the service of the latest launch.
     */
    static SSHTunnelService service;

    static ActivityController<MainActivity> launch() {
        return launch(null);
    }

    static ActivityController<MainActivity> launch(android.content.Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(SSHTunnelService.class);
        IBinder binder = service.onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSHTunnelService.class), binder);
        // A null prepare result makes VpnService.prepare report that no user consent is needed.
        ShadowVpnService.setPrepareResult(null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
