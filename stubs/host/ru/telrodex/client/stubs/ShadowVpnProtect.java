/*
 * Stand-in for the device's VPN routing behind VpnService.protect(int): no socket on this machine
 * is routed into the tunnel, so a descriptor that is open is outside it already. It notes the
 * descriptors it was asked about. Robolectric's ShadowVpnService (prepare, consent) stays.
 */
package ru.telrodex.client.stubs;

import android.net.VpnService;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

@Implements(VpnService.class)
public class ShadowVpnProtect extends ShadowVpnService {
    private static final List<Integer> PROTECTED = new CopyOnWriteArrayList<>();

    /** Every descriptor protected so far in this JVM, in order. */
    public static List<Integer> protectedFds() {
        return PROTECTED;
    }

    @Implementation
    protected boolean protect(int fd) {
        File open = new File("/proc/self/fd/" + fd);
        boolean ok = fd >= 0 && (!open.getParentFile().isDirectory() || open.exists());
        if (ok) PROTECTED.add(fd);
        return ok;
    }
}
