/*
 * Java handle to a native tunnel-statistics record: an up flag, received and sent byte counts, and
 * the handshake age in seconds. Only refnum lives in Java; every getter and setter crosses into
 * native code. The static initializer calls Mobile.touch() first, and equality and hashing read
 * the live field values each time.
 */
package com.belrilix.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class TunnelSnapshot implements Seq.Proxy {
      static { Mobile.touch(); }
      
      /**
       * Set by either constructor and never reassigned; identifies the native record.
       */
      private final int refnum;
      
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
            }
      
      /**
       * Package-private wrapper for an existing native record, as returned by Mobile.tunnelStats.
       */
      TunnelSnapshot(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
      public TunnelSnapshot() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
      
      @Override
      public boolean equals(Object o) {
            if ((o == null) || !(o instanceof TunnelSnapshot)) { return false; }
            TunnelSnapshot that = (TunnelSnapshot)o;
            // All four fields must match; two reads of a changing tunnel usually differ in the
            // byte counts.
            if (this.getUp() != that.getUp()) { return false; }
            if (this.getRxBytes() != that.getRxBytes()) { return false; }
            if (this.getTxBytes() != that.getTxBytes()) { return false; }
            if (this.getHandshakeAgeSec() != that.getHandshakeAgeSec()) { return false; }
            return true;
            }
      
      public final native long getHandshakeAgeSec();
      
      public final native long getRxBytes();
      
      public final native long getTxBytes();
      
      public final native boolean getUp();
      
      @Override
      public int hashCode() {
            // getUp and the long values are autoboxed into the array, so the hash follows the same
            // four fields as equals.
            return Arrays.hashCode(new Object[] {getUp(), getRxBytes(), getTxBytes(), getHandshakeAgeSec()});
            }
      
      private static native int __New();
      
      public final native void setHandshakeAgeSec(long v);
      
      public final native void setRxBytes(long v);
      
      public final native void setTxBytes(long v);
      
      public final native void setUp(boolean v);
      
      @Override
      public java.lang.String toString() {
            StringBuilder b = new StringBuilder();
            // A tunnel that is down with no traffic prints
            // TunnelSnapshot{Up:false,RxBytes:0,TxBytes:0,HandshakeAgeSec:0,}.
            b.append("TunnelSnapshot").append("{");
            b.append("Up:").append(getUp()).append(",");
            b.append("RxBytes:").append(getRxBytes()).append(",");
            b.append("TxBytes:").append(getTxBytes()).append(",");
            b.append("HandshakeAgeSec:").append(getHandshakeAgeSec()).append(",");
            b.append("}");
            return b.toString();
            }
      }
