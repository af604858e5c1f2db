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
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class CoreSession {
    private static final String PAGE = "<!doctype html><html><head><meta charset=\"utf-8\">"
        + "<title>Проверка</title></head><body>%s</body></html>";
    private static final String FORM = "<form method=\"post\" action=\"/\"><p>Подтвердите, что вы"
        + " не робот.</p><button type=\"submit\" name=\"pass\" value=\"1\">Я не робот</button></form>";

    private final List<String> relays = new ArrayList<>();
    private final int total;
    volatile List<String> dns = new ArrayList<>();
    private final EventSink sink;
    private final Protector protector;
    private final File passMark;
    private final FileDescriptor tun;
    private final ScheduledExecutorService control = Executors.newSingleThreadScheduledExecutor(CoreSession::daemon);
    private final List<Channel> channels = new CopyOnWriteArrayList<>();
    private final AtomicLong tx = new AtomicLong(), rx = new AtomicLong(), turn = new AtomicLong();
    private volatile String state = Mobile.StateIdle, errMsg = "";
    /** System.nanoTime of the last line from a relay; 0 while none came since channels opened. */
    private volatile long lastExchange;
    private volatile boolean closed;
    private long rateAt = System.nanoTime(), rateTx, rateRx, txRate, rxRate;

    CoreSession(String config, long tunFd, EventSink sink, Protector protector, File stateDir)
        throws Exception {
        try {
            JsonObject o = JsonParser.parseString(config).getAsJsonObject();
            total = o.has("channels") ? o.get("channels").getAsInt() : 4;
            for (JsonElement e : o.getAsJsonArray("relays")) relays.add(e.getAsString());
            if (o.has("dns")) for (JsonElement e : o.getAsJsonArray("dns")) dns.add(e.getAsString());
        } catch (RuntimeException e) {
            throw new Exception("bad core config: " + e);
        }
        if (relays.isEmpty() || total <= 0) throw new Exception("core config: no relay or channel");
        this.sink = sink;
        this.protector = protector;
        passMark = stateDir == null ? null : new File(stateDir, ShadowMobile.PASS_MARK);
        tun = ShadowTunDescriptor.adopt(tunFd);
    }

    void start() {
        log(Mobile.LevelInfo, "session: " + total + " channels to " + relays + ", dns " + dns);
        control.scheduleWithFixedDelay(this::ping, 5, 5, TimeUnit.SECONDS);
        daemon(this::pump).start();
        later(() -> {
            if (checkPassed()) connect();
        });
    }

    /** Runs r on the session's thread, unless the session has ended. */
    private void later(Runnable r) {
        try {
            control.execute(r);
        } catch (RejectedExecutionException ended) {
        }
    }

    /** True at once with the pass mark; else serves the check page until its form is sent. */
    private boolean checkPassed() {
        if (passMark == null || passMark.exists()) return true;
        CountDownLatch passed = new CountDownLatch(1);
        HttpServer page = null;
        try {
            page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            page.createContext("/", ex -> {
                boolean post = ex.getRequestMethod().equals("POST");
                ex.getRequestBody().readAllBytes();
                if (post) Files.write(passMark.toPath(), String.valueOf(System.currentTimeMillis()).getBytes(UTF_8));
                byte[] body = String.format(PAGE, post ? "<p>Проверка пройдена.</p>" : FORM).getBytes(UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                ex.close();
                if (post) passed.countDown();
            });
            page.start();
            if (closed) return false;
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/";
            set(Mobile.StateCaptcha);
            log(Mobile.LevelInfo, "check needed: " + url);
            if (sink != null) sink.onCaptcha(url, true);
            passed.await();
        } catch (IOException e) {
            fail("check page: " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            return false;
        } finally {
            if (page != null) page.stop(0);
        }
        log(Mobile.LevelInfo, "check passed");
        if (sink != null) sink.onCaptcha("", false);
        return !closed;
    }

    /** Opens the channels, channel i trying the relays from i on; an error when none came up. */
    private void connect() {
        lastExchange = 0;
        set(Mobile.StateConnecting);
        String lastError = "";
        for (int i = 0; i < total && !closed; i++) {
            for (int k = 0; k < relays.size() && !closed; k++) {
                String relay = relays.get((i + k) % relays.size());
                try {
                    channels.add(new Channel(i + 1, relay));
                    set(Mobile.StateConnected);
                    break;
                } catch (IOException e) {
                    lastError = relay + ": " + e.getMessage();
                    log(Mobile.LevelWarn, "channel " + (i + 1) + ": " + lastError);
                }
            }
        }
        if (closed) channels.forEach(Channel::close);
        else if (channels.isEmpty()) fail("no relay reachable (" + lastError + ")");
    }

    void reconnect() {
        later(() -> {
            if (closed || Mobile.StateCaptcha.equals(state)) return;
            log(Mobile.LevelInfo, "reconnecting channels");
            channels.forEach(Channel::close);
            channels.clear();
            connect();
        });
    }

    void wake() {
        later(() -> {
            log(Mobile.LevelInfo, "wake: nudging channels");
            ping();
        });
    }

    void setDns(List<String> servers) {
        dns = servers;
        log(Mobile.LevelInfo, "dns: " + servers);
    }

    private void ping() {
        for (Channel ch : channels) ch.send("PING");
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
                if (up.length == 0) continue;
                ((Channel) up[(int) (turn.getAndIncrement() % up.length)])
                    .send("DATA " + Base64.getEncoder().encodeToString(Arrays.copyOf(buf, n)));
            }
        } catch (IOException e) {
            fail("tunnel descriptor: " + e.getMessage());
        } catch (InterruptedException ignored) {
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
        channels.forEach(Channel::close);
        channels.clear();
    }

    private void event() {
        if (sink != null) sink.onState(state, channels.size(), total, errMsg);
    }

    private void log(String level, String message) {
        if (sink != null) sink.onLog(level, message, System.currentTimeMillis());
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "core");
        t.setDaemon(true);
        return t;
    }

    /** The int descriptor of a socket, made if need be (java.base's java.net and java.io opened). */
    private static long fdOf(Socket s) throws IOException {
        try {
            Method impl = Socket.class.getDeclaredMethod("getImpl");
            Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            Field n = FileDescriptor.class.getDeclaredField("fd");
            impl.setAccessible(true);
            fd.setAccessible(true);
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
        private volatile boolean closing;

        Channel(int no, String relay) throws IOException {
            this.relay = relay;
            try {
                long fd = fdOf(socket);
                if (protector != null && !protector.protect(fd)) throw new IOException("protect(" + fd + ") refused");
                int colon = relay.lastIndexOf(':');
                socket.connect(new InetSocketAddress(relay.substring(0, colon).replaceAll("[\\[\\]]", ""),
                    Integer.parseInt(relay.substring(colon + 1))), 3000);
            } catch (IOException | RuntimeException e) {
                socket.close();
                throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
            }
            send("HELLO " + no + " " + total);
            log(Mobile.LevelInfo, "channel " + no + " up: " + relay);
            daemon(this::read).start();
        }

        private void read() {
            String why = "relay " + relay + " went away";
            try (BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lastExchange = System.nanoTime();
                    if (line.startsWith("DATA ")) rx.addAndGet(Base64.getDecoder().decode(line.substring(5)).length);
                    if (line.startsWith("ERR ")) {
                        why = line.substring(4).trim();
                        break;
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // Gone either way: a reset, or a line that is not of the protocol.
            }
            if (!closing) fail(why);
        }

        /** Failures show up on the reading side, which then ends the session. */
        synchronized void send(String line) {
            try {
                socket.getOutputStream().write((line + "\n").getBytes(UTF_8));
            } catch (IOException ignored) {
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
