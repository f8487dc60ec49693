/*
 * Callback that transports invoke once their underlying socket connects.
 */
package app.fast.ssh.core.connection;

public interface ConnectionEventListener {

    void onSocketConnected();

}
