/*
 * Checks the Homebrew encoding bit by bit, followed by a full login against the local servers that
 * Host starts. HomebrewFec.bits expands bytes into a list of bits, which bits() turns into a
 * string, so ranges of a 33-byte burst can be compared with patterns from hex48. await polls up to
 * 300 times with 50 ms sleeps, idling the main looper each round so the DmrService fields updated
 * through it become visible. Peer is a silent audio and listener pair, used to run a second
 * HomebrewSession on the same master.
 */
package com.obronex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomebrewTest {
    @Before public void setUp() { Host.setUp(); }

    private static DmrProtocol.Config config(String call, int id, String password) {
        // Port 62031 and target 28699 are fixed; the ninth argument is id * 100 + 1, so ID 2862001
        // gives 286200101, which the configuration test reads back at byte offset 4.
        return new DmrProtocol.Config("127.0.0.1", 62031, call, id, password, 28699, false, true, id * 100L + 1, 2, 1);
    }

    /**
     * Covers the bits from index from up to, but not including, index to.
     */
    private static String bits(byte[] data, int from, int to) {
        StringBuilder out = new StringBuilder();
        for (int bit : HomebrewFec.bits(data).subList(from, to)) out.append(bit);
        return out.toString();
    }

    /**
     * Twelve hex digits make six bytes, so the whole 48-bit pattern is returned.
     */
    private static String hex48(String hex) { return bits(java.util.HexFormat.of().parseHex(hex), 0, 48); }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Up to about 15 seconds; the final idle and assertion report the description if the
        // condition still fails.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, done.getAsBoolean());
    }

    @Test public void tablesMatchThePublishedCodewords() {
        assertArrayEquals(new int[]{0xB08E, 0xC0B8, 0x90A5, 0xD0D6}, new int[]{HomebrewTables.GOLAY[0x01],
            HomebrewTables.GOLAY[0x11], HomebrewTables.GOLAY[0x12], HomebrewTables.GOLAY[0xFF]});
        assertArrayEquals(new int[]{0x0273, 0x04E5, 0x11E2, 0xFE5B}, new int[]{HomebrewTables.QR[1],
            HomebrewTables.QR[2], HomebrewTables.QR[8], HomebrewTables.QR[0x7F]});
    }

    @Test public void burstsCarrySyncEmbAndTheirPayload() {
        // The header and the terminator differ only in the last argument; both are 33 bytes, which
        // is 264 bits.
        byte[] header = HomebrewFec.data(2862001, 28699, false, 1, false), end = HomebrewFec.data(2862001, 28699, false, 1, true);
        assertEquals(33, header.length);
        assertEquals(hex48("DFF57D75DF5D"), bits(header, 108, 156));
        assertEquals(hex48("DFF57D75DF5D"), bits(end, 108, 156));
        // Slot type: Golay word of CC 1 / data type 1 around the sync.
        int golay = HomebrewTables.GOLAY[0x11];
        // The 1 << 20 bit keeps leading zeros in the binary string, and substring(1) drops it. The
        // other 20 bits are 0x11, then the low byte of the Golay word, then its top four bits;
        // they are matched against the 10 bits before the sync and the 10 bits after it.
        assertEquals(Integer.toBinaryString(1 << 20 | 0x11 << 12 | (golay & 0xff) << 4 | golay >> 12).substring(1),
            bits(header, 98, 108) + bits(header, 156, 166));
        // BPTC(196,96): de-interleaved rows 0-8 hold the 96 LC bits after three reserved bits.
        List<Integer> plain = new ArrayList<>(), all = HomebrewFec.bits(header);
        // Removing the 68 bits of slot type and sync leaves the 196 bits of the BPTC block.
        all.subList(98, 166).clear();
        // Interleaved position = (1 + row * 15 + c) * 181 mod 196; row 0, column 0 maps to 181.
        // Nine rows of 11 data columns give 99 bits.
        for (int row = 0; row < 9; row++) for (int c = 0; c < 11; c++) plain.add(all.get((1 + row * 15 + c) * 181 % 196));
        assertArrayEquals(DmrProtocol.lc(2862001, 28699, false, false), HomebrewFec.bytes(plain.subList(3, 99)));

        byte[] voice = new byte[27];
        // The fixed seed makes the 27-byte payload the same on every run.
        new Random(7).nextBytes(voice);
        byte[] a = HomebrewFec.voice(voice, 0, 2862001, 28699, false, 1);
        assertEquals(hex48("755FD7DF75F7"), bits(a, 108, 156));
        assertArrayEquals(voice, HomebrewFec.extract(a));
        // Indexed by burst number; burst 0 carries a sync pattern, so only bursts 1 to 5 use this
        // table.
        int[] lcss = {0, 1, 3, 3, 2, 0};
        for (int slot = 1; slot <= 5; slot++) {
            byte[] burst = HomebrewFec.voice(voice, slot, 2862001, 28699, false, 1);
            // The 16-bit word is split into 8 bits before and 8 bits after the 32 bits between
            // positions 116 and 148; 0x10000 keeps its leading zeros, as on the slot-type check.
            assertEquals(Integer.toBinaryString(0x10000 | HomebrewTables.QR[1 << 3 | lcss[slot]]).substring(1),
                bits(burst, 108, 116) + bits(burst, 148, 156));
            assertArrayEquals(voice, HomebrewFec.extract(burst));
        }
    }

    @Test public void configurationHasTheFixedWidthFields() {
        byte[] packet = HomebrewFec.configuration(config("TA1OBX", 2862001, "x"));
        String text = new String(packet, StandardCharsets.US_ASCII);
        assertEquals(302, packet.length);
        assertEquals("RPTC", text.substring(0, 4));
        // 286200101 is the ninth configuration value for ID 2862001.
        assertEquals(286200101, ByteBuffer.wrap(packet).getInt(4));
        // The fixed-width slices are joined with "|" so that one comparison checks each width and
        // each padding.
        assertEquals("TA1OBX  |000000000|000000000|01|01|000.0000|0000.0000|000|4", String.join("|", text.substring(8, 16),
            text.substring(16, 25), text.substring(25, 34), text.substring(34, 36), text.substring(36, 38),
            text.substring(38, 46), text.substring(46, 55), text.substring(55, 58), text.substring(97, 98)));
        assertEquals("ObroNex Android", text.substring(58, 78).trim());
        assertEquals("ObroNex Android 0.2", text.substring(222, 262).trim());
        assertEquals("ObroNex", text.substring(262, 302).trim());
        // A nine-character call (suffix) still fits the 8-byte field.
        assertEquals(302, HomebrewFec.configuration(config("TA1ABCD-9", 2862001, "x")).length);
    }

    /** A second hotspot on the master: no microphone (silence bursts), no speaker. */
    static final class Peer implements DmrSession.Audio, DmrSession.Listener {
        final List<String> states = new ArrayList<>();
        public void startCapture(Consumer<short[]> sink) {}
        public void stopCapture() {}
        public void clear() {}
        public void play(short[] pcm) {}
        public void close() {}
        public synchronized void state(String text, boolean ready) { states.add(text); }
        public void stats(int packets, int frames) {}
        public void call(DmrProtocol.Call call) {}
        public void callEnd() {}
        public void tx(boolean active) {}
        public void notice(String text) {}
    }

    @Test public void loginReceivesACallFromAnotherPeerAndWrongPasswordIsRejected() throws Exception {
        Host.servers();
        DmrService dmr = Host.dmr;
        dmr.connect(config("TA1OBX", 2862001, "homebrew-secret"), 0, 0);
        await("ready", () -> dmr.ready);
        assertEquals("Bağlı · TG 28699", dmr.state);
        assertTrue(dmr.connectionReport().contains("CONNECTED"));

        Peer peer = new Peer();
        HomebrewSession other = new HomebrewSession(config("TA2DMR", 2863002, "homebrew-secret"), new NativeCodec(), peer, peer);
        other.start();
        // The second session logs in with its own callsign and ID but the same password, so the
        // master accepts both.
        await("second peer ready", other::isReady);
        assertTrue(other.ptt(true));
        await("RX row", () -> dmr.history.stream().anyMatch(row -> row.optInt("dmr_id") == 2863002));
        await("decoded", () -> dmr.decodedFrames > 0);
        other.ptt(false);
        // The test keeps this row object and polls it, rather than reading history again, while
        // waiting for the terminator to mark it completed.
        JSONObject row = dmr.history.get(dmr.history.size() - 1);
        assertEquals("RX", row.optString("direction"));
        assertEquals(28699, row.optInt("target"));
        assertFalse(row.optBoolean("private"));
        await("call ended by terminator", () -> row.optBoolean("completed"));
        other.close();
        dmr.changeTarget(2861, false);
        // The target change is confirmed only by the state text, which can lag behind the call,
        // hence the wait.
        await("target changed", () -> "Bağlı · TG 2861".equals(dmr.state));
        dmr.disconnect();

        // The same service is reused after disconnect, so the rejection must leave it inactive,
        // with a LOGIN_REJECTED report and a notice about the first login stage.
        dmr.connect(config("TA1OBX", 2862001, "yanlis-sifre"), 0, 0);
        await("rejected", () -> !dmr.active);
        assertTrue(dmr.connectionReport().contains("LOGIN_REJECTED"));
        assertTrue(dmr.notices.stream().anyMatch(n -> n.startsWith("Homebrew giriş aşaması 1 reddedildi")));
    }
}
