/*
 * Builds and checks the byte layouts used on the DMR link: an 18-byte little-endian frame header
 * around each payload, subscription and keepalive bodies, a SHA-256 challenge answer, 12-byte
 * link-control blocks with Reed-Solomon parity, and CSBK replies to private calls. All members are
 * static and keep no state. packet and parse mirror each other, so a header layout change must be
 * made in both. metadata turns a parsed Packet into a Call, and matches then decides whether that
 * Call concerns the configured operator or target. Config validates the connection settings when
 * it is built, so operator and target IDs are known to fit in 24 bits.
 */
package com.obronex.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public final class DmrProtocol {
    public static final byte[] SILENCE = {
            (byte) 0xb9, (byte) 0xe8, (byte) 0x81, 0x52, 0x61, 0x73, 0x00, 0x2a, 0x6b,
    };
    /**
     * Eight-byte signature that opens every frame and counts toward the 18-byte header; parse
     * rejects any frame whose first eight bytes differ from it.
     */
    private static final byte[] SIGN = "REWIND01".getBytes(StandardCharsets.US_ASCII);

    /**
     * Frame kind codes written to and read from the two bytes after the signature. audio treats
     * every kind from VOICE up to, but not including, 2343 as audio, so unnamed codes inside that
     * range also count.
     */
    public static final int KEEPALIVE = 0;
    public static final int CLOSE = 1;
    public static final int CHALLENGE = 2;
    public static final int VOICE = 2336;
    public static final int LC_HEADER = 2321;
    public static final int LC_END = 2322;
    public static final int CSBK = 2323;
    public static final int AUTH = 3;
    public static final int SUBSCRIBE = 2305;
    public static final int CANCEL = 2306;
    public static final int SUPER_HEADER = 2344;
    public static final int FAILURE = 2345;
    public static final int TEXT = 2576;

    private DmrProtocol() {
    }

    public record Config(String host, int port, String call, int operator, String password,
                  int target, boolean privateCall, boolean homebrew, long peer, int slot, int color) {
        /**
         * Compact constructor that rejects bad settings before the record exists, so any Config
         * instance holds in-range values. The checks call methods on host, call and password, so a
         * null in any of them throws NullPointerException rather than IllegalArgumentException.
         */
        public Config {
            if (!host.matches("[a-zA-Z0-9.-]{1,253}") || port < 1 || port > 65535) {
                throw new IllegalArgumentException("DMR sunucusu veya portu geçersiz.");
            }
            // The callsign is one to seven uppercase letters or digits with an optional
            // one-character dash suffix, e.g. ABC123-A. Operator and target must fit in 24 bits
            // (at most 16,777,215) because lc and privateAnswer store IDs with put24.
            if (!call.matches("[A-Z0-9]{1,7}(?:-[A-Z0-9])?") || operator < 1 || operator > 16_777_215
                    || target < 1 || target > 16_777_215) {
                throw new IllegalArgumentException("Çağrı işareti, DMR ID veya hedef geçersiz.");
            }
            if (password.isEmpty() || password.length() > 256 || password.contains("\n") || password.contains("\r")) {
                throw new IllegalArgumentException("Hotspot Security şifrenizi girin.");
            }
            // peer may use the full unsigned 32-bit range, which is why it is a long.
            if (slot < 1 || slot > 2 || color < 0 || color > 15 || peer < 1 || peer > 0xffff_ffffL) {
                throw new IllegalArgumentException("Slot, color code veya cihaz ID geçersiz.");
            }
        }

        /**
         * Keeps the password out of logs and error text, because the default record toString would
         * print every component, including it.
         */
        @Override
        public String toString() {
            return "DMRConfig[" + host + ":" + port + ", operator=" + operator + ", password=REDACTED]";
        }
    }

    /**
     * sequence is a long so the unsigned 32-bit header value is never read back as negative.
     */
    public record Packet(int kind, int flags, long sequence, byte[] payload) {}

    public record Call(int source, int target, boolean privateCall, boolean unknown) {}

    /**
     * Layout: signature (8 bytes), kind (2), flags (2, set to 1 when realtime and 0 otherwise),
     * the low 32 bits of sequence (4), payload length (2), then the payload, all little-endian. A
     * 9-byte payload therefore gives a 27-byte frame. The 4096 cap is the same limit parse
     * enforces.
     */
    public static byte[] packet(int kind, byte[] payload, long sequence, boolean realtime) {
        if (payload.length > 4096) {
            throw new IllegalArgumentException("DMR paket sınırı aşıldı.");
        }
        return ByteBuffer.allocate(18 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(SIGN).putShort((short) kind).putShort((short) (realtime ? 1 : 0))
                .putInt((int) sequence).putShort((short) payload.length).put(payload)
                .array();
    }

    /**
     * Returns null instead of throwing for malformed input: under 18 bytes, a length past the
     * array, a wrong signature, a declared size over 4096, or a size that does not exactly fill
     * the remaining bytes. Only the first length bytes are read, so callers can pass a reused
     * receive buffer.
     */
    public static Packet parse(byte[] data, int length) {
        if (length < 18 || length > data.length) {
            return null;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(data, 0, length).order(ByteOrder.LITTLE_ENDIAN);
        final byte[] sign = new byte[8];
        buffer.get(sign);
        if (!Arrays.equals(sign, SIGN)) {
            return null;
        }
        // The masks turn the signed shorts back into 0..65535, so kinds such as VOICE compare
        // correctly.
        final int kind = buffer.getShort() & 0xffff;
        final int flags = buffer.getShort() & 0xffff;
        final long sequence = Integer.toUnsignedLong(buffer.getInt());
        final int size = buffer.getShort() & 0xffff;
        // Both trailing and missing bytes fail this check; e.g. a 27-byte datagram must declare
        // size 9.
        if (size > 4096 || 18 + size != length) {
            return null;
        }
        final byte[] payload = new byte[size];
        buffer.get(payload);
        return new Packet(kind, flags, sequence, payload);
    }

    /**
     * Eight-byte body: a little-endian type word, 5 when privateCall and 7 otherwise, then the
     * target ID. metadata reads SUPER_HEADER payloads using the same two type values.
     */
    public static byte[] subscription(int target, boolean privateCall) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(privateCall ? 5 : 7).putInt(target).array();
    }

    /**
     * Body is the operator ID in little-endian order, a '!' byte, then a fixed ASCII version
     * string. The 5 extra bytes allocated hold the ID and the marker.
     */
    public static byte[] keepalive(int operator) {
        final byte[] version = "ObroNex Android 0.2".getBytes(StandardCharsets.US_ASCII);
        return ByteBuffer.allocate(5 + version.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(operator).put((byte) '!').put(version).array();
    }

    /**
     * The answer is SHA-256 over the salt followed by the UTF-8 password bytes. The checked
     * exception from getInstance is rewrapped as IllegalStateException, since every Java platform
     * must provide SHA-256.
     */
    public static byte[] challenge(byte[] salt, String password) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads three bytes as an unsigned big-endian 24-bit value, unlike the little-endian frame
     * header; e.g. 0x12 0x34 0x56 gives 1193046.
     */
    public static int u24(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 16) | ((data[offset + 1] & 0xff) << 8)
                | (data[offset + 2] & 0xff);
    }

    /**
     * Inverse of u24. Bits above 24 in value are dropped, so IDs over 16,777,215 would wrap.
     */
    public static void put24(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >> 16);
        target[offset + 1] = (byte) (value >> 8);
        target[offset + 2] = (byte) value;
    }

    // Multiplication in GF(256) with the polynomial 0x11d.
    private static int multiply(int left, int right) {
        int value = 0;
        // Shift-and-add: each set bit of right XORs in the current left, and left doubles on every
        // step and is reduced once it passes 8 bits. E.g. multiply(0x80, 2): 0x80 doubles to
        // 0x100, XOR 0x11d gives 0x1d, and that is the result.
        while (right != 0) {
            if ((right & 1) != 0) {
                value ^= left;
            }
            left <<= 1;
            if ((left & 0x100) != 0) {
                left ^= 0x11d;
            }
            right >>= 1;
        }
        return value;
    }

    /**
     * Builds a 12-byte link-control block. Byte 0 is 3 for a private call and 0 otherwise, bytes
     * 1-2 stay zero, bytes 3-5 hold the target and 6-8 the source as big-endian 24-bit values, and
     * bytes 9-11 get parity. metadata reads type, target and source back from these same offsets.
     */
    public static byte[] lc(int source, int target, boolean privateCall, boolean terminator) {
        final byte[] lc = new byte[12];
        lc[0] = (byte) (privateCall ? 3 : 0);
        put24(lc, 3, target);
        put24(lc, 6, source);
        appendParity(lc, terminator);
        return lc;
    }

    // Writes the three Reed-Solomon parity bytes after the nine LC bytes, masked for header or terminator.
    public static void appendParity(byte[] lc, boolean terminator) {
        // Shift register over bytes 0-8 with generator coefficients 14, 56 and 64: each byte is
        // combined with the top register, then the registers shift down. Those bytes must be
        // filled before this call, and changing them later makes the parity wrong. The two masks
        // give headers and terminators different parity for identical data.
        int parity0 = 0;
        int parity1 = 0;
        int parity2 = 0;
        for (int index = 0; index < 9; index++) {
            final int data = (lc[index] & 0xff) ^ parity0;
            parity0 = parity1 ^ multiply(14, data);
            parity1 = parity2 ^ multiply(56, data);
            parity2 = multiply(64, data);
        }
        final int mask = terminator ? 153 : 150;
        lc[9] = (byte) (parity0 ^ mask);
        lc[10] = (byte) (parity1 ^ mask);
        lc[11] = (byte) (parity2 ^ mask);
    }

    /**
     * CRC-16 with polynomial 0x1021 over the first ten bytes, most significant bit first, starting
     * from zero, then inverted and XORed with 0xa5a5. Callers store the result big-endian in bytes
     * 10-11, which lie outside the summed range, so the CRC can be recomputed on a filled block.
     */
    public static int csbkCrc(byte[] block) {
        int value = 0;
        for (int index = 0; index < 10; index++) {
            value ^= (block[index] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                value = (value & 0x8000) != 0 ? ((value << 1) ^ 0x1021) : (value << 1);
                // Keeps the register 16 bits wide; otherwise the int shift would carry bits
                // upward.
                value &= 0xffff;
            }
        }
        return (value ^ 0xffff) ^ 0xa5a5;
    }

    /**
     * Accepts a 10- or 12-byte CSBK addressed to own from a different nonzero source, and returns
     * a 12-byte reply carrying its own CRC, or null when the block does not qualify. The reply
     * swaps roles: bytes 4-6 get the requester, bytes 7-9 get own, byte 2 is copied and byte 3 is
     * set to 0x20.
     */
    public static byte[] privateAnswer(byte[] payload, int own) {
        if (payload.length != 10 && payload.length != 12) {
            return null;
        }
        // Requires byte 0 to be 0x84, bytes 1 and 3 to be zero, bit 0x40 of byte 2 to be clear,
        // the destination to equal own, and a source that is nonzero and not own.
        boolean valid = (payload[0] & 0xff) == 0x84 && payload[1] == 0
                && (payload[2] & 0x40) == 0 && payload[3] == 0
                && u24(payload, 4) == own && u24(payload, 7) >= 1 && u24(payload, 7) != own;
        if (!valid) {
            return null;
        }
        // A 10-byte block or an all-zero CRC field is accepted without a check. Only a nonzero
        // trailing pair must equal csbkCrc.
        if (payload.length == 12 && (payload[10] != 0 || payload[11] != 0)) {
            int received = ((payload[10] & 0xff) << 8) | (payload[11] & 0xff);
            if (csbkCrc(payload) != received) {
                return null;
            }
        }
        final byte[] answer = new byte[12];
        answer[0] = (byte) 0x85;
        answer[2] = payload[2];
        answer[3] = 0x20;
        put24(answer, 4, u24(payload, 7));
        put24(answer, 7, own);
        final int crc = csbkCrc(answer);
        answer[10] = (byte) (crc >> 8);
        answer[11] = (byte) crc;
        return answer;
    }

    /**
     * Reads caller and destination from a 9- or 12-byte LC_HEADER (type 3 private, type 0 not,
     * big-endian 24-bit IDs) or from a SUPER_HEADER whose first three little-endian ints are type,
     * source and target (5 private, 7 not). Any other kind, size or type, or a set 0x40 bit in
     * byte 2, gives null.
     */
    public static Call metadata(Packet packet) {
        final byte[] payload = packet.payload();
        if (packet.kind() == LC_HEADER && (payload.length == 9 || payload.length == 12)
                && (payload[2] & 0x40) == 0) {
            final int type = payload[0] & 0x3f;
            if (type == 0 || type == 3) {
                return new Call(u24(payload, 6), u24(payload, 3), type == 3, false);
            }
        } else if (packet.kind() == SUPER_HEADER && payload.length >= 12) {
            final ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
            final int type = buffer.getInt();
            final int source = buffer.getInt();
            final int target = buffer.getInt();
            if (type == 5 || type == 7) {
                return new Call(source, target, type == 5, false);
            }
        }
        return null;
    }

    /**
     * True for kinds 2336 through 2342 inclusive, that is VOICE and the six codes after it.
     */
    public static boolean audio(int kind) {
        return kind >= VOICE && kind < 2343;
    }

    /**
     * A private call matches only when addressed to own, whatever mode the session uses. A
     * non-private call matches only when the session is not private and the target equals the
     * configured one. Null calls and IDs outside 1..16,777,215 never match; e.g. a group call to
     * 91 matches (own, 91, false) but not (own, 91, true).
     */
    public static boolean matches(Call call, int own, int target, boolean privateCall) {
        return call != null && call.source() > 0 && call.source() <= 16_777_215
                && call.target() > 0 && call.target() <= 16_777_215
                && (call.privateCall() ? call.target() == own
                : !privateCall && call.target() == target);
    }
}
