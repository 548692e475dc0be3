/*
 * Builds and unpacks the 33-byte bursts and 55-byte DMRD datagrams that HomebrewSession exchanges,
 * plus the 302-byte RPTC configuration record. All coding works on lists of single 0/1 bits:
 * bits() and bytes() convert most significant bit first, and parity() XORs chosen bit positions.
 * data() lays out 98+10+48+10+98 bits and voice() 108+48+108 bits, 264 bits each. extract() drops
 * voice()'s 48 middle bits to recover the payload, and packet() wraps any burst with header
 * fields.
 */
package com.obronex.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class HomebrewFec {
    /**
     * Each row lists the positions in an 11-bit row whose XOR gives one check bit; data() uses the
     * first four rows and embedded() all five.
     */
    private static final int[][] H15 = {{0, 1, 2, 3, 5, 7, 8}, {1, 2, 3, 4, 6, 8, 9}, {2, 3, 4, 5, 7, 9, 10}, {0, 1, 2, 4, 6, 7, 10}, {0, 2, 5, 6, 8, 9, 10}};
    /**
     * Each row lists positions in a 9-bit column of the data() matrix; the four XORs become that
     * column's check bits.
     */
    private static final int[][] H13 = {{0, 1, 3, 5, 6}, {0, 1, 2, 4, 6, 7}, {0, 1, 2, 3, 5, 7, 8}, {0, 2, 4, 5, 8}};

    private HomebrewFec() {}

    /**
     * A byte of 0xA0 becomes 1,0,1,0,0,0,0,0.
     */
    static ArrayList<Integer> bits(byte[] data) {
        ArrayList<Integer> result = new ArrayList<>();
        for (byte value : data) for (int bit = 7; bit >= 0; bit--) result.add((value >> bit) & 1);
        return result;
    }

    static byte[] bytes(List<Integer> bits) {
        // Rounds up to whole bytes, so 10 bits give 2 bytes, and the unused low bits of the last
        // byte stay zero.
        byte[] result = new byte[(bits.size() + 7) / 8];
        for (int index = 0; index < bits.size(); index++) {
            result[index / 8] |= bits.get(index) << (7 - index % 8);
        }
        return result;
    }

    private static int[] parity(List<Integer> bits, int[][] matrix, int rows) {
        int[] result = new int[rows];
        for (int row = 0; row < rows; row++) {
            for (int column : matrix[row]) result[row] ^= bits.get(column);
        }
        return result;
    }

    public static byte[] data(int source, int target, boolean privateCall, int color, boolean dataSync) {
        ArrayList<Integer> bits = bits(DmrProtocol.lc(source, target, privateCall, dataSync));
        // Four leading zero bits before the nine 15-bit rows.
        for (int index = 0; index < 4; index++) bits.add(0, 0);
        // Row r spans indices 1+15r to 15+15r: 11 data bits, then four checks inserted right after
        // them, which pushes the remaining data forward so the next row's start again holds data.
        for (int row = 0; row < 9; row++) {
            int start = 1 + row * 15;
            int[] checks = parity(bits.subList(start, start + 11), H15, 4);
            for (int index = 0; index < checks.length; index++) bits.add(start + 11 + index, checks[index]);
        }
        // Adds four zero rows of 15 for the column checks; the writes below reach index 195, so
        // the list must hold 136 entries here, which a 12-byte LC gives (96 bits + 4 + 36 checks).
        for (int index = 0; index < 60; index++) bits.add(0);
        for (int column = 0; column < 15; column++) {
            ArrayList<Integer> extracted = new ArrayList<>();
            // Column c collects the bit at 1+c+15r from the nine data rows, and its four checks go
            // to rows 9 to 12 of that column.
            for (int row = 0; row < 9; row++) extracted.add(bits.get(1 + column + row * 15));
            int[] checks = parity(extracted, H13, 4);
            for (int row = 0; row < 4; row++) bits.set(1 + 135 + column + row * 15, checks[row]);
        }

        ArrayList<Integer> shuffled = new ArrayList<>(Collections.nCopies(196, 0));
        // 181 and 196 share no factor, so index*181 mod 196 hits each slot once; index 1 goes to
        // 181, index 2 to 166.
        for (int index = 0; index < 196; index++) shuffled.set(index * 181 % 196, bits.get(index));

        // Slot type: color code and data type, Golay protected.
        int payload = color << 4 | (dataSync ? 2 : 1);
        int cw = HomebrewTables.GOLAY[payload];
        // Builds a 20-bit word: payload in bits 12 to 19, the low byte of cw in bits 4 to 11, and
        // cw shifted right by 12 in the low bits.
        int info = (cw & 0xff) << 4 | payload << 12 | cw >> 12;
        ArrayList<Integer> protectedWord = new ArrayList<>();
        for (int shift = 19; shift >= 0; shift--) protectedWord.add((info >> shift) & 1);
        // Ten word bits go on each side of the fixed 48-bit pattern, between the two 98-bit halves
        // of the shuffled matrix.
        ArrayList<Integer> result = new ArrayList<>(shuffled.subList(0, 98));
        result.addAll(protectedWord.subList(0, 10));
        result.addAll(bits(new byte[]{(byte) 0xDF, (byte) 0xF5, 0x7D, 0x75, (byte) 0xDF, 0x5D}));
        result.addAll(protectedWord.subList(10, 20));
        result.addAll(shuffled.subList(98, 196));
        return bytes(result);
    }

    private static List<Integer> embedded(int source, int target, boolean privateCall) {
        // The LC is cut or zero-padded to 9 bytes (72 bits); its byte sum modulo 31 gives a 5-bit
        // checksum, so a sum of 100 yields 7, inserted as 0,0,1,1,1.
        byte[] lc = Arrays.copyOf(DmrProtocol.lc(source, target, privateCall, false), 9);
        int checksum = 0;
        for (byte value : lc) checksum += value & 0xff;
        checksum %= 31;
        ArrayList<Integer> bits = bits(lc);
        // Each insertion shifts later bits by one, so positions 11 apart put one checksum bit at
        // the end of the third through seventh 11-bit rows, 77 bits in all.
        int[] positions = {32, 43, 54, 65, 76};
        for (int index = 0; index < 5; index++) {
            bits.add(positions[index], (checksum >> (4 - index)) & 1);
        }
        ArrayList<Integer> block = new ArrayList<>();
        // Each of the seven 11-bit rows gains five checks from all H15 rows, giving a 7x16 block
        // of 112 bits.
        for (int start = 0; start < 77; start += 11) {
            List<Integer> row = bits.subList(start, start + 11);
            block.addAll(row);
            for (int check : parity(row, H15, 5)) block.add(check);
        }
        // An eighth row holds the XOR of each column, bringing the block to 128 bits.
        for (int column = 0; column < 16; column++) {
            int accumulator = 0;
            for (int row = 0; row < 7; row++) accumulator ^= block.get(row * 16 + column);
            block.add(accumulator);
        }
        ArrayList<Integer> result = new ArrayList<>();
        // Reading column by column interleaves the block; voice() takes 32 bits of it per burst
        // for slots 1 to 4.
        for (int column = 0; column < 16; column++) {
            for (int row = 0; row < 8; row++) result.add(block.get(row * 16 + column));
        }
        return result;
    }

    public static byte[] voice(byte[] payload, int slot, int source, int target, boolean privateCall, int color) {
        // slot is the burst's place in the six-burst cycle that HomebrewSession.voiceTx() counts.
        if (payload.length != 27 || slot < 0 || slot > 5) throw new IllegalArgumentException("DMR ses paketi geçersiz.");
        ArrayList<Integer> bits = bits(payload);
        ArrayList<Integer> shuffled = new ArrayList<>();
        // Slot 0 puts a fixed 48-bit pattern between the payload halves; the other slots wrap 32
        // embedded bits in 16 signalling bits.
        if (slot == 0) {
            shuffled.addAll(bits(new byte[]{0x75, 0x5F, (byte) 0xD7, (byte) 0xDF, 0x75, (byte) 0xF7}));
        } else {
            int lcss = new int[]{0, 1, 3, 3, 2, 0}[slot];
            // This equals color<<3 | lcss, so color 1 in slot 1 gives index 9.
            int payloadShort = ((color << 4) | (lcss << 1)) >> 1;
            int cw = HomebrewTables.QR[payloadShort];
            ArrayList<Integer> signalling = bits(new byte[]{(byte) (cw >> 8), (byte) cw});
            shuffled.addAll(signalling.subList(0, 8));
            // Slot 5 carries 32 zero bits instead of LC data.
            if (slot <= 4) shuffled.addAll(embedded(source, target, privateCall).subList((slot - 1) * 32, slot * 32));
            else shuffled.addAll(Collections.nCopies(32, 0));
            shuffled.addAll(signalling.subList(8, 16));
        }
        ArrayList<Integer> result = new ArrayList<>(bits.subList(0, 108));
        result.addAll(shuffled);
        result.addAll(bits.subList(108, 216));
        return bytes(result);
    }

    public static byte[] extract(byte[] payload) {
        if (payload.length != 33) throw new IllegalArgumentException();
        ArrayList<Integer> bits = bits(payload);
        // Keeps bits 0 to 107 and 156 to 263, skipping the 48 middle bits, which gives back the
        // 27-byte payload voice() was given.
        ArrayList<Integer> result = new ArrayList<>(bits.subList(0, 108));
        result.addAll(bits.subList(156, 264));
        return bytes(result);
    }

    public static byte[] packet(int sequence, int source, int target, long repeater, int slot,
            boolean privateCall, int frameType, int stream, byte[] dmrd) {
        if (dmrd.length != 33) throw new IllegalArgumentException();
        // Offsets: tag 0 to 3, sequence 4, source 5, target 8, repeater 11 to 14, flags 15, stream
        // 16 to 19, burst 20 to 52; bytes 53 and 54 stay zero.
        byte[] result = new byte[55];
        System.arraycopy("DMRD".getBytes(StandardCharsets.US_ASCII), 0, result, 0, 4);
        // Only the low 8 bits are kept, so sequence 256 is written as 0.
        result[4] = (byte) sequence;
        DmrProtocol.put24(result, 5, source);
        DmrProtocol.put24(result, 8, target);
        ByteBuffer.wrap(result).order(ByteOrder.BIG_ENDIAN).putInt(11, (int) repeater).putInt(16, stream);
        // 0x80 marks slot 2 and 0x40 a private call; frameType fills the rest, for example 0x21
        // for the header burst.
        result[15] = (byte) ((slot == 2 ? 0x80 : 0) | (privateCall ? 0x40 : 0) | frameType);
        System.arraycopy(dmrd, 0, result, 20, 33);
        return result;
    }

    public static byte[] configuration(DmrProtocol.Config config) {
        // The widths add up to 294 characters, which with the 4-byte tag and 4-byte peer fill the
        // 302-byte buffer exactly; precision limits truncate, so a call longer than 8 characters
        // is cut to 8.
        String details = String.format(Locale.ROOT,
                "%-8.8s%09d%09d%02d%02d%08.4f%09.4f%03d%-20.20s%-19.19s4%-124.124s%-40.40s%-40.40s", config.call(), 0, 0, 1, 1, 0d, 0d, 0,
                "ObroNex Android", "Native DMR voice", "", "ObroNex Android 0.2", "ObroNex");
        return ByteBuffer.allocate(302).put("RPTC".getBytes(StandardCharsets.US_ASCII))
                .putInt((int) config.peer()).put(details.getBytes(StandardCharsets.US_ASCII)).array();
    }
}
