/*
 * Stand-in for the native struct behind com.belrilix.core.mobile.TunnelParams (what
 * Mobile.parseTunnelConfig returns): the fields live in this shadow.
 */
package ru.telrodex.client.stubs;

import com.belrilix.core.mobile.TunnelParams;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TunnelParams.class, isInAndroidSdk = false)
public class ShadowTunnelParams {
    private String addresses = "";
    private String dns = "";
    private String allowedIPs = "";
    private long mtu;

    /**
     * Draws from ShadowSnapshot's counter, so numbers stay distinct across all three struct
     * shadows; nothing is created natively.
     */
    @Implementation protected static int __New() { return ShadowSnapshot.REFNUMS.incrementAndGet(); }

    @Implementation protected String getAddresses() { return addresses; }
    @Implementation protected void setAddresses(String v) { addresses = v; }
    @Implementation protected String getDNS() { return dns; }
    @Implementation protected void setDNS(String v) { dns = v; }
    @Implementation protected String getAllowedIPs() { return allowedIPs; }
    @Implementation protected void setAllowedIPs(String v) { allowedIPs = v; }
    @Implementation protected long getMTU() { return mtu; }
    @Implementation protected void setMTU(long v) { mtu = v; }
}
