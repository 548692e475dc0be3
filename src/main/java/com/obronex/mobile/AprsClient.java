/*
 * Runs a line-based TCP client on one background thread that connects to host:port, sends a login
 * line after the server's first comment line, and treats the "# logresp" line as the login result.
 * Received lines pass to the listener only once online, while other threads queue outgoing lines
 * through send and setFilter. The socket, the online and verified flags and the closed flag are
 * shared with the worker, and on any failure it reconnects after a delay that doubles from 2 s up
 * to 30 s. Construct it, call start, and call send only after state has reported verified.
 */
package com.obronex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AprsClient implements AutoCloseable {
    public interface Listener { void packet(String data); void sent(String data); void state(String text, boolean verified); }
    private final String host, call, pass; private final int port; private volatile String filter; private final Listener listener;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Holds at most 128 lines, and the worker drains it between reads.
     */
    private final ArrayBlockingQueue<String> outgoing = new ArrayBlockingQueue<>(128);
    private final Thread worker;
    private volatile Socket socket; private volatile boolean online, verified;

    public AprsClient(String host, int port, String call, String pass, String filter, Listener listener) {
        // The host may hold only letters, digits, dots and hyphens and be 1 to 253 characters
        // long, so a literal with colons is rejected.
        if (!host.matches("[A-Za-z0-9.-]{1,253}") || port < 1 || port > 65535) throw new IllegalArgumentException("Sunucu adresi veya port geçersiz.");
        // Its result is discarded here, so this call only matters if it throws for these values.
        AprsProtocol.login(call, pass, filter);
        this.host = host; this.port = port; this.call = call; this.pass = pass; this.filter = filter; this.listener = listener;
        this.worker = new Thread(this::run, "ObroNex-APRS");
    }
    public void start() { worker.start(); }
    /**
     * The new filter is checked before it is stored, and the stored value is used on every later
     * login; while online it is also queued as a command, and the filter stays changed even if the
     * queue is full and this throws.
     */
    public void setFilter(String value) { AprsProtocol.login(call, pass, value); filter = value; if (online && !closed.get() && !outgoing.offer("#filter " + value)) throw new IllegalStateException("Filtre kuyruğu dolu."); }
    public void send(String line) {
        if (!online || !verified || closed.get()) throw new IllegalStateException("Göndermek için doğrulanmış APRS bağlantısı gerekiyor.");
        // Rejecting CR and LF keeps one call from adding extra lines; 510 ASCII characters plus
        // CRLF gives at most 512 bytes.
        if (line.contains("\r") || line.contains("\n") || line.length() > 510 || !StandardCharsets.US_ASCII.newEncoder().canEncode(line)) throw new IllegalArgumentException("APRS paketi geçersiz.");
        if (!outgoing.offer(line)) throw new IllegalStateException("Gönderim kuyruğu dolu. Biraz bekleyin.");
    }
    @Override public void close() {
        // Setting closed first stops both loops, closing the socket unblocks connect or read, and
        // the interrupt ends the reconnect sleep.
        closed.set(true); verified = false; online = false; outgoing.clear();
        var current = socket; if (current != null) try { current.close(); } catch (IOException ignored) {}
        worker.interrupt();
    }

    private void write(OutputStream out, String value) throws IOException { out.write((value + "\r\n").getBytes(StandardCharsets.US_ASCII)); out.flush(); }
    private void run() {
        int delay = 2;
        while (!closed.get()) {
            try (Socket open = new Socket()) {
                socket = open; listener.state("Bağlanıyor…", false);
                // The 250 ms read timeout wakes the loop even when nothing arrives, so the timers
                // are checked and the queue is drained regularly.
                open.connect(new InetSocketAddress(host, port), 8000); open.setSoTimeout(250); open.setTcpNoDelay(true);
                var in = open.getInputStream(); var out = open.getOutputStream(); var line = new ByteArrayOutputStream(); var buffer = new byte[8192];
                var started = System.nanoTime(); long lastRx = started; boolean requestedLogin = false;
                while (!closed.get()) {
                    try {
                        int n = in.read(buffer); if (n < 0) throw new IOException("Sunucu bağlantıyı kapattı"); lastRx = System.nanoTime();
                        for (int i = 0; i < n; i++) {
                            if (buffer[i] == '\n') {
                                // Bytes are collected until a newline and decoded as UTF-8; a line
                                // longer than 65536 bytes fails the connection.
                                var text = new String(line.toByteArray(), StandardCharsets.UTF_8).replace("\r", "");
                                line.reset();
                                // The login goes out after the server's first comment line.
                                if (text.startsWith("#") && !requestedLogin) { write(out, AprsProtocol.login(call, pass, filter)); requestedLogin = true; }
                                if (text.startsWith("# logresp")) {
                                    verified = AprsProtocol.verified(text, call);
                                    // A pass of "-1" allows an unverified, listen-only session;
                                    // otherwise the client closes for good, and the break leaves
                                    // the byte loop so the closed flag then ends both outer loops.
                                    if (!verified && !pass.equals("-1")) { listener.state("Passcode doğrulanamadı. Ayarları kontrol edin.", false); closed.set(true); break; }
                                    // A successful login resets the reconnect delay to 2 s.
                                    online = true; delay = 2; listener.state(verified ? "Bağlı · doğrulandı" : "Bağlı · yalnızca dinleme", verified);
                                } else if (!text.trim().isEmpty() && !text.startsWith("#") && online) listener.packet(text);
                            } else { line.write(buffer[i]); if (line.size() > 65536) throw new IOException("Sunucu satırı çok uzun"); }
                        }
                    } catch (SocketTimeoutException quiet) {}
                    long now = System.nanoTime();
                    // No logresp within 15 s, or no bytes at all for 120 s, counts as a failure
                    // and leads to a reconnect.
                    if (!online && now - started > 15_000_000_000L) throw new IOException("Giriş yanıtı alınamadı");
                    if (now - lastRx > 120_000_000_000L) throw new IOException("Sunucu yanıt vermiyor");
                    // At most 16 lines go out per pass; with 250 ms timeouts on an idle link, that
                    // is up to 64 lines a second.
                    for (int i = 0; i < 16 && !closed.get(); i++) {
                        String packet = outgoing.poll(); if (packet == null) break;
                        write(out, packet); listener.sent(packet);
                    }
                }
            } catch (Exception failure) { if (!closed.get()) listener.state("Bağlantı kesildi · " + delay + " sn sonra tekrar", false); } finally { verified = false; online = false; socket = null; outgoing.clear(); }
            if (closed.get()) break;
            // An interrupt during the wait ends the worker outright.
            try { Thread.sleep(delay * 1000L); } catch (InterruptedException stop) { return; }
            // Delays run 2, 4, 8, 16, then 30 s, because 16 × 2 = 32 is capped at 30.
            delay = Math.min(30, delay * 2);
        }
    }
}
