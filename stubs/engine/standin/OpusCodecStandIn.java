/*
 * Replaces the static OpusCodec methods under Robolectric: opusInit builds one Concentus VoIP
 * encoder with the given bitrate and complexity, shared by later calls. opusEncoder and
 * opusDecoder return false until that encoder exists, and on any I/O or codec error; the decoder
 * builds a fresh Concentus decoder for each file.
 */
package standin;

import com.pribelia.utils.OpusCodec;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Stand-in for the native Opus codec behind OpusCodec, which can't be had: a Robolectric shadow
 * that hands the work to the pure-Java codec Concentus. PCM is 16 kHz mono 16-bit little-endian,
 * coded in 20 ms frames (the last one padded with silence); the Opus file holds each packet after
 * its length, as a 2-byte big-endian count.
 */
@Implements(OpusCodec.class)
public class OpusCodecStandIn {
    private static final int SAMPLE_RATE = 16000;
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;
    private static final int MAX_PACKET = 1275;

    private static OpusEncoder encoder;

    @Implementation
    protected static boolean opusInit(int cbitrate, int cplxLevel) {
        try {
            encoder = new OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        } catch (OpusException e) {
            return false;
        }
        encoder.setBitrate(cbitrate);
        encoder.setComplexity(cplxLevel);
        return true;
    }

    @Implementation
    protected static boolean opusEncoder(String szPCMFileName, String szOpusFileName) {
        if (encoder == null) {
            return false;
        }
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(szPCMFileName));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(szOpusFileName)))) {
            byte[] pcm = new byte[FRAME_SAMPLES * 2];
            byte[] packet = new byte[MAX_PACKET];
            int read;
            while ((read = in.readNBytes(pcm, 0, pcm.length)) > 0) {
                Arrays.fill(pcm, read, pcm.length, (byte) 0);
                int length = encoder.encode(toSamples(pcm), 0, FRAME_SAMPLES, packet, 0, packet.length);
                out.writeShort(length);
                out.write(packet, 0, length);
            }
            return true;
        } catch (IOException | OpusException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean opusDecoder(String szSrcDecName, String szDestDecName) {
        if (encoder == null) {
            return false;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(szSrcDecName)));
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(szDestDecName))) {
            OpusDecoder decoder = new OpusDecoder(SAMPLE_RATE, 1);
            short[] samples = new short[FRAME_SAMPLES];
            byte[] packet = new byte[MAX_PACKET];
            while (true) {
                int length;
                try {
                    length = in.readUnsignedShort();
                } catch (EOFException end) {
                    return true;
                }
                in.readFully(packet, 0, length);
                int count = decoder.decode(packet, 0, length, samples, 0, FRAME_SAMPLES, false);
                for (int i = 0; i < count; i++) {
                    out.write(samples[i]);
                    out.write(samples[i] >> 8);
                }
            }
        } catch (IOException | OpusException e) {
            return false;
        }
    }

    private static short[] toSamples(byte[] pcm) {
        short[] samples = new short[pcm.length / 2];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
        }
        return samples;
    }
}
