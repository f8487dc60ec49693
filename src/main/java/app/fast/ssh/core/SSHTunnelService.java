/*
 * Runs the VPN as a foreground service. In-process clients reach one lazily created VpnConnection
 * through LocalBinder. An ongoing notification carries Reconnect and Stop buttons, which come back
 * as start intents and are routed to that same connection. onRevoke stops the connection and tears
 * the service down, whether the system calls it or a custom binder transaction does. remindAccess
 * posts a separate, dismissible renewal notification beside the foreground one.
 */
package app.fast.ssh.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;

import androidx.core.app.NotificationCompat;

import app.fast.ssh.MainActivity;
import app.fast.ssh.R;

public class SSHTunnelService extends VpnService {

    static {
        // Runs once, when the class is initialized, so the native library is loaded before any
        // service instance exists; if it cannot be found, class loading fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("hev-socks5-tunnel");
    }

    /**
     * Returned from onBind; clients in the same process cast the IBinder to this class to reach
     * the connection.
     */
    public class LocalBinder extends Binder {
        public Object[] getServices() {
            // Creates the connection on the first request and keeps it in the service field, so
            // later calls and the notification actions share one instance; until then the field is
            // null.
            if (vpnConnection == null) vpnConnection = new VpnConnection(SSHTunnelService.this);
            return new Object[]{vpnConnection};
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // Transaction code 0xffffff runs the same teardown as a system revoke; every other
            // code is reported as unhandled.
            if (code == 0xffffff) {
                onRevoke();
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Reused on every notify call, so each update replaces the one foreground notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 48998;
    /**
     * Shared by the notification buttons built in notify and the switch in onStartCommand, which
     * must match on these exact strings.
     */
    private static final String RECONNECT = "com.fast.ssh.RECONNECT";
    private static final String STOP = "com.fast.ssh.STOP";
    private IBinder mBinder = new LocalBinder();
    private VpnConnection vpnConnection;

    public void notify(String contentText, String contentTitle) {
        notify(contentText, contentTitle, VpnStatus.VpnState.CONNECTING);
    }

    /**
     * Rebuilds the whole notification on each call. Tapping it brings MainActivity forward,
     * reusing an existing instance via SINGLE_TOP and CLEAR_TOP. The two buttons send RECONNECT
     * and STOP back to this service under request codes 1 and 2.
     */
    public void notify(String contentText, String contentTitle, VpnStatus.VpnState state) {
        Intent restartIntent = new Intent(this, SSHTunnelService.class).setAction(RECONNECT);
        Intent stopIntent = new Intent(this, SSHTunnelService.class).setAction(STOP);
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        String channelId = "48998";
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getText(R.string.app_name), NotificationManager.IMPORTANCE_NONE);
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);

            mNotificationManager.createNotificationChannel(mChannel);
        }
        Bitmap icon =  BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // setWhen takes the current time, so in CONNECTED state the chronometer counts from this
        // call, and each later CONNECTED update restarts the shown timer at zero.
        startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(icon)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setTicker(contentText)
                        .setWhen(System.currentTimeMillis())
                        .setUsesChronometer(state.equals(VpnStatus.VpnState.CONNECTED))
                        .setContentTitle(getString(R.string.app_name) + " - " + contentTitle)
                        .setContentText(contentText)
                        .setContentIntent(pendingIntent)
                        .addAction(R.mipmap.ic_launcher, "RECONNECT", PendingIntent.getService(this, 1, restartIntent, PendingIntent.FLAG_IMMUTABLE))
                        .addAction(R.mipmap.ic_launcher, "STOP", PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_IMMUTABLE))
                        .setOngoing(true)
                        .setChannelId(channelId)
                        .build());

    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the connection only if a client has already caused it to be created, then removes the
     * foreground notification and stops the service.
     */
    @Override
    public void onRevoke() {
        super.onRevoke();
        if (vpnConnection != null) {
            vpnConnection.stopVpn();
        }
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from the system restarting a sticky service, and an intent without
        // an action comes from the helper's plain start; both return START_STICKY. Notification
        // actions return START_NOT_STICKY, and unknown actions do nothing.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        switch (intent.getAction()) {
            case RECONNECT:
                // If no client has bound yet the connection is null and the button press is
                // ignored.
                if (vpnConnection != null) vpnConnection.reconnect();
                break;
            case STOP:
                if (vpnConnection != null) vpnConnection.stopVpn();
                break;
        }
        return START_NOT_STICKY;
    }

    /**
     * Id 12344 differs from NOTIFICATION_ID, so the reminder appears beside the foreground
     * notification rather than replacing it. Both the tap and the single action open MainActivity.
     */
    public void remindAccess(boolean isRenew) {
        int id = 12344;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        String channelId = "access";
        NotificationManager mNotificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel(channelId, getText(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            mChannel.canShowBadge();
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }
        Bitmap icon =  BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
        // The vibration pattern waits 1 s, then alternates 1 s on and 1 s off, giving two pulses;
        // isRenew picks the text and the button label.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setLargeIcon(icon)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVibrate(new long[]{1000L, 1000L, 1000L, 1000L, 1000L})
                .setContentTitle(isRenew ? "Access Renewed!" : "Renew your access")
                .setContentText(isRenew ? "Your access has been renewed.\nCheck Logs for more info. Thank you." : "Your access is expiring soon, Open app to renew now for free.")
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pendingIntent)
                .setChannelId(channelId)
                .addAction(R.mipmap.ic_launcher, isRenew ? "Okay" : "Renew Now", pendingIntent);

        Notification notification = builder.build();
        // FLAG_AUTO_CANCEL removes the reminder once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(id, notification);

    }
}
