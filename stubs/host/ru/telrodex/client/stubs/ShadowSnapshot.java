/*
 * Stand-in for the native struct behind com.belrilix.core.mobile.Snapshot (the core's state
 * sample): the fields live in this shadow instead of on the native side.
 */
package ru.telrodex.client.stubs;

import com.belrilix.core.mobile.Snapshot;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Snapshot.class, isInAndroidSdk = false)
public class ShadowSnapshot {
    /**
     * One counter, starting at 1, for the numbers __New gives out here and in ShadowTunnelParams
     * and ShadowTunnelSnapshot; the native __New instead creates the value in the core and returns
     * its number.
     */
    static final AtomicInteger REFNUMS = new AtomicInteger();

    private String state = "";
    private String errMsg = "";
    private long streams, total, txTotal, rxTotal, txRate, rxRate;

    @Implementation protected static int __New() { return REFNUMS.incrementAndGet(); }

    @Implementation protected String getState() { return state; }
    @Implementation protected void setState(String v) { state = v; }
    @Implementation protected String getErrMsg() { return errMsg; }
    @Implementation protected void setErrMsg(String v) { errMsg = v; }
    @Implementation protected long getStreams() { return streams; }
    @Implementation protected void setStreams(long v) { streams = v; }
    @Implementation protected long getTotal() { return total; }
    @Implementation protected void setTotal(long v) { total = v; }
    @Implementation protected long getTxTotal() { return txTotal; }
    @Implementation protected void setTxTotal(long v) { txTotal = v; }
    @Implementation protected long getRxTotal() { return rxTotal; }
    @Implementation protected void setRxTotal(long v) { rxTotal = v; }
    @Implementation protected long getTxRate() { return txRate; }
    @Implementation protected void setTxRate(long v) { txRate = v; }
    @Implementation protected long getRxRate() { return rxRate; }
    @Implementation protected void setRxRate(long v) { rxRate = v; }
}
