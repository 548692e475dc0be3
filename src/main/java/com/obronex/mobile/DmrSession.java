/*
 * Runs one DMR voice session over a connected UDP socket on a dedicated worker thread, reporting
 * progress, calls, statistics and failures through a Listener. The worker connects, completes the
 * challenge handshake, subscribes to the operator's private ID and, for group calls, to the
 * talkgroup, then loops: it polls the socket every 10 ms, pings, enforces the link timeout,
 * applies queued target changes, starts or stops transmission and sends 60 ms voice bursts.
 * Callers interact only through volatile flags and two bounded queues: ptt() toggles held and
 * bumps holdEpoch, target() enqueues a change, and close() sets closed and interrupts the worker.
 * start() must be called once; the worker's finally block owns socket, audio and codec cleanup.
 */
package com.obronex.mobile;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class DmrSession implements AutoCloseable {
    /**
     * The worker's catch block reports one of these: ProtocolFailure carries its own reason,
     * UnknownHostException becomes ADDRESS_UNRESOLVED, other IOExceptions TRANSPORT_ERROR, and
     * anything else INTERNAL_ERROR.
     */
    public enum Failure { NONE, ADDRESS_UNRESOLVED, TRANSPORT_ERROR, LOGIN_REJECTED, LOGIN_TIMEOUT, SUBSCRIPTION_TIMEOUT, SESSION_EXPIRED, LINK_TIMEOUT, REMOTE_CLOSED, INTERNAL_ERROR }
    public enum Stage { IDLE, STARTING, CONNECTING, IDENTIFYING, AUTHENTICATING, CONFIGURING, SUBSCRIBING, CONNECTED, FAILED, DISCONNECTED }

    /**
     * Every callback is invoked from the worker thread, or from whichever thread calls close().
     */
    public interface Listener {
        default void failure(Failure failure) {}
        default void stage(Stage stage) {}
        void state(String text, boolean ready);
        void stats(int packets, int frames);
        default void receiveStats(ReceiveStats stats) {}
        void call(DmrProtocol.Call call);
        void callEnd();
        void tx(boolean active);
        void notice(String text);
    }

    /**
     * decode turns one 9-byte AMBE+2 frame into PCM and encode does the reverse; the reset methods
     * are called when a call or transmission starts, or after a large sequence gap.
     */
    public interface Codec extends AutoCloseable {
        short[] decode(byte[] frame);
        byte[] encode(short[] pcm);
        void resetRx();
        void resetTx();
        @Override void close();
    }

    public interface Audio extends AutoCloseable {
        void startCapture(Consumer<short[]> sink);
        /** Refuses to start capture when {@code validated} reports the hold is no longer valid. */
        default void startCapture(Consumer<short[]> sink, BooleanSupplier validated) {
            if (!validated.getAsBoolean()) throw new CaptureUnavailable("Mikrofon hazırlığı iptal edildi.");
            startCapture(sink);
        }
        void stopCapture();
        void clear();
        void play(short[] pcm);
        @Override void close();
    }

    /**
     * A snapshot of the volatile counters, taken field by field, so the four values need not come
     * from the same instant.
     */
    public record ReceiveStats(int packets, int frames, int audioPackets, int privateAnswers) {}

    public static final class CaptureUnavailable extends IllegalStateException {
        public CaptureUnavailable(String message) { super(message); }
    }

    protected final DmrProtocol.Config config;
    protected final Codec codec;
    protected final Audio audio;
    protected final Listener listener;

    private final Thread worker;

    /**
     * These flags are written by caller threads and read by the worker, or the other way round, so
     * they are volatile.
     */
    protected volatile boolean closed;
    protected volatile boolean ready;
    protected volatile boolean held;
    protected volatile boolean transmitting;
    protected volatile int target;
    protected volatile boolean privateMode;
    protected volatile DatagramSocket socket;
    private final Object pttLock = new Object();
    /**
     * Incremented on every release and on a press that was not already held. Capture callbacks
     * remember the epoch they started under, so frames from an earlier hold are dropped once the
     * value moves on.
     */
    private volatile long holdEpoch;
    private boolean started;
    /**
     * Holds captured PCM buffers waiting for encoding. offer() is used, so buffers beyond 30 are
     * discarded instead of blocking the audio thread.
     */
    private final ArrayBlockingQueue<short[]> capture = new ArrayBlockingQueue<>(30);
    /**
     * Pending target changes as {id, privateCall ? 1 : 0}, drained one per loop pass by the
     * worker.
     */
    private final ArrayBlockingQueue<int[]> commands = new ArrayBlockingQueue<>(8);
    /**
     * Time in ms of the last kind-0 packet received. The main loop fails the link when it is more
     * than 20 s old.
     */
    protected long lastKeepalive;
    /**
     * Separate sequence counters: rt numbers realtime (voice and call-control) packets, seq
     * numbers everything else.
     */
    private long seq;
    private long rt;
    private volatile int packets, frames;
    private volatile int audioPackets;
    private volatile int privateAnswers;

    protected DmrProtocol.Call receiving;
    protected boolean blocked;
    /**
     * lastAudio is the sequence of the last decoded burst, or -1 when gap tracking must restart.
     * lastRx is when any receive activity last arrived and drives the 1.5 s stale-call timeout.
     */
    private long lastAudio = -1, lastRx;
    private int channel = -1;
    private static final long FRAME_GAP_MS = 1_500;

    /**
     * Only builds the worker thread; no network or audio work happens until start().
     */
    public DmrSession(DmrProtocol.Config config, Codec codec, Audio audio, Listener listener) {
        this.config = config;
        this.codec = codec;
        this.audio = audio;
        this.listener = listener;
        target = config.target();
        privateMode = config.privateCall();
        worker = new Thread(this::run, "ObroNex-DMR");
    }

    protected void stage(Stage stage) { listener.stage(stage); }
    public ReceiveStats receiveStats() {
        return new ReceiveStats(packets, frames, audioPackets, privateAnswers);
    }
    public boolean currentPrivate() { return privateMode; }
    public int currentTarget() { return target; }
    private void reportStats() {
        ReceiveStats stats = receiveStats();
        listener.stats(stats.packets(), stats.frames());
        listener.receiveStats(stats);
    }

    /**
     * Synchronized with close(), so a session closed first cannot start, and started reliably
     * tells close() whether the worker will release the resources.
     */
    public synchronized void start() {
        if (closed) throw new IllegalStateException("DMR oturumu kapalı.");
        started = true;
        worker.start();
    }

    /** Returns false when a press is refused because the session is not ready. */
    public boolean ptt(boolean down) {
        if (!down) held = false;
        synchronized (pttLock) {
            if (down) {
                if (!ready || closed) return false;
                if (!held) holdEpoch++;
                held = true;
            } else {
                holdEpoch++;
                held = false;
                audio.stopCapture();
                capture.clear();
            }
        }
        return true;
    }

    /**
     * True only while the press that produced epoch is still the current one; a release, a close
     * or a newer press makes it false.
     */
    private boolean captureHeld(long epoch) { return held && !closed && holdEpoch == epoch; }

    /**
     * The ID must fit in 24 bits (1 to 0xFFFFFF). Any transmission is released first. If 8 changes
     * are already queued, the request fails instead of blocking.
     */
    public void target(int id, boolean privateCall) {
        if (id < 1 || id > 0xFFFFFF) throw new IllegalArgumentException("DMR hedefi geçersiz.");
        ptt(false);
        if (!commands.offer(new int[]{id, privateCall ? 1 : 0}))
            throw new IllegalStateException("Hedef değişikliği bekliyor.");
    }

    public boolean isReady() { return ready && !closed; }
    public boolean isPttHeld() { return held && !closed; }

    /** Waits for the worker thread; returns true once it has stopped. */
    public boolean awaitStopped(long timeoutMs) throws InterruptedException {
        worker.join(timeoutMs);
        return !worker.isAlive();
    }

    /**
     * Interrupting the worker is not what stops the loop; it ends when it next checks closed,
     * within about one 10 ms receive timeout. If start() was never called, no finally block will
     * run, so audio and codec are closed here.
     */
    @Override public synchronized void close() {
        ptt(false);
        closed = true;
        ready = false;
        worker.interrupt();
        if (!started) {
            audio.close();
            codec.close();
        }
    }

    protected long now() { return System.nanoTime() / 1_000_000L; }
    protected void packetReceived() { packets++; }

    /**
     * Each call consumes the next number from the counter matching realtime, so the two streams
     * are numbered independently.
     */
    protected void send(int kind, byte[] payload, boolean realtime) throws IOException {
        long sequence = realtime ? rt++ : seq++;
        byte[] packet = DmrProtocol.packet(kind, payload, sequence, realtime);
        socket.send(new DatagramPacket(packet, packet.length));
    }

    private void keepalive() throws IOException { send(DmrProtocol.KEEPALIVE, DmrProtocol.keepalive(config.operator()), false); }

    /**
     * A new 8192-byte buffer is allocated per call. A 10 ms socket timeout returns null, which
     * callers treat as "nothing yet". Any kind-0 packet refreshes lastKeepalive here, so every
     * receive loop keeps the link alive. Kinds 1 and 2345 always abort: before ready they count as
     * a login rejection, afterwards as the remote closing.
     */
    protected DmrProtocol.Packet receive() throws IOException {
        byte[] buffer = new byte[8192];
        DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
        try { socket.receive(datagram); } catch (SocketTimeoutException ignored) { return null; }
        DmrProtocol.Packet packet = DmrProtocol.parse(buffer, datagram.getLength());
        if (packet != null) {
            packetReceived();
            if (packet.kind() == DmrProtocol.KEEPALIVE) lastKeepalive = now();
            if (packet.kind() == DmrProtocol.CLOSE || packet.kind() == DmrProtocol.FAILURE) {
                throw new ProtocolFailure(ready ? Failure.REMOTE_CLOSED : Failure.LOGIN_REJECTED,
                        "Master bağlantıyı reddetti veya kapattı. DMR ID ve Hotspot Security şifresini kontrol edin.");
            }
        }
        return packet;
    }

    /**
     * Sends a keepalive, answers a kind-2 packet with a 4-byte payload using the configured
     * password, then waits for a kind-0 reply. A kind-0 packet before any challenge does not
     * finish the handshake. Keepalives repeat every 4 s and the whole exchange gives up after 15
     * s.
     */
    protected void handshake() throws Exception {
        stage(Stage.IDENTIFYING);
        listener.state("Terminal kimliği doğrulanıyor…", false);
        keepalive();
        long deadline = now() + 15_000, nextKeepalive = now() + 4_000;
        boolean challenged = false;
        while (!closed) {
            DmrProtocol.Packet packet = receive();
            if (packet != null) {
                // A later kind-2 challenge is answered again, so repeated challenges just resend
                // the response.
                if (packet.kind() == DmrProtocol.CHALLENGE && packet.payload().length == 4) {
                    challenged = true;
                    stage(Stage.AUTHENTICATING);
                    listener.state("Hotspot Security şifresi doğrulanıyor…", false);
                    send(DmrProtocol.AUTH, DmrProtocol.challenge(packet.payload(), config.password()), false);
                } else if (packet.kind() == DmrProtocol.KEEPALIVE && challenged) {
                    lastKeepalive = now();
                    return;
                }
            }
            if (now() > deadline) {
                throw new ProtocolFailure(Failure.LOGIN_TIMEOUT, "UDP terminal yanıtı alınamadı. Sunucu ve 54006 portunu kontrol edin.");
            }
            if (now() > nextKeepalive) {
                keepalive();
                nextKeepalive = now() + 4_000;
            }
        }
        // Reached only when closed was set during the loop; run() suppresses the failure report
        // when closed.
        throw new InterruptedException();
    }

    /** Requests a subscription and waits for an empty or echoed reply from the server. */
    private void subscribe(int id, boolean privateCall) throws Exception {
        byte[] request = DmrProtocol.subscription(id, privateCall);
        send(DmrProtocol.SUBSCRIBE, request, false);
        long deadline = now() + 6_000, nextRetry = now() + 2_000;
        while (!closed) {
            DmrProtocol.Packet response = receive();
            if (response != null) {
                if (response.kind() == DmrProtocol.SUBSCRIBE
                        && (response.payload().length == 0 || Arrays.equals(response.payload(), request))) {
                    return;
                }
                if (response.kind() == DmrProtocol.CHALLENGE) {
                    throw new ProtocolFailure(Failure.SESSION_EXPIRED, "Oturumu yeniden açın.");
                }
                if (ready) handle(response);
            }
            if (now() > deadline) {
                throw new ProtocolFailure(Failure.SUBSCRIPTION_TIMEOUT, "Dinleme aboneliği onaylanmadı: " + id);
            }
            if (now() > nextRetry) {
                keepalive();
                send(DmrProtocol.SUBSCRIBE, request, false);
                nextRetry = now() + 2_000;
            }
        }
        throw new InterruptedException();
    }

    /**
     * The operator's own ID is always subscribed as private so private calls reach it; a talkgroup
     * is added only in group mode.
     */
    protected void setup() throws Exception {
        subscribe(config.operator(), true);
        if (!privateMode) subscribe(target, false);
    }

    /** Subscribes to the new destination and drops the previous talkgroup subscription. */
    protected void changeTarget(int id, boolean privateCall) throws Exception {
        stage(Stage.SUBSCRIBING);
        ready = false;
        ptt(false);
        if (!privateCall) subscribe(id, false);
        if (!privateMode && (privateCall || id != target)) {
            send(DmrProtocol.CANCEL, DmrProtocol.subscription(target, false), false);
        }
        if (privateCall) subscribe(config.operator(), true);
        target = id;
        privateMode = privateCall;
        resetReceive();
        ready = true;
        stage(Stage.CONNECTED);
        listener.state("Bağlı · " + (privateMode ? "Özel " : "TG ") + target, true);
    }

    protected void beginTx() throws Exception { send(DmrProtocol.LC_HEADER, DmrProtocol.lc(config.operator(), target, privateMode, false), true); }
    protected void voiceTx(byte[] burst) throws Exception { send(DmrProtocol.VOICE, burst, true); }
    protected void endTx() throws Exception { send(DmrProtocol.LC_END, DmrProtocol.lc(config.operator(), target, privateMode, true), true); }
    protected void ping() throws Exception { keepalive(); }

    protected void goodbye() throws Exception { send(DmrProtocol.CLOSE, new byte[0], false); }

    /** Ends any call in progress and clears the receive state. */
    protected void resetReceive() {
        if (receiving != null) listener.callEnd();
        receiving = null;
        blocked = false;
        lastAudio = -1;
        channel = -1;
        audio.clear();
    }

    /**
     * Metadata for another destination marks the stream blocked so its bursts are ignored. If the
     * current call is the placeholder made from audio alone, it is replaced without callEnd and
     * without resetting codec or audio, so the audio already playing continues. A different known
     * call ends the old one and restarts decoding.
     */
    protected void metadata(DmrProtocol.Call call) {
        if (!DmrProtocol.matches(call, config.operator(), target, privateMode)) {
            resetReceive();
            blocked = true;
            lastRx = now();
            return;
        }
        boolean promoted = receiving != null && receiving.unknown();
        if (receiving != null && !receiving.equals(call) && !promoted) listener.callEnd();
        if (receiving == null || !receiving.equals(call)) {
            if (!promoted) {
                codec.resetRx();
                audio.clear();
            }
            receiving = call;
            listener.call(call);
        }
        blocked = false;
        lastAudio = -1;
        channel = -1;
        lastRx = now();
    }

    /**
     * Each burst is 27 bytes holding three 9-byte AMBE+2 frames; other lengths and anything received
     * while transmitting are ignored. Audio with no metadata yet starts an unknown placeholder
     * call.
     */
    protected void decodeBurst(byte[] burst, long sequence, int flags) {
        if (burst.length != 27 || transmitting) return;
        if (blocked) { lastRx = now(); return; }
        if (receiving == null) {
            codec.resetRx();
            audio.clear();
            receiving = new DmrProtocol.Call(0, 0, false, true);
            listener.call(receiving);
            lastAudio = -1;
            channel = -1;
        }
        // The low two flag bits pick the channel. A change of channel restarts gap tracking, so
        // the first burst after it is never gap-filled.
        int incomingChannel = flags & 3;
        if (channel != incomingChannel) {
            lastAudio = -1;
            channel = incomingChannel;
        }
        // Sequence gaps are tracked per channel: small gaps are filled with silence,
        // large ones reset the decoder.
        if (channel != 0 && lastAudio >= 0) {
            long delta = (sequence - lastAudio) & 0xffff_ffffL;
            if (delta == 0 || delta > Integer.MAX_VALUE) return;
            if (delta > 10) {
                codec.resetRx();
                audio.clear();
            } else {
                for (int missing = 1; missing < delta; missing++) {
                    for (int subframe = 0; subframe < 3; subframe++) {
                        audio.play(codec.decode(DmrProtocol.SILENCE));
                    }
                }
            }
        }
        audioPackets++;
        for (int offset = 0; offset < 27; offset += 9) {
            audio.play(codec.decode(Arrays.copyOfRange(burst, offset, offset + 9)));
            frames++;
        }
        lastAudio = sequence;
        lastRx = now();
    }

    /**
     * Carries the Failure that run() reports, so protocol errors are told apart from plain socket
     * IOExceptions.
     */
    protected static final class ProtocolFailure extends IOException {
        final Failure reason;
        ProtocolFailure(Failure reason, String message) { super(message); this.reason = reason; }
    }

    /**
     * A kind-2 packet in the steady state means the master wants to authenticate again, which ends
     * the session.
     */
    protected void handle(DmrProtocol.Packet packet) throws Exception {
        if (packet.kind() == DmrProtocol.CHALLENGE) throw new ProtocolFailure(Failure.SESSION_EXPIRED, "Master yeniden doğrulama istiyor. Yeniden bağlanın.");
        else if (packet.kind() == DmrProtocol.LC_HEADER || packet.kind() == DmrProtocol.SUPER_HEADER) metadata(DmrProtocol.metadata(packet));
        else if (packet.kind() == DmrProtocol.LC_END) {
            // A terminator with no active call only lifts a block. It ends the current call only
            // if that call is the unknown placeholder, or if the 24-bit fields at offsets 6 and 3
            // match its source and target.
            if (receiving == null) blocked = false;
            else if (receiving.unknown() || (packet.payload().length >= 9
                && DmrProtocol.u24(packet.payload(), 6) == receiving.source()
                && DmrProtocol.u24(packet.payload(), 3) == receiving.target())) {
                resetReceive();
            }
        } else if (DmrProtocol.audio(packet.kind())) decodeBurst(packet.payload(), packet.sequence(), packet.flags());
        else if (packet.kind() == DmrProtocol.CSBK && !held && !transmitting) {
            byte[] response = DmrProtocol.privateAnswer(packet.payload(), config.operator());
            if (response != null) {
                send(DmrProtocol.CSBK, response, true);
                privateAnswers++;
            }
        } else if (packet.kind() == DmrProtocol.TEXT) {
            // The password is masked before control characters become spaces and the text is cut
            // to 320 chars, so server text cannot echo the secret to the UI.
            String message = new String(packet.payload(), StandardCharsets.UTF_8)
                    .replace(config.password(), "[gizlendi]")
                    .replaceAll("[\\p{Cntrl}]", " ");
            listener.notice(message.substring(0, Math.min(message.length(), 320)));
        }
    }

    /**
     * While transmitting, packets are still received, counted and checked for rejection, but not
     * handled.
     */
    protected void receiveAndHandle() throws Exception {
        DmrProtocol.Packet packet = receive();
        if (packet != null && !transmitting) handle(packet);
    }

    /**
     * With the 10 ms socket timeout, each loop pass takes about 10 ms when idle, which limits how
     * precisely the timers below fire.
     */
    protected void run() {
        try {
            stage(Stage.CONNECTING);
            listener.state("DMR sunucusuna bağlanıyor…", false);
            socket = new DatagramSocket();
            socket.connect(new InetSocketAddress(config.host(), config.port()));
            socket.setSoTimeout(10);
            if (closed) return;
            handshake();
            // setup() always runs; in homebrew mode only the SUBSCRIBING stage report is skipped.
            if (!config.homebrew()) stage(Stage.SUBSCRIBING);
            setup();
            if (closed) return;
            // Restarted here so the 20 s link timeout counts from the moment the session became
            // ready.
            lastKeepalive = now();
            ready = true;
            stage(Stage.CONNECTED);
            listener.state("Bağlı · " + (privateMode ? "Özel " : "TG ") + target, true);
            // nextStats starts at 0, so stats are reported on the first pass.
            long nextPing = now() + 5_000, nextStats = 0, txStarted = 0, nextVoice = 0;
            long txEpoch = 0;
            while (!closed) {
                receiveAndHandle();
                long timestamp = now();
                if (timestamp >= nextPing) {
                    ping();
                    nextPing = timestamp + 5_000;
                }
                if (timestamp - lastKeepalive > 20_000)
                    throw new ProtocolFailure(Failure.LINK_TIMEOUT, "DMR sunucusu 20 saniyedir yanıt vermiyor.");
                int[] command = commands.poll();
                if (command != null) {
                    // A running transmission is ended before the change, so the terminator still
                    // carries the old destination.
                    if (transmitting) { audio.stopCapture(); endTx(); transmitting = false; listener.tx(false); }
                    changeTarget(command[0], command[1] == 1);
                }
                if (held && !transmitting) {
                    long epoch;
                    // The epoch is read under the lock, so it belongs to the press that set held.
                    synchronized (pttLock) { epoch = holdEpoch; }
                    if (captureHeld(epoch)) {
                        capture.clear();
                        codec.resetTx();
                        resetReceive();
                        try {
                            // Both the sink and the start check are tied to this epoch. If the
                            // press is released or repeated while capture starts, its PCM is
                            // dropped and transmission does not begin.
                            audio.startCapture(pcm -> { if (captureHeld(epoch)) capture.offer(pcm); }, () -> captureHeld(epoch));
                        } catch (CaptureUnavailable unavailable) {
                            // held is cleared only if no newer press happened meanwhile, so a
                            // fresh press is not cancelled by an earlier failure.
                            synchronized (pttLock) { if (holdEpoch == epoch) held = false; }
                            capture.clear();
                            audio.stopCapture();
                            listener.notice(unavailable.getMessage());
                        }
                        if (captureHeld(epoch)) {
                            transmitting = true;
                            txEpoch = epoch;
                            txStarted = timestamp;
                            beginTx();
                            // Voice bursts go out every 60 ms, each packing three encoded frames.
                            nextVoice = timestamp + 60;
                            listener.tx(true);
                        } else {
                            audio.stopCapture();
                        }
                    }
                }
                if (transmitting) {
                    // Caps a transmission at 180 s. ptt(false) bumps the epoch, so the check just
                    // below ends it in this same pass.
                    if (timestamp - txStarted >= 180_000) { ptt(false); listener.notice("PTT 180 saniyede durduruldu."); }
                    if (!captureHeld(txEpoch)) {
                        audio.stopCapture();
                        capture.clear();
                        endTx();
                        transmitting = false;
                        listener.tx(false);
                    } else if (timestamp >= nextVoice) {
                        byte[] burst = new byte[27];
                        for (int i = 0; i < 3; i++) {
                            // If fewer than three PCM buffers are queued, SILENCE fills the empty
                            // slots, so the burst cadence stays steady.
                            short[] pcm = capture.poll();
                            byte[] frame = pcm == null ? DmrProtocol.SILENCE : codec.encode(pcm);
                            System.arraycopy(frame, 0, burst, i * 9, 9);
                        }
                        // Rechecked because encoding may have overlapped a release; a burst is
                        // never sent for an ended hold.
                        if (captureHeld(txEpoch)) voiceTx(burst);
                        nextVoice = timestamp + 60;
                    }
                }
                // Drop a call whose terminator never arrived.
                if (receiving != null || blocked) {
                    // FRAME_GAP_MS also clears a blocked stream after 1.5 s of silence, so a new
                    // call can be accepted.
                    if (timestamp - lastRx > FRAME_GAP_MS) resetReceive();
                }
                if (timestamp >= nextStats) {
                    reportStats();
                    nextStats = timestamp + 1_000;
                }
            }
        } catch (Exception error) {
            // Failures that happen after close() are expected and not reported.
            if (!closed) {
                listener.failure(error instanceof ProtocolFailure failure ? failure.reason
                        : error instanceof UnknownHostException ? Failure.ADDRESS_UNRESOLVED
                        : error instanceof IOException ? Failure.TRANSPORT_ERROR : Failure.INTERNAL_ERROR);
                stage(Stage.FAILED);
                listener.state(error.getMessage() == null ? "DMR bağlantısı kesildi." : error.getMessage()
                    .replace(config.password(), "[gizlendi]"), false);
            }
        } finally {
            ready = false;
            ptt(false);
            // Only when the socket is still open, the terminator (if transmitting) and the goodbye
            // are sent on a best-effort basis; their errors are ignored so cleanup continues.
            try { if (socket != null && !socket.isClosed()) { if (transmitting) endTx(); goodbye(); } } catch (Exception ignored) {}
            transmitting = false;
            listener.tx(false);
            resetReceive();
            // The socket is closed before audio and codec, and the final stats and DISCONNECTED
            // stage are reported last, whether the loop ended by failure or by close().
            if (socket != null) socket.close();
            audio.close();
            codec.close();
            reportStats();
            stage(Stage.DISCONNECTED);
            listener.state("DMR bağlantısı kapalı", false);
        }
    }
}
