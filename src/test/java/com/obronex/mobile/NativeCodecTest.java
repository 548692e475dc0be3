/*
 * Checks that NativeCodec turns 160-sample PCM frames into 9-byte frames and back, comparing
 * decoded energy for a tone against silence. It also checks the errors for wrong frame sizes and
 * for use after close. roundTrip feeds the same frame ten times and measures only the later five,
 * after the codec has settled.
 */
package com.obronex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeCodecTest {
    @Before public void setUp() { Host.setUp(); }

    /** Root mean square of the last five decoded frames of ten, after the codec has settled. */
    static double roundTrip(NativeCodec codec, short[] pcm) {
        double sum = 0;
        for (int frame = 0; frame < 10; frame++) {
            byte[] coded = codec.encode(pcm);
            assertEquals(9, coded.length);
            short[] out = codec.decode(coded);
            assertEquals(160, out.length);
            if (frame >= 5) for (short sample : out) sum += sample * (double) sample;
        }
        // Five measured frames of 160 samples give the 800 in the mean.
        return Math.sqrt(sum / 800);
    }

    static short[] tone(int frame) {
        short[] pcm = new short[160];
        // A 1000 Hz sine with amplitude 8000 at 8000 samples per second, 8 samples per cycle; the
        // frame number continues the phase across frames.
        for (int i = 0; i < 160; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (frame * 160 + i) / 8000.0));
        return pcm;
    }

    @Test public void toneComesBackWithEnergyAndSilenceStaysNearSilence() {
        try (NativeCodec codec = new NativeCodec()) {
            double tone = roundTrip(codec, tone(0));
            // Both directions are reset so the tone's state does not carry into the silence
            // measurement.
            codec.resetTx(); codec.resetRx();
            double silence = roundTrip(codec, new short[160]);
            assertTrue("tone rms " + tone, tone > 300);
            assertTrue("silence rms " + silence, silence < 50);
        }
    }

    @Test public void wrongFrameSizesThrowAndAClosedCodecRefuses() {
        NativeCodec codec = new NativeCodec();
        assertThrows(IllegalStateException.class, () -> codec.encode(new short[159]));
        assertThrows(IllegalStateException.class, () -> codec.decode(new byte[8]));
        codec.close();
        // A second close must not throw; only encode and decode refuse afterwards.
        codec.close();
        assertThrows(IllegalStateException.class, () -> codec.encode(new short[160]));
        assertThrows(IllegalStateException.class, () -> codec.decode(new byte[9]));
    }
}
