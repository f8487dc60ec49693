/*
 * Lets an activity bind to SSHTunnelService, take its VpnConnection from LocalBinder, and start or
 * stop the VPN through it. Binding is asynchronous, so onServiceConnected must have run before
 * startVpnConnection, stopService or stopVpnConnection can reach the connection; until then the
 * field is null.
 */
package app.fast.ssh.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class VpnConnectionHelper {
    private final Context mContext;
    private VpnConnection vpnConnection;

    public static final int START_VPN_PROFILE = 11011;

    /**
     * Runs once binding completes; index 0 of getServices is the service's VpnConnection.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Object[] services = ((SSHTunnelService.LocalBinder) service).getServices();
            vpnConnection = (VpnConnection)services[0];
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            vpnConnection = null;
        }
    };

    public VpnConnectionHelper(Context context) {
        mContext = context;
    }

    private static boolean isArm64()
    {
        for (String abi : Build.SUPPORTED_ABIS)
            if ("arm64-v8a".equals(abi))
                return true;
        return false;
    }

    /**
     * true binds, creating the service if needed; false unbinds, which Android rejects with
     * IllegalArgumentException if this connection was never bound.
     */
    public void bindService(boolean action) {
        if (action) {
            Intent serviceIntent = new Intent(mContext, SSHTunnelService.class);
            mContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            mContext.unbindService(serviceConnection);
        }
    }

    /**
     * A null profile does nothing. A non-null intent from prepare means VPN consent is missing, so
     * the consent screen opens under START_VPN_PROFILE and the caller must retry after the result.
     * A context that is not an AppCompatActivity also ends in the toast, because the cast failure
     * is caught.
     */
    public void startVpnConnection(VpnProfile vpnProfile) {
        if (vpnProfile != null) {
            Intent intent = VpnService.prepare(mContext);

            if (intent != null) {
                try {
                    ((AppCompatActivity)mContext).startActivityForResult(intent, START_VPN_PROFILE);
                } catch (Exception me) {
                    Toast.makeText(mContext, "Your device image does not support the VpnService API, sorry :(", Toast.LENGTH_LONG).show();
                }
            } else {
                Intent serviceIntent = new Intent(mContext, SSHTunnelService.class);
                // On O and later, startForegroundService requires the service to call
                // startForeground soon after. startVpn is skipped if binding has not connected
                // yet.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) mContext.startForegroundService(serviceIntent);
                else mContext.startService(serviceIntent);
                if (vpnConnection != null) vpnConnection.startVpn(vpnProfile);
            }
        }
    }

    public void stopService() {
        vpnConnection.stopService();
    }

    public void stopVpnConnection() {
        vpnConnection.stopVpn();
    }
}
