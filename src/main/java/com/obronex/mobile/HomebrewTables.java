package com.obronex.mobile;

final class HomebrewTables {
    static final int[] GOLAY = new int[256], QR = new int[128];

    // Golay(20,8): P0..P10 = d·x^11 mod 0xC75, P11 even parity; low byte P0..P7, bits 12-15 P8..P11.
    // QR(16,7): P0..P7 = d·x^8 mod 0x139, P8 even parity; QR[d] = d<<9 | parity.
    static {
        for (int d = 0; d < 256; d++) {
            int p = remainder(d << 11, 0xC75, 11), word = p << 1 | (Integer.bitCount(d) + Integer.bitCount(p)) & 1;
            GOLAY[d] = (word & 0xf) << 12 | word >> 4;
        }
        for (int d = 0; d < 128; d++) {
            int p = remainder(d << 8, 0x139, 8);
            QR[d] = d << 9 | p << 1 | (Integer.bitCount(d) + Integer.bitCount(p)) & 1;
        }
    }

    private static int remainder(int value, int poly, int degree) {
        for (int bit = 30; bit >= degree; bit--) if ((value >> bit & 1) != 0) value ^= poly << (bit - degree);
        return value;
    }
}
