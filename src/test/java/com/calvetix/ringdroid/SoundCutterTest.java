/*
 * Tests SoundCutter.cut on inputs built in a temporary folder. These are a synthetic MP3 whose
 * frames carry their index, a WAV whose samples carry their number, and spans or file kinds that
 * cut must refuse. The cut helper writes to "out" plus the input name and reads the result back
 * little-endian so WAV header fields can be read with getInt.
 */
package com.calvetix.ringdroid;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static java.nio.ByteOrder.LITTLE_ENDIAN;
import static org.junit.Assert.*;

public class SoundCutterTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /** n MPEG1 Layer III frames of 26.12 ms, 417 bytes (418 the padded one), numbered in byte 4. */
    public static byte[] mp3(int n, int padded) {
        // One extra byte only when a frame is padded; for example, mp3(10, 1) gives 4170 + 1 =
        // 4171 bytes.
        ByteBuffer out = ByteBuffer.allocate(n * 417 + (padded < 0 ? 0 : 1));
        for (int i = 0; i < n; i++) {
            // 0x92 is 0x90 with the MPEG padding bit set.
            out.put(new byte[]{-1, -5, (byte) (i == padded ? 0x92 : 0x90), 0, (byte) i});
            // The 5 bytes just written plus 412 (or 413) make 417 (or 418); the skipped bytes stay
            // zero from allocate.
            out.position(out.position() + (i == padded ? 413 : 412));
        }
        return out.array();
    }

    private File file(String name, byte[] data) throws IOException {
        return Files.write(new File(folder.getRoot(), name).toPath(), data).toFile();
    }

    private ByteBuffer cut(File in, long start, long end) throws IOException {
        File out = new File(folder.getRoot(), "out" + in.getName());
        SoundCutter.cut(in, out, start, end);
        return ByteBuffer.wrap(Files.readAllBytes(out.toPath())).order(LITTLE_ENDIAN);
    }

    @Test
    public void mp3KeepsTheWholeFramesThatStartInTheSpan() throws IOException {
        // frames start at 0, 26.1, 52.2, 78.4, 104.5 ms: 1 (padded) to 3 are kept
        byte[] b = cut(file("a.mp3", mp3(10, 1)), 26, 79).array();
        assertEquals(418 + 417 + 417, b.length);
        // The output opens on frame 1 (418 bytes), so the index bytes sit at 4, 418 + 4 = 422 and
        // 835 + 4 = 839.
        assertArrayEquals(new byte[]{1, 2, 3}, new byte[]{b[4], b[422], b[839]});
    }

    @Test
    public void wavKeepsWholeSamplesUnderANewHeader() throws IOException {
        // 11025 Hz 16-bit stereo, each 4-byte sample holding its number, a LIST chunk before the data
        ByteBuffer in = ByteBuffer.allocate(56 + 44100).order(LITTLE_ENDIAN);
        // 0x20001 packs PCM format 1 with 2 channels; 0x100004 packs block align 4 with 16 bits;
        // header to data is 56 bytes.
        in.put("RIFF....WAVEfmt ".getBytes()).putInt(16).putInt(0x20001).putInt(11025).putInt(44100)
                .putInt(0x100004).put("LIST\4\0\0\0INFOdata".getBytes()).putInt(44100);
        for (int i = 0; i < 11025; i++) in.putInt(i);
        // samples 2756.25 to 5512.5 become 2756 to 5512
        ByteBuffer b = cut(file("a.wav", in.array()), 250, 500);
        // 5512 - 2756 = 2756 samples of 4 bytes; a 44-byte output header with no LIST puts sample
        // 2756 at offset 44.
        assertEquals(36 + 4 * 2756, b.getInt(4));
        assertEquals(4 * 2756, b.getInt(40));
        assertEquals(2756, b.getInt(44));
    }

    @Test
    public void refusesBadSpansAndOtherKinds() throws IOException {
        File in = file("a.mp3", mp3(10, -1));
        assertThrows(IllegalArgumentException.class, () -> cut(in, 100, 50));
        // Ten frames last about 261 ms, so this span lies past the end.
        assertThrows(IOException.class, () -> cut(in, 300, 400));
        assertThrows(IOException.class, () -> cut(file("a.ogg", new byte[1]), 0, 100));
    }
}
