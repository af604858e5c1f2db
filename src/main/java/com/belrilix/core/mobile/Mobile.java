/*
 * Static entry point to a native tunnel library: the static initializer runs Seq.touch() and then
 * _init(), so the native side is set up before any other method here is reached, and the record
 * classes call touch() to force that same setup. Calls go one way through static native methods
 * (start, stop, reconnect, config parsing, log and account control), and the other way through
 * callbacks registered with setEventSink and setProtect. State comes back as Snapshot and
 * TunnelSnapshot handles whose fields are read natively. Native-side callback objects appear in
 * Java as the two nested proxy classes, each tied to its native object by a reference number.
 */
package com.belrilix.core.mobile;

import go.Seq;

/**
 * Abstract with only a private constructor, so it can be neither instantiated nor subclassed from
 * outside; every public member is static.
 */
public abstract class Mobile {
      static { Seq.touch(); _init(); }
      
      private Mobile() {}
      
      /**
       * Called once, from the static initializer and after Seq.touch(); no other method here calls
       * it.
       */
      private static native void _init();
      
      /**
       * очищает буфер логов.
       */
      public static native void clearLogs();
      
      /**
       * clearVKAccount сбрасывает сохранённые учётные данные VK.
       */
      public static native void clearVKAccount();
      
      /**
       * configToArgs converts a config blob into args for the tunnel.
       */
      public static native String configToArgs(String config) throws Exception;
      
      public static native String defaultConfigJSON();
      
      /**
       * dumpLogs возвращает буферизованные логи одним текстом.
       */
      public static native String dumpLogs();
      
      /**
       * Each of these three exception values has a matching setter (63 to 67), and the value is
       * held on the native side.
       */
      public static native Exception getErrProtect();
      
      public static native Exception getErrTCPModeRequiresStart();
      
      public static native Exception getErrTunnelRequiresStartTunnel();
      
      /**
       * getState возвращает последний снимок состояния. Состояния: "idle", "connecting", "connected", "error", "captcha".
       */
      public static native Snapshot getState();
      
      /**
       * parseTunnelConfig разбирает конфигурацию туннеля и возвращает её параметры.
       */
      public static native TunnelParams parseTunnelConfig(String configText, long legacyMtu) throws Exception;
      
      /**
       * reconnect переподключает туннель.
       */
      public static native void reconnect();
      
      /**
       * Takes a config string plus a numeric gen argument and, like start, can throw.
       */
      public static native void restart(String config, long gen) throws Exception;
      
      /**
       * setDNSServers устанавливает DNS-серверы.
       */
      public static native void setDNSServers(String addrs);
      
      public static native void setErrProtect(Exception v);
      
      public static native void setErrTCPModeRequiresStart(Exception v);
      
      public static native void setErrTunnelRequiresStartTunnel(Exception v);
      
      /**
       * setEventSink регистрирует приёмник событий.
       */
      public static native void setEventSink(EventSink s);
      
      public static native void setLogBuffer(boolean on);
      
      /**
       * setProtect регистрирует хук {@code protect(fd)}.
       */
      public static native void setProtect(Protector p);
      
      /**
       * setStateDir устанавливает каталог для сохраняемого состояния.
       */
      public static native void setStateDir(String dir);
      
      /**
       * setVKAccount регистрирует учётные данные VK.
       */
      public static native void setVKAccount(String login, String password) throws Exception;
      
      /**
       * start запускает туннель по конфигурации.
       */
      public static native void start(String config) throws Exception;
      
      /**
       * Unlike startTunnel, this takes an extra interface index; both pass the MTU as a long.
       */
      public static native void startDirectTunnel(String config, long mtu, long mtuProbeInterfaceIndex) throws Exception;
      
      public static native void startTunnel(String config, long mtu) throws Exception;
      
      /**
       * stop останавливает туннель.
       */
      public static native void stop();
      
      /**
       * No-op; calling it forces the static initialisation of this class.
       */
      public static void touch() {}
      
      /**
       * Returns a TunnelSnapshot handle whose four fields are read from native code on each getter
       * call.
       */
      public static native TunnelSnapshot tunnelStats();
      
      public static native String validateConfig(String config);
      
      /**
       * version возвращает версию нативной библиотеки.
       */
      public static native String version();
      
      public static native boolean vkAccountSet();
      
      public static native void wake();
      /**
       * Java view of a Protector that lives on the native side, identified by refnum; protect(fd)
       * goes straight to native code.
       */
      private static final class proxyProtector implements Seq.Proxy, Protector {
            private final int refnum;
            
            /**
             * Raises the native reference count for refnum and returns the same number, so each
             * hand-off back to native code holds its own reference.
             */
            @Override public final int incRefnum() {
                  Seq.incGoRef(refnum, this);
                  return refnum;
                  }
            
            /**
             * Registers the wrapper with Seq under refnum as soon as it is built, so Seq can track
             * its native counterpart.
             */
            proxyProtector(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
            
            @Override public native boolean protect(long fd);
            }
      /**
       * Same refnum pattern as proxyProtector, but for EventSink; all three callbacks (captcha,
       * log, state) are handled natively.
       */
      private static final class proxyEventSink implements Seq.Proxy, EventSink {
            private final int refnum;
            
            @Override public final int incRefnum() {
                  Seq.incGoRef(refnum, this);
                  return refnum;
                  }
            
            proxyEventSink(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
            
            @Override public native void onCaptcha(String url, boolean vkAccount);
            
            @Override public native void onLog(String level, String message, long ts);
            
            @Override public native void onState(String state, long streams, long total, String errMsg);
            }
      /**
       * Log levels.
       */
      public static final String LevelDebug = "debug";
      /**
       * Plain strings, not an enum: the onLog level parameter is a String, so compare with equals.
       */
      public static final String LevelError = "error";
      public static final String LevelInfo = "info";
      public static final String LevelWarn = "warn";
      /**
       * State values.
       */
      public static final String StateCaptcha = "captcha";
      /**
       * The five state strings match the ones listed on getState; onState's state argument is also
       * a plain String.
       */
      public static final String StateConnected = "connected";
      public static final String StateConnecting = "connecting";
      public static final String StateError = "error";
      public static final String StateIdle = "idle";
      }
