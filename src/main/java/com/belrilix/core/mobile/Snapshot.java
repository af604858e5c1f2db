/*
 * Java handle to a connection-state record kept in native memory, holding state, stream counts, an
 * error message and byte totals and rates. Java keeps only refnum, and each getter or setter is a
 * native call on that record. The static initializer calls Mobile.touch() so the library is loaded
 * before the first native call. equals, hashCode and toString re-read every field through the
 * getters each time, so they reflect the current native values.
 */
package com.belrilix.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class Snapshot implements Seq.Proxy {
      static { Mobile.touch(); }
      
      /**
       * Set once, by one of the two constructors, and never changed; it is the only link to the
       * native record.
       */
      private final int refnum;
      
      /**
       * Adds a native reference and returns the same refnum each time; used when this handle is
       * passed to native code.
       */
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
            }
      
      /**
       * Package-private: wraps an existing native record by number, while the public constructor
       * below allocates a fresh one through __New.
       */
      Snapshot(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
      public Snapshot() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
      
      @Override
      public boolean equals(Object o) {
            // Equality is by value, not identity: two distinct native records with all eight
            // fields equal are equal.
            if ((o == null) || !(o instanceof Snapshot)) { return false; }
            Snapshot that = (Snapshot)o;
            java.lang.String thisState = this.getState();
            java.lang.String thatState = that.getState();
            // Null-safe comparison: two null states are equal, but null against a non-null state
            // is not.
            if (thisState == null) { if (thatState != null) { return false; }}
            else if (!thisState.equals(thatState)) { return false; }
            if (this.getStreams() != that.getStreams()) { return false; }
            if (this.getTotal() != that.getTotal()) { return false; }
            java.lang.String thisErrMsg = this.getErrMsg();
            java.lang.String thatErrMsg = that.getErrMsg();
            if (thisErrMsg == null) { if (thatErrMsg != null) { return false; }}
            else if (!thisErrMsg.equals(thatErrMsg)) { return false; }
            if (this.getTxTotal() != that.getTxTotal()) { return false; }
            if (this.getRxTotal() != that.getRxTotal()) { return false; }
            if (this.getTxRate() != that.getTxRate()) { return false; }
            if (this.getRxRate() != that.getRxRate()) { return false; }
            return true;
            }
      
      public final native java.lang.String getErrMsg();
      
      public final native long getRxRate();
      
      public final native long getRxTotal();
      
      public final native java.lang.String getState();
      
      public final native long getStreams();
      
      public final native long getTotal();
      
      public final native long getTxRate();
      
      public final native long getTxTotal();
      
      @Override
      public int hashCode() {
            // Hashes the same eight fields as equals, so equal snapshots hash alike; the setters
            // change the hash, so do not mutate a snapshot while it is a map key.
            return Arrays.hashCode(new Object[] {getState(), getStreams(), getTotal(), getErrMsg(), getTxTotal(), getRxTotal(), getTxRate(), getRxRate()});
            }
      
      private static native int __New();
      
      public final native void setErrMsg(java.lang.String v);
      
      public final native void setRxRate(long v);
      
      public final native void setRxTotal(long v);
      
      public final native void setState(java.lang.String v);
      
      public final native void setStreams(long v);
      
      public final native void setTotal(long v);
      
      public final native void setTxRate(long v);
      
      public final native void setTxTotal(long v);
      
      @Override
      public java.lang.String toString() {
            StringBuilder b = new StringBuilder();
            // With state "idle", error message null and zeros elsewhere, the result is
            // Snapshot{State:idle,Streams:0,Total:0,ErrMsg:null,TxTotal:0,RxTotal:0,TxRate:0,RxRate:0,}
            // with a comma before the closing brace.
            b.append("Snapshot").append("{");
            b.append("State:").append(getState()).append(",");
            b.append("Streams:").append(getStreams()).append(",");
            b.append("Total:").append(getTotal()).append(",");
            b.append("ErrMsg:").append(getErrMsg()).append(",");
            b.append("TxTotal:").append(getTxTotal()).append(",");
            b.append("RxTotal:").append(getRxTotal()).append(",");
            b.append("TxRate:").append(getTxRate()).append(",");
            b.append("RxRate:").append(getRxRate()).append(",");
            b.append("}");
            return b.toString();
            }
      }
