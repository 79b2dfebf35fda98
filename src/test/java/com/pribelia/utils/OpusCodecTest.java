/*
 * Round-trip tests for OpusCodec: a synthetic two-tone PCM file is encoded, its size checked, then
 * decoded, and the pitch of each second is measured by counting sign changes. A second test
 * expects false from encoding or decoding files that are missing or malformed. Both tests call
 * opusInit before any encode or decode.
 */
package com.pribelia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OpusCodecTest {
    private static final int RATE = 16000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** One second of 440 Hz, then one of 1000 Hz: 16 kHz mono 16-bit little-endian. */
    private static byte[] twoTones() {
        // Two seconds of 16-bit samples need 2 * 2 * RATE = 64000 bytes, which the loop below
        // fills exactly.
        ByteBuffer pcm = ByteBuffer.allocate(4 * RATE).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 2 * RATE; i++) {
            int frequency = i < RATE ? 440 : 1000;
            // An amplitude of 8000 stays well inside the short range, so the cast never wraps.
            pcm.putShort((short) (8000 * Math.sin(2 * Math.PI * frequency * i / RATE)));
        }
        return pcm.array();
    }

    /** Sign changes per second in the given second of the PCM. */
    private static int crossings(short[] samples, int second) {
        int count = 0;
        // Starting one past the second's first sample compares only pairs inside that second,
        // 15999 of them; zero counts as non-negative.
        for (int i = second * RATE + 1; i < (second + 1) * RATE; i++) {
            if ((samples[i - 1] < 0) != (samples[i] < 0)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void encodesAndDecodesPcmFiles() throws Exception {
        File pcm = folder.newFile("in.pcm");
        File opus = new File(folder.getRoot(), "voice.opus");
        File decoded = new File(folder.getRoot(), "out.pcm");
        Files.write(pcm.toPath(), twoTones());

        assertTrue(OpusCodec.opusInit(24000, 5));
        assertTrue(OpusCodec.opusEncoder(pcm.getPath(), opus.getPath()));
        // For the 64000-byte input, the coded file must be under 8000 bytes.
        assertTrue(opus.length() < pcm.length() / 8);
        assertTrue(OpusCodec.opusDecoder(opus.getPath(), decoded.getPath()));

        assertEquals(pcm.length(), decoded.length());
        short[] samples = new short[2 * RATE];
        ByteBuffer.wrap(Files.readAllBytes(decoded.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        // A sine of f Hz changes sign 2f times a second, so 440 Hz gives about 880 and 1000 Hz
        // about 2000, within deltas of 20 and 40.
        assertEquals(880, crossings(samples, 0), 20);
        assertEquals(2000, crossings(samples, 1), 40);
    }

    @Test
    public void missingOrBrokenInputFails() throws Exception {
        File missing = new File(folder.getRoot(), "missing.pcm");
        File out = new File(folder.getRoot(), "out");
        File opus = folder.newFile("voice.opus");
        assertTrue(OpusCodec.opusInit(24000, 5));
        // A missing input must give false in both directions rather than an exception.
        assertFalse(OpusCodec.opusEncoder(missing.getPath(), out.getPath()));
        assertFalse(OpusCodec.opusDecoder(missing.getPath(), out.getPath()));

        // Five arbitrary bytes replace the empty file created above, and decoding them must fail
        // too.
        Files.write(opus.toPath(), new byte[]{0, 100, 1, 2, 3});
        assertFalse(OpusCodec.opusDecoder(opus.getPath(), out.getPath()));
    }
}
