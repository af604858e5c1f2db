/*
 * Java handle to a native record of parsed tunnel parameters: addresses, DNS and allowed IPs as
 * strings, and the MTU as a long. Only refnum is held in Java, and every accessor is a native
 * call. Mobile.touch() in the static initializer makes sure the library is initialized first.
 * equals and hashCode compare the live field values, not object identity.
 */
package com.belrilix.core.mobile;

import go.Seq;

import java.util.Arrays;

public final class TunnelParams implements Seq.Proxy {
      static { Mobile.touch(); }
      
      /**
       * Fixed at construction; ties this object to its native record for its whole lifetime.
       */
      private final int refnum;
      
      @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
            }
      
      /**
       * Wraps an existing native record, for example one returned by parseTunnelConfig.
       */
      TunnelParams(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
      /**
       * Allocates a new empty native record through __New, then registers it with Seq.
       */
      public TunnelParams() { this.refnum = __New(); Seq.trackGoRef(refnum, this); }
      
      @Override
      public boolean equals(Object o) {
            if ((o == null) || !(o instanceof TunnelParams)) { return false; }
            TunnelParams that = (TunnelParams)o;
            java.lang.String thisAddresses = this.getAddresses();
            java.lang.String thatAddresses = that.getAddresses();
            // Each string field uses the same null rule: both null means equal, and only one null
            // means not equal.
            if (thisAddresses == null) { if (thatAddresses != null) { return false; }}
            else if (!thisAddresses.equals(thatAddresses)) { return false; }
            java.lang.String thisDNS = this.getDNS();
            java.lang.String thatDNS = that.getDNS();
            if (thisDNS == null) { if (thatDNS != null) { return false; }}
            else if (!thisDNS.equals(thatDNS)) { return false; }
            java.lang.String thisAllowedIPs = this.getAllowedIPs();
            java.lang.String thatAllowedIPs = that.getAllowedIPs();
            if (thisAllowedIPs == null) { if (thatAllowedIPs != null) { return false; }}
            else if (!thisAllowedIPs.equals(thatAllowedIPs)) { return false; }
            // The MTU is compared as a number; any difference makes the two unequal.
            if (this.getMTU() != that.getMTU()) { return false; }
            return true;
            }
      
      public final native java.lang.String getAddresses();
      
      public final native java.lang.String getAllowedIPs();
      
      public final native java.lang.String getDNS();
      
      public final native long getMTU();
      
      @Override
      public int hashCode() {
            // Covers the same four fields as equals, so equal parameter sets give equal hashes.
            return Arrays.hashCode(new Object[] {getAddresses(), getDNS(), getAllowedIPs(), getMTU()});
            }
      
      private static native int __New();
      
      public final native void setAddresses(java.lang.String v);
      
      public final native void setAllowedIPs(java.lang.String v);
      
      public final native void setDNS(java.lang.String v);
      
      public final native void setMTU(long v);
      
      @Override
      public java.lang.String toString() {
            StringBuilder b = new StringBuilder();
            // For MTU 1280 and null strings, the result is
            // TunnelParams{Addresses:null,DNS:null,AllowedIPs:null,MTU:1280,} with a trailing
            // comma.
            b.append("TunnelParams").append("{");
            b.append("Addresses:").append(getAddresses()).append(",");
            b.append("DNS:").append(getDNS()).append(",");
            b.append("AllowedIPs:").append(getAllowedIPs()).append(",");
            b.append("MTU:").append(getMTU()).append(",");
            b.append("}");
            return b.toString();
            }
      }
