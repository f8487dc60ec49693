/*
 * A process-wide static hub for VPN status: producers call static methods that fan out to
 * listeners held in four CopyOnWriteArrayLists. The class remembers the last state, running byte
 * totals and the debug log. A newly added state, byte-count or debug listener receives the current
 * value at once; message listeners get no replay. Broadcast methods are synchronized on the class,
 * so broadcasts run one at a time on the caller's thread.
 */
package app.fast.ssh.core;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {
    private static VpnProfile lastConnectedProfile;

    public interface DebugListener {
        void onDebugReceived(String message);

        void onDebugRestore(List<String> messages);
    }

    public interface VpnMessageListener {
        void onMessageReceived(String message);

        void onStickyMessageReceived(String message);
    }

    public interface VpnStateListener {
        void onAccessTopUp();

        void onExpiredState();

        void onRemindState();

        void onStartCountdown(long millis);

        void onUpdateState(VpnState state);
    }

    /**
     * Each broadcast loop walks a snapshot, so a listener can add or remove itself mid-broadcast
     * without ConcurrentModificationException.
     */
    private static CopyOnWriteArrayList<VpnStateListener> mStateListeners = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<VpnMessageListener> mMessageListeners = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<ByteCountListener> mByteCountListeners = new CopyOnWriteArrayList<>();
    private static CopyOnWriteArrayList<DebugListener> mDebugListeners = new CopyOnWriteArrayList<>();
    /**
     * Null until the first updateState; isConnected counts null as disconnected.
     */
    public static VpnState mLastState = null;
    /**
     * Index 0 is the transmitted total and index 1 the received total, accumulated by
     * updateByteCount.
     */
    public static long[] mLastByteCount = {0, 0};
    /**
     * Gains one timestamped line per logDebug until clearDebug; its own monitor guards it,
     * separate from the class lock.
     */
    public static final List<String> mLastDebug = new ArrayList<>();


    public enum VpnState {
        CONNECTING,
        RECONNECTING,
        CONNECTION_ERROR,
        AUTHENTICATING,
        CONNECTED,
        DISCONNECTED,
        WAITING_NETWORK
    }

    /**
     * A duplicate registration is ignored; a new listener is called at once with the current
     * totals.
     */
    public static void addByteCountListener(ByteCountListener bcl) {
        if (!mByteCountListeners.contains(bcl)) {
            mByteCountListeners.add(bcl);
            bcl.onByteCount(mLastByteCount[0], mLastByteCount[1]);
        }
    }

    /**
     * logDebug takes the same lock, so no line can be logged between replay and registration, and
     * the listener neither misses nor repeats one. It receives the shared list itself.
     */
    public static void addDebugListener(DebugListener listener) {
        synchronized (mLastDebug) {
            if (!mDebugListeners.contains(listener)) {
                mDebugListeners.add(listener);
                listener.onDebugRestore(mLastDebug);
            }
        }
    }

    /**
     * Messages sent before registration are not delivered.
     */
    public static void addMessageListener(VpnMessageListener listener) {
        if (!mMessageListeners.contains(listener)) mMessageListeners.add(listener);
    }

    public static void addVpnStateListener(VpnStateListener stateListener) {
        if (!mStateListeners.contains(stateListener)) {
            mStateListeners.add(stateListener);
            if (mLastState != null) stateListener.onUpdateState(mLastState);
        }
    }

    public static synchronized void broadcastAccessTopUp() {
        for (VpnStateListener vl : mStateListeners) vl.onAccessTopUp();
    }

    public static void clearDebug() {
        synchronized (mLastDebug) {
            mLastDebug.clear();
        }
    }

    public static synchronized void expiredState() {
        for (VpnStateListener vl : mStateListeners) vl.onExpiredState();
    }

    public static VpnProfile getLastConnectedProfile() {
        return lastConnectedProfile;
    }

    /**
     * Every state except DISCONNECTED counts as connected, including CONNECTING, CONNECTION_ERROR
     * and WAITING_NETWORK.
     */
    public static boolean isConnected() {
        return !(mLastState == null || mLastState.equals(VpnState.DISCONNECTED));
    }

    /**
     * Prefixes a 24-hour time, e.g. "[14:05:09] message"; listeners get the line before it joins
     * the history.
     */
    public static synchronized void logDebug(String message) {
        String val = String.format("[%s] %s", DateFormat.format("HH:mm:ss", new Date()).toString(), message);
        synchronized (mLastDebug) {
            for (DebugListener listener : mDebugListeners) listener.onDebugReceived(val);
            mLastDebug.add(val);
        }
    }

    public static synchronized void remindState() {
        for (VpnStateListener vl : mStateListeners) vl.onRemindState();
    }

    public static void removeByteCountListener(ByteCountListener bcl) {
        mByteCountListeners.remove(bcl);
    }

    public static void removeDebugListener(DebugListener listener) {
        mDebugListeners.remove(listener);
    }

    public static void removeMessageListener(VpnMessageListener listener) {
        mMessageListeners.remove(listener);
    }

    public static void removeVpnStateListener(VpnStateListener stateListener) {
        mStateListeners.remove(stateListener);
    }

    public static synchronized void sendMessage(String message) {
        for (VpnMessageListener listener : mMessageListeners) listener.onMessageReceived(message);
    }

    public static synchronized void sendStickyMessage(String message) {
        for (VpnMessageListener listener : mMessageListeners)
            listener.onStickyMessageReceived(message);
    }

    public static void setLastConnectedProfile(VpnProfile lastConnectedProfile) {
        VpnStatus.lastConnectedProfile = lastConnectedProfile;
    }

    public static synchronized void startCountdown(long millis) {
        for (VpnStateListener l : mStateListeners) l.onStartCountdown(24 * 60 * 60 * 1000);
    }

    /**
     * With totals {100, 50}, updateByteRx(20) leaves {100, 70} and every listener receives (100,
     * 70).
     */
    private static synchronized void updateByteCount(long tx, long rx) {
        mLastByteCount[0] += tx;
        mLastByteCount[1] += rx;
        for (ByteCountListener bcl : mByteCountListeners)
            bcl.onByteCount(mLastByteCount[0], mLastByteCount[1]);
    }

    public static void updateByteRx(long toAdd) {
        updateByteCount(0L, toAdd);
    }

    public static void updateByteTx(long toAdd) {
        updateByteCount(toAdd, 0L);
    }

    /**
     * The state is stored before listeners run, so isConnected and later registrations already see
     * it.
     */
    public static synchronized void updateState(VpnState state) {
        mLastState = state;
        for (VpnStateListener listener : mStateListeners) listener.onUpdateState(state);
    }

    public interface ByteCountListener {
        void onByteCount(long in, long out);
    }
}
