/*
 * Stand-in for the native struct behind com.belrilix.core.mobile.TunnelSnapshot (the tunnel
 * counters of Mobile.tunnelStats): the fields live in this shadow.
 */
package ru.telrodex.client.stubs;

import com.belrilix.core.mobile.TunnelSnapshot;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TunnelSnapshot.class, isInAndroidSdk = false)
public class ShadowTunnelSnapshot {
    private boolean up;
    private long rxBytes, txBytes, handshakeAgeSec;

    /**
     * Shares ShadowSnapshot's counter with the other struct shadows; no value is created natively
     * behind this number.
     */
    @Implementation protected static int __New() { return ShadowSnapshot.REFNUMS.incrementAndGet(); }

    @Implementation protected boolean getUp() { return up; }
    @Implementation protected void setUp(boolean v) { up = v; }
    @Implementation protected long getRxBytes() { return rxBytes; }
    @Implementation protected void setRxBytes(long v) { rxBytes = v; }
    @Implementation protected long getTxBytes() { return txBytes; }
    @Implementation protected void setTxBytes(long v) { txBytes = v; }
    @Implementation protected long getHandshakeAgeSec() { return handshakeAgeSec; }
    @Implementation protected void setHandshakeAgeSec(long v) { handshakeAgeSec = v; }
}
