/*
 * Stand-in for the device's VPN interface behind VpnService.Builder: the String addAddress,
 * addRoute and addDnsServer (they need Android's InetAddress.parseNumericAddress) and establish()
 * (it needs the system's VPN service). It keeps what it was given and establishes the interface
 * as a pipe: establish() returns the read end, where the packets the phone sends into the tunnel
 * arrive; tests write such packets into the write end, last().packets.
 */
package ru.telrodex.client.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** An established interface: what it was given and the write end of its packet pipe. */
    public static final class Iface {
        public final List<String> addresses;
        public final List<String> routes;
        public final List<String> dnsServers;
        public final OutputStream packets;

        Iface(ShadowVpnBuilder b, OutputStream packets) {
            addresses = b.addresses;
            routes = b.routes;
            dnsServers = b.dnsServers;
            this.packets = packets;
        }
    }

    private static volatile Iface last;

    @RealObject private VpnService.Builder real;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    /** The interface established last, or null. */
    public static Iface last() {
        return last;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            last = new Iface(this, new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]));
            return pipe[0];
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
