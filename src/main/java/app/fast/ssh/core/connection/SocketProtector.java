/*
 * Callback that the connection classes call on sockets they create; they never check its result.
 */
package app.fast.ssh.core.connection;

import java.net.Socket;

public interface SocketProtector
{
	public boolean protect(Socket socket);
}
