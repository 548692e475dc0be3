package com.obronex.mobile;

final class HomebrewTables {
    static final int[] GOLAY = new int[256], QR = new int[128];
}
