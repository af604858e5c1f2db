/*
 * Stand-in for one session of the native tunnel core (what Mobile.startTunnel and restart run).
 * It reads the config JSON {"relays":["host:port"],"channels":N,"dns":[...]}, asks for the check
 * while the state dir holds no pass mark (a form served over http on 127.0.0.1), then opens N
 * channels as TCP connections to the relays, each socket handed to the Protector first, and
 * counts what it reads from the tunnel descriptor. No real relay protocol; its own is one text
 * line per message: the core sends "HELLO i n" on opening channel i of n, "PING" to keep alive
 * or when woken, "DATA <base64>" per packet read from the tunnel; any line from a relay is an
 * exchange ("OK", "PONG"), "DATA <base64>" is counted as received, "ERR <message>" ends the
 * session with that message, and a relay closing a channel ends it too.
 */
package ru.telrodex.client.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.belrilix.core.mobile.EventSink;
import com.belrilix.core.mobile.Mobile;
import com.belrilix.core.mobile.Protector;
import com.belrilix.core.mobile.Snapshot;
import com.belrilix.core.mobile.TunnelSnapshot;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

final class CoreSession {
    private static final int CONNECT_MS = 3000;
    private static final long KEEPALIVE_S = 5;
    private static final String HEAD = "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<title>Проверка</title></head><body>";
    private static final String FORM_PAGE = HEAD + "<form method=\"post\" action=\"/\">"
        + "<p>Подтвердите, что вы не робот.</p>"
        + "<button type=\"submit\" name=\"pass\" value=\"1\">Я не робот</button></form></body></html>";
    private static final String PASSED_PAGE = HEAD + "<p>Проверка пройдена.</p></body></html>";

    private final List<String> relays;
    private final int total;
    volatile List<String> dns;
    private final EventSink sink;
    private final Protector protector;
    private final File stateDir;
    private final FileDescriptor tun;
    private final ScheduledExecutorService control =
        Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "core-control"));
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final AtomicLong tx = new AtomicLong();
    private final AtomicLong rx = new AtomicLong();
    private final AtomicInteger turn = new AtomicInteger();
    private volatile String state = Mobile.StateIdle;
    private volatile String errMsg = "";
    /** System.nanoTime of the last line from a relay; 0 while none came since channels opened. */
    private volatile long lastExchange;
    private volatile boolean closed;
    private volatile ServerSocket checkServer;
    private long rateAt = System.nanoTime(), rateTx, rateRx, txRate, rxRate;

    CoreSession(String config, long tunFd, EventSink sink, Protector protector, File stateDir)
        throws Exception {
        try {
            JsonObject o = JsonParser.parseString(config).getAsJsonObject();
            relays = strings(o, "relays");
            total = o.has("channels") ? o.get("channels").getAsInt() : 4;
            dns = strings(o, "dns");
        } catch (RuntimeException e) {
            throw new Exception("bad core config: " + e.getMessage());
        }
        if (relays.isEmpty() || total <= 0) throw new Exception("core config: no relay or channel");
        this.sink = sink;
        this.protector = protector;
        this.stateDir = stateDir;
        tun = ShadowTunDescriptor.adopt(tunFd);
    }

    void start() {
        log(Mobile.LevelInfo, "session: " + total + " channels to " + relays + ", dns " + dns);
        control.execute(() -> {
            if (checkPassed()) connect();
        });
        control.scheduleWithFixedDelay(this::ping, KEEPALIVE_S, KEEPALIVE_S, TimeUnit.SECONDS);
        daemon(this::pump, "core-tun").start();
    }

    /** True at once when the state dir holds the pass mark; else serves the check until passed. */
    private boolean checkPassed() {
        if (stateDir == null || new File(stateDir, ShadowMobile.PASS_MARK).exists()) return true;
        try (ServerSocket ss = new ServerSocket(0, 8, InetAddress.getLoopbackAddress())) {
            checkServer = ss;
            if (closed) return false;
            String url = "http://127.0.0.1:" + ss.getLocalPort() + "/";
            set(Mobile.StateCaptcha);
            log(Mobile.LevelInfo, "check needed: " + url);
            if (sink != null) sink.onCaptcha(url, true);
            while (!serve(ss.accept())) { }
        } catch (IOException e) {
            if (!closed) fail("check page: " + e.getMessage());
            return false;
        }
        log(Mobile.LevelInfo, "check passed");
        if (sink != null) sink.onCaptcha("", false);
        return !closed;
    }

    /** One http exchange: GET gets the form, POST (the form sent) writes the pass mark. */
    private boolean serve(Socket c) {
        try (c) {
            c.setSoTimeout(5000);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
            String request = in.readLine();
            int length = 0;
            for (String h; (h = in.readLine()) != null && !h.isEmpty(); ) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                    length = Integer.parseInt(h.substring(15).trim());
                }
            }
            for (int i = 0; i < length && in.read() >= 0; i++) { }
            boolean post = request != null && request.startsWith("POST ");
            if (post) {
                Files.write(new File(stateDir, ShadowMobile.PASS_MARK).toPath(),
                    String.valueOf(System.currentTimeMillis()).getBytes(UTF_8));
            }
            byte[] body = (post ? PASSED_PAGE : FORM_PAGE).getBytes(UTF_8);
            OutputStream out = c.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            out.write(body);
            out.flush();
            return post;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Opens the channels, channel i trying the relays from i on; an error when none came up. */
    private void connect() {
        if (closed) return;
        lastExchange = 0;
        set(Mobile.StateConnecting);
        String lastError = "";
        for (int i = 0; i < total && !closed; i++) {
            Channel ch = null;
            for (int k = 0; k < relays.size() && ch == null && !closed; k++) {
                String relay = relays.get((i + k) % relays.size());
                try {
                    ch = new Channel(i + 1, relay);
                } catch (IOException e) {
                    lastError = relay + ": " + e.getMessage();
                    log(Mobile.LevelWarn, "channel " + (i + 1) + ": " + lastError);
                }
            }
            if (ch == null) continue;
            channels.add(ch);
            if (closed) {
                ch.close();
                channels.remove(ch);
                break;
            }
            set(Mobile.StateConnected);
        }
        if (channels.isEmpty()) fail("no relay reachable (" + lastError + ")");
    }

    void reconnect() {
        control.execute(() -> {
            if (closed || Mobile.StateCaptcha.equals(state)) return;
            log(Mobile.LevelInfo, "reconnecting channels");
            for (Channel ch : channels) ch.close();
            channels.clear();
            connect();
        });
    }

    void wake() {
        control.execute(() -> {
            log(Mobile.LevelInfo, "wake: nudging channels");
            ping();
        });
    }

    void setDns(List<String> servers) {
        dns = servers;
        log(Mobile.LevelInfo, "dns: " + servers);
    }

    private void ping() {
        for (Channel ch : channels) ch.sendQuietly("PING");
    }

    /** Reads the tunnel descriptor; each read is a packet, sent on the channels in turn. */
    private void pump() {
        byte[] buf = new byte[65536];
        try (FileInputStream in = new FileInputStream(tun)) {
            while (!closed) {
                int n = in.read(buf);
                if (n <= 0) {
                    Thread.sleep(20);
                    continue;
                }
                tx.addAndGet(n);
                Object[] up = channels.toArray();
                if (up.length > 0) {
                    ((Channel) up[Math.floorMod(turn.getAndIncrement(), up.length)])
                        .sendQuietly("DATA " + Base64.getEncoder().encodeToString(Arrays.copyOf(buf, n)));
                }
            }
        } catch (IOException e) {
            fail("tunnel descriptor: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    synchronized void fill(Snapshot s) {
        long now = System.nanoTime(), dt = now - rateAt;
        if (dt >= 1_000_000_000L) {
            txRate = (tx.get() - rateTx) * 1_000_000_000L / dt;
            rxRate = (rx.get() - rateRx) * 1_000_000_000L / dt;
            rateAt = now;
            rateTx = tx.get();
            rateRx = rx.get();
        }
        s.setState(state);
        s.setStreams(channels.size());
        s.setTotal(total);
        s.setErrMsg(errMsg);
        s.setTxTotal(tx.get());
        s.setRxTotal(rx.get());
        s.setTxRate(txRate);
        s.setRxRate(rxRate);
    }

    void fill(TunnelSnapshot t) {
        long last = lastExchange;
        t.setUp(Mobile.StateConnected.equals(state) && !channels.isEmpty());
        t.setTxBytes(tx.get());
        t.setRxBytes(rx.get());
        t.setHandshakeAgeSec(last == 0 ? -1 : (System.nanoTime() - last) / 1_000_000_000L);
    }

    private void set(String s) {
        synchronized (this) {
            if (closed) return;
            state = s;
        }
        event();
    }

    /** Ends the session with state "error" and msg; later calls change nothing. */
    private void fail(String msg) {
        synchronized (this) {
            if (closed) return;
            closed = true;
            state = Mobile.StateError;
            errMsg = msg;
        }
        log(Mobile.LevelError, msg);
        shutdown();
        event();
    }

    /** Mobile.stop: the session ends and the core is idle. */
    void stop() {
        synchronized (this) {
            closed = true;
            state = Mobile.StateIdle;
        }
        shutdown();
        log(Mobile.LevelInfo, "session stopped");
    }

    private void shutdown() {
        control.shutdownNow();
        ServerSocket cs = checkServer;
        try {
            if (cs != null) cs.close();
        } catch (IOException ignored) {
        }
        for (Channel ch : channels) ch.close();
        channels.clear();
    }

    private void event() {
        if (sink != null) sink.onState(state, channels.size(), total, errMsg);
    }

    private void log(String level, String message) {
        if (sink != null) sink.onLog(level, message, System.currentTimeMillis());
    }

    private static List<String> strings(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        if (o.has(key) && o.get(key).isJsonArray()) {
            for (JsonElement e : o.getAsJsonArray(key)) out.add(e.getAsString());
        }
        return out;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** The int descriptor of a socket, created if need be (needs java.base/java.net, java.io open). */
    private static long fdOf(Socket s) throws IOException {
        try {
            Method impl = Socket.class.getDeclaredMethod("getImpl");
            impl.setAccessible(true);
            Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            fd.setAccessible(true);
            Field n = FileDescriptor.class.getDeclaredField("fd");
            n.setAccessible(true);
            return n.getInt(fd.invoke(impl.invoke(s)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("no descriptor for the socket: " + e);
        }
    }

    /** One channel: a TCP connection to a relay with a thread reading its lines. */
    private final class Channel {
        private final String relay;
        private final Socket socket = new Socket();
        private final Writer out;
        private volatile boolean closing;

        Channel(int no, String relay) throws IOException {
            this.relay = relay;
            try {
                long fd = fdOf(socket);
                if (protector != null && !protector.protect(fd)) {
                    throw new IOException("protect(" + fd + ") refused");
                }
                int colon = relay.lastIndexOf(':');
                String host = relay.substring(0, colon).replace("[", "").replace("]", "");
                int port = Integer.parseInt(relay.substring(colon + 1));
                socket.connect(new InetSocketAddress(host, port), CONNECT_MS);
                out = new OutputStreamWriter(socket.getOutputStream(), UTF_8);
                send("HELLO " + no + " " + total);
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
            }
            log(Mobile.LevelInfo, "channel " + no + " up: " + relay);
            daemon(this::read, "core-channel-" + no).start();
        }

        private void read() {
            String why = "relay " + relay + " went away";
            try (BufferedReader in =
                     new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lastExchange = System.nanoTime();
                    if (line.startsWith("DATA ")) {
                        rx.addAndGet(Base64.getDecoder().decode(line.substring(5).trim()).length);
                    } else if (line.startsWith("ERR ")) {
                        why = line.substring(4).trim();
                        break;
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // Either way the channel is gone: a reset or a line that is not of the protocol.
            }
            if (!closing) fail(why);
        }

        private void send(String line) throws IOException {
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        }

        void sendQuietly(String line) {
            try {
                send(line);
            } catch (IOException ignored) {
                // The reading thread reports a channel that broke.
            }
        }

        void close() {
            closing = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
