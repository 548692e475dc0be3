/*
 * Runs a DMR link over a datagram socket by filling in DmrSession's protocol steps. handshake()
 * walks a three-stage login, resending each request on a 3-second deadline, while ping() and
 * goodbye() send short tagged packets. A transmission must begin with beginTx(), which picks a
 * random stream id and resets the counters that voiceTx() and endTx() then advance.
 * receiveAndHandle() filters incoming 55-byte DMRD packets by slot, source and call, follows one
 * stream at a time and passes each voice payload on for decoding with a sequence number that keeps
 * growing past 255.
 */
package com.obronex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

public final class HomebrewSession extends DmrSession {
    /**
     * The peer id as four big-endian bytes, appended to the login, password, ping and close
     * packets.
     */
    private final byte[] peer;
    private int stream;
    private int sequence;
    private int voiceIndex;
    /**
     * Receive state: the stream id being followed, the last 8-bit sequence seen (-1 before a
     * stream's first burst), and the running sequence passed to decodeBurst().
     */
    private int rxStream;
    private int rxLast = -1;
    private long expandedSeq;
    private boolean hasStream;

    public HomebrewSession(DmrProtocol.Config config, Codec codec, Audio audio, Listener listener) {
        super(config, codec, audio, listener);
        peer = ByteBuffer.allocate(4).putInt((int) config.peer()).array();
    }

    private byte[] concat(String tag, byte[]... parts) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            output.write(tag.getBytes(StandardCharsets.US_ASCII));
            for (byte[] part : parts) output.write(part);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return output.toByteArray();
    }

    private void raw(byte[] packet) throws IOException {
        socket.send(new DatagramPacket(packet, packet.length));
    }

    private byte[] read() throws IOException {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException idle) {
            return null;
        }
        packetReceived();
        // Trims the copy to the datagram's length; the 2048-byte buffer caps how much is kept.
        return Arrays.copyOf(buffer, packet.getLength());
    }

    private boolean starts(byte[] packet, String tag) {
        if (packet == null || packet.length < tag.length()) return false;
        for (int index = 0; index < tag.length(); index++) if (packet[index] != (byte) tag.charAt(index)) return false;
        return true;
    }

    @Override
    protected void handshake() throws Exception {
        stage(Stage.IDENTIFYING);
        byte[] request = concat("RPTL", peer);
        int step = 0;
        raw(request);
        long deadlineAt = now() + 3000L;
        int retry = 0;
        listener.state("Homebrew · cihaz kimliği doğrulanıyor…", false);
        while (!closed) {
            byte[] packet = read();
            // A rejection at any stage ends the login, and step names the stage in the message.
            if (starts(packet, "MSTNAK") || starts(packet, "MSTCL") || starts(packet, "RPTNAK")) {
                throw new ProtocolFailure(Failure.LOGIN_REJECTED,
                        "Homebrew giriş aşaması " + step + " reddedildi. Kimlik ve Hotspot Security ayarını kontrol edin.");
            }
            // Acknowledgements are exactly 10 bytes; at step 0, bytes 6 to 9 carry the seed that
            // DmrProtocol.challenge combines with the password.
            if (starts(packet, "RPTACK") && packet.length == 10) {
                if (step == 0) {
                    byte[] seed = Arrays.copyOfRange(packet, 6, 10);
                    request = concat("RPTK", peer, DmrProtocol.challenge(seed, config.password()));
                    retry = 0;
                    step = 1;
                    stage(Stage.AUTHENTICATING);
                    listener.state("Homebrew · şifre doğrulanıyor…", false);
                    raw(request);
                    deadlineAt = now() + 3000L;
                } else {
                    // Later acknowledgements must echo this peer id in bytes 6 to 9; any other is
                    // ignored, and continue also skips this pass's deadline check.
                    if (!Arrays.equals(Arrays.copyOfRange(packet, 6, 10), peer)) continue;
                    // An accepted password moves on to sending the configuration record; an
                    // accepted configuration ends the handshake.
                    if (step == 1) {
                        step = 2;
                        stage(Stage.CONFIGURING);
                        request = HomebrewFec.configuration(config);
                        listener.state("Homebrew · yapılandırma onaylanıyor…", false);
                        raw(request);
                        deadlineAt = now() + 3000L;
                        retry = 0;
                    } else return;
                }
            }
            // Each send gets 3000 ms; because ++retry >= 3 fails on the third expiry, a stage gets
            // three sends in all, about 9 seconds.
            if (now() > deadlineAt) {
                if (++retry >= 3) throw new ProtocolFailure(
                        Failure.LOGIN_TIMEOUT, "Homebrew sunucusu yanıt vermedi; aşama " + step);
                raw(request);
                deadlineAt = now() + 3000L;
            }
        }
        // Reached only when closed is set before the login completes.
        throw new InterruptedException();
    }

    @Override
    protected void setup() {
    }

    @Override
    protected void changeTarget(int nextTarget, boolean nextPrivate) {
        target = nextTarget;
        privateMode = nextPrivate;
        // Forgets the followed stream so the next burst for the new target starts a fresh receive.
        hasStream = false;
        resetReceive();
        listener.state("Bağlı · " + (privateMode ? "Özel " : "TG ") + target, true);
    }

    @Override
    protected void ping() throws Exception {
        raw(concat("RPTPING", peer));
    }

    @Override
    protected void goodbye() throws Exception {
        raw(concat("RPTCL", peer));
    }

    private void sendBurst(byte[] burst, int frameType) throws IOException {
        // sequence post-increments here and packet() keeps only its low byte, so it wraps after
        // 255.
        raw(HomebrewFec.packet(sequence++, config.operator(), target, config.peer(), config.slot(),
                privateMode, frameType, stream, burst));
    }

    @Override
    protected void beginTx() throws Exception {
        // Each transmission gets a new random stream id and restarts sequence and voiceIndex at 0;
        // voiceTx() and endTx() rely on these being set here first.
        stream = new SecureRandom().nextInt();
        voiceIndex = 0;
        sequence = 0;
        sendBurst(HomebrewFec.data(config.operator(), target, privateMode, config.color(), false), 0x21);
    }

    @Override
    protected void voiceTx(byte[] burst) throws Exception {
        // Bursts cycle through positions 0 to 5; the frame type is 0x10 for position 0 and the
        // position itself otherwise, so index 7 is position 1 with type 1.
        int slot = voiceIndex++ % 6;
        sendBurst(HomebrewFec.voice(burst, slot, config.operator(), target, privateMode, config.color()),
                slot == 0 ? 0x10 : slot);
    }

    @Override
    protected void endTx() throws Exception {
        // The closing data burst sets dataSync and frame type 0x22, the value receiveAndHandle()
        // treats as the end of a stream.
        sendBurst(HomebrewFec.data(config.operator(), target, privateMode, config.color(), true), 0x22);
    }

    @Override
    protected void receiveAndHandle() throws Exception {
        byte[] packet = read();
        if (starts(packet, "MSTPONG")) {
            lastKeepalive = now();
            return;
        }
        // Here a rejection or close means the server ended a link already established.
        if (starts(packet, "MSTNAK") || starts(packet, "MSTCL") || starts(packet, "RPTNAK")) {
            throw new ProtocolFailure(Failure.REMOTE_CLOSED, "DMR sunucusu bağlantıyı sonlandırdı.");
        }
        // Anything else that is not a 55-byte DMRD packet is dropped, as is all traffic while this
        // side is transmitting.
        if (packet == null || packet.length != 55 || !starts(packet, "DMRD") || transmitting) return;
        // Flag bits follow what packet() writes: 0x80 for slot 2 and 0x40 for a private call.
        int flags = packet[15] & 0xff;
        int slot = (flags & 0x80) != 0 ? 2 : 1;
        int source = DmrProtocol.u24(packet, 5);
        int destination = DmrProtocol.u24(packet, 8);
        boolean privateCall = (flags & 0x40) != 0;
        if (slot != config.slot()) return;
        // Echoes of this operator's own transmissions are skipped.
        if (source == config.operator()) return;
        if (!DmrProtocol.matches(new DmrProtocol.Call(source, destination, privateCall, false), config.operator(), target, privateMode)) return;
        int packetStream = ByteBuffer.wrap(packet).getInt(16);
        // Bit 0x20 marks bursts built by data(), which are never decoded; a low nibble of 2 (the
        // 0x22 that endTx() sends) on the followed stream ends it.
        if ((flags & 0x20) != 0) {
            if ((flags & 0x0f) == 2 && hasStream && rxStream == packetStream) { hasStream = false; resetReceive(); }
            return;
        }
        // A new stream id, or no receive in progress, restarts receive state and reports the call
        // details through metadata() once per stream.
        if (!hasStream || rxStream != packetStream || receiving == null) {
            resetReceive();
            metadata(new DmrProtocol.Call(source, destination, privateCall, false));
            rxStream = packetStream;
            hasStream = true;
            rxLast = -1;
            expandedSeq = 0;
        }
        int packetSequence = packet[4] & 0xff;
        // On a stream's first burst rxLast is -1, so expandedSeq stays 0.
        if (rxLast >= 0) {
            // delta is the forward distance modulo 256: 254 then 2 gives 4, so expandedSeq grows
            // by 4, while a repeat (0) or a step back such as 254 then 250 (252) is dropped.
            int delta = (packetSequence - rxLast) & 0xff;
            if (delta == 0 || delta > 127) return;
            expandedSeq += delta;
        }
        rxLast = packetSequence;
        // Bytes 20 to 52 are the 33-byte burst, and extract() strips its middle 48 bits to leave
        // the 27-byte voice payload.
        decodeBurst(HomebrewFec.extract(Arrays.copyOfRange(packet, 20, 53)), expandedSeq, 1);
    }
}
