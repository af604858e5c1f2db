package com.belrilix.core.mobile;

/**
 * Receives the core's events: state changes, log lines and requests for the check page.
 */
public interface EventSink {
      void onCaptcha(String url, boolean vkAccount);
      
      void onLog(String level, String message, long ts);
      
      void onState(String state, long streams, long total, String errMsg);
      }
