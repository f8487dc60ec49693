/* Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder whose establish()
 * returns the read end of a pipe, as a device would return the TUN interface's descriptor. */
package app.fast.ssh.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** Write ends stay open, so the interface is not seen as closed. */
    private static final List<ParcelFileDescriptor> WRITE_ENDS = new ArrayList<>();

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        synchronized (WRITE_ENDS) {
            WRITE_ENDS.add(pipe[1]);
        }
        return pipe[0];
    }
}
