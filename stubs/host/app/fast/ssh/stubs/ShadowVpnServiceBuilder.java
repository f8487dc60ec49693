/* Stand-in for the TUN device: a Robolectric shadow of VpnService.Builder. It keeps what the app
 * configures (the framework's checks need the device's network stack), and establish() returns
 * the read end of a pipe, as a device would return the TUN interface's descriptor. */
package app.fast.ssh.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established interface was given. */
    public static final List<String> allowed = new ArrayList<>(), disallowed = new ArrayList<>(), dnsServers = new ArrayList<>();
    /** Write ends stay open, so the interface is not seen as closed. */
    private static final List<ParcelFileDescriptor> WRITE_ENDS = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;
    private final List<String> myAllowed = new ArrayList<>(), myDisallowed = new ArrayList<>(), myDns = new ArrayList<>();

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return builder;
    }

    /**
     * No MTU check here; the framework rejects values below one.
     */
    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return builder;
    }

    /**
     * Bad addresses pass here; the framework throws.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        myDns.add(address);
        return builder;
    }

    /**
     * Unknown packages and mixed allowed and disallowed calls pass here; the framework throws.
     */
    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        myAllowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        myDisallowed.add(packageName);
        return builder;
    }

    /**
     * Never null here; the framework returns null for an unprepared app.
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        synchronized (WRITE_ENDS) {
            allowed.clear();
            allowed.addAll(myAllowed);
            disallowed.clear();
            disallowed.addAll(myDisallowed);
            dnsServers.clear();
            dnsServers.addAll(myDns);
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            WRITE_ENDS.add(pipe[1]);
            return pipe[0];
        }
    }
}
