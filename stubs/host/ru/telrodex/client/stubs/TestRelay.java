/*
 * Stand-in for the provider's relay servers: a listener on 127.0.0.1 speaking the core
 * stand-in's line protocol (see CoreSession). It answers "HELLO" with "OK" and "PING" with
 * "PONG", sends every "DATA" line back (an echo), and can report an error ("ERR <message>") or
 * go away (close its channels).
 */
package ru.telrodex.client.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class TestRelay implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final List<Socket> open = new CopyOnWriteArrayList<>();
    private final AtomicLong received = new AtomicLong();

    public TestRelay() throws IOException {
        Thread t = new Thread(this::accept, "relay-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** "127.0.0.1:port", as a profile names a relay. */
    public String address() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** Channels open to this relay now. */
    public int channels() {
        return open.size();
    }

    /** Packet bytes received from the core in DATA lines. */
    public long received() {
        return received.get();
    }

    /** Sends "ERR message" on every open channel. */
    public void fail(String message) {
        for (Socket s : open) write(s, "ERR " + message);
    }

    /** Closes every open channel; the relay keeps listening. */
    public void drop() {
        for (Socket s : open) closeQuietly(s);
    }

    @Override
    public void close() {
        closeQuietly(server);
        drop();
    }

    private void accept() {
        try {
            while (true) {
                Socket s = server.accept();
                open.add(s);
                Thread t = new Thread(() -> serve(s), "relay-channel");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // Closed.
        }
    }

    private void serve(Socket s) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("HELLO ")) write(s, "OK");
                else if (line.equals("PING")) write(s, "PONG");
                else if (line.startsWith("DATA ")) {
                    received.addAndGet(Base64.getDecoder().decode(line.substring(5)).length);
                    write(s, line);
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // The channel is gone.
        } finally {
            open.remove(s);
            closeQuietly(s);
        }
    }

    private static void write(Socket s, String line) {
        try {
            OutputStream out = s.getOutputStream();
            synchronized (s) {
                out.write((line + "\n").getBytes(UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // The reading thread ends the channel.
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
