package com.belrilix.core.mobile;

/**
 * Keeps a socket of the core out of the tunnel; true when the descriptor was protected.
 */
public interface Protector {
      boolean protect(long fd);
      }
