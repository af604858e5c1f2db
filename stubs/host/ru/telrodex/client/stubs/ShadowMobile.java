/*
 * Stand-in for the native tunnel core behind com.belrilix.core.mobile.Mobile (its static
 * natives). It keeps the settings the app hands over, parses tunnel config texts and runs one
 * CoreSession at a time. Only the members the app calls are here.
 */
package ru.telrodex.client.stubs;

import com.belrilix.core.mobile.EventSink;
import com.belrilix.core.mobile.Mobile;
import com.belrilix.core.mobile.Protector;
import com.belrilix.core.mobile.Snapshot;
import com.belrilix.core.mobile.TunnelParams;
import com.belrilix.core.mobile.TunnelSnapshot;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Mobile.class, isInAndroidSdk = false)
public class ShadowMobile {
    /** The file in the state dir that marks the check as passed. */
    public static final String PASS_MARK = "check-passed";

    private static volatile EventSink sink;
    private static volatile Protector protector;
    private static volatile File stateDir;
    private static volatile String vkLogin, vkPassword;
    private static CoreSession session;

    /** The core's one-time setup, run from Mobile's static initializer: no session yet. */
    @Implementation
    protected static synchronized void _init() {
        session = null;
    }

    /** Ends the running session, if any; the core is idle afterwards. */
    @Implementation
    protected static synchronized void stop() {
        if (session != null) session.stop();
        session = null;
    }

    @Implementation
    protected static void setStateDir(String dir) {
        stateDir = dir == null || dir.isEmpty() ? null : new File(dir);
    }

    /** The core's own line buffer (for dumpLogs, which the app never calls): none is kept here. */
    @Implementation
    protected static void setLogBuffer(boolean on) {}

    @Implementation
    protected static void setEventSink(EventSink s) {
        sink = s;
    }

    @Implementation
    protected static void setProtect(Protector p) {
        protector = p;
    }

    @Implementation
    protected static void setVKAccount(String login, String password) {
        vkLogin = login;
        vkPassword = password;
    }

    @Implementation
    protected static void clearVKAccount() {
        vkLogin = null;
        vkPassword = null;
    }

    /** The login the core holds now (null when none), for tests. */
    public static String vkAccount() {
        return vkLogin;
    }

    /**
     * Parses a WireGuard-style text: Address, DNS, MTU in [Interface], AllowedIPs in [Peer]
     * (repeated keys add up, lists come back as "a, b"; MTU is legacyMtu when none is named).
     * Throws on a line that is not a section, key = value or # comment, on an unknown section,
     * on an MTU that is not a positive number and on a text without [Interface].
     */
    @Implementation
    protected static TunnelParams parseTunnelConfig(String text, long legacyMtu) throws Exception {
        List<String> addresses = new ArrayList<>(), dns = new ArrayList<>(), allowed = new ArrayList<>();
        long mtu = legacyMtu;
        String section = null;
        boolean sawInterface = false;
        String[] lines = (text == null ? "" : text).split("\r?\n");
        for (int no = 1; no <= lines.length; no++) {
            String line = lines[no - 1].replaceFirst("#.*", "").trim();
            int eq = line.indexOf('=');
            if (line.isEmpty()) continue;
            if (line.matches("\\[\\s*(?i)(interface|peer)\\s*]")) {
                section = line.replaceAll("[\\[\\]\\s]", "").toLowerCase(Locale.ROOT);
                sawInterface |= section.equals("interface");
                continue;
            }
            if (eq <= 0 || section == null) throw new Exception("tunnel config line " + no + ": " + line);
            String key = section + "." + line.substring(0, eq).trim().toLowerCase(Locale.ROOT);
            String value = line.substring(eq + 1).trim();
            if (key.equals("interface.address")) addresses.addAll(items(value));
            if (key.equals("interface.dns")) dns.addAll(items(value));
            if (key.equals("peer.allowedips")) allowed.addAll(items(value));
            if (key.equals("interface.mtu")) {
                mtu = value.matches("\\d{1,9}") ? Long.parseLong(value) : 0;
                if (mtu <= 0) throw new Exception("tunnel config line " + no + ": bad MTU " + value);
            }
        }
        if (!sawInterface) throw new Exception("not a tunnel config: no [Interface] section");
        TunnelParams p = new TunnelParams();
        p.setAddresses(String.join(", ", addresses));
        p.setDNS(String.join(", ", dns));
        p.setAllowedIPs(String.join(", ", allowed));
        p.setMTU(mtu);
        return p;
    }

    private static List<String> items(String value) {
        List<String> out = new ArrayList<>();
        for (String s : value.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /**
     * Starts a session from the config JSON on the tunnel descriptor tunFd (the app passes the
     * descriptor in this slot); a running session ends first.
     */
    @Implementation
    protected static synchronized void startTunnel(String config, long tunFd) throws Exception {
        stop();
        session = new CoreSession(config, tunFd, sink, protector, stateDir);
        session.start();
    }

    /** A new session in place of the ended one, on a fresh tunnel descriptor. */
    @Implementation
    protected static void restart(String config, long tunFd) throws Exception {
        startTunnel(config, tunFd);
    }

    @Implementation
    protected static synchronized Snapshot getState() {
        Snapshot s = new Snapshot();
        s.setState(Mobile.StateIdle);
        if (session != null) session.fill(s);
        return s;
    }

    @Implementation
    protected static synchronized TunnelSnapshot tunnelStats() {
        TunnelSnapshot t = new TunnelSnapshot();
        t.setHandshakeAgeSec(-1);
        if (session != null) session.fill(t);
        return t;
    }

    @Implementation
    protected static synchronized void reconnect() {
        if (session != null) session.reconnect();
    }

    @Implementation
    protected static synchronized void setDNSServers(String addrs) {
        if (session != null) session.setDns(items(addrs));
    }

    /** The resolvers the running session uses (from its config or setDNSServers), for tests. */
    public static synchronized List<String> dnsServers() {
        return session == null ? new ArrayList<>() : session.dns;
    }

    @Implementation
    protected static synchronized void wake() {
        if (session != null) session.wake();
    }
}
