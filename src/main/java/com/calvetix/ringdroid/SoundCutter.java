package com.calvetix.ringdroid;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Reads the length of MP3 and WAV files from their own headers and cuts a part out of them: MP3
 * at whole frames, WAV at whole samples. Other kinds throw an IOException.
 */
public class SoundCutter {
    /** Layer III bitrates in kbit/s by index: MPEG1, then MPEG2 and 2.5. */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /** MPEG1 sample rates by index; MPEG2 halves them and MPEG2.5 quarters them. */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    public static long durationMs(File file) throws IOException {
        // The kind comes from the name, so other kinds fail before the file is read.
        boolean mp3 = isMp3(file);
        byte[] data = readAll(file);
        if (mp3) {
            long duration = scanMp3(data, 0, 0, null);
            if (duration < 0) throw new IOException("No MP3 frames in " + file);
            return duration;
        }
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int[] chunks = wavChunks(buf);
        // The data size divided by the byte rate: 1764000 bytes at 176400 bytes/s gives 10000 ms.
        return chunks[2] * 1000L / buf.getInt(chunks[0] + 8);
    }

    /** Writes the part of in between startMs and endMs to out, in the same format. */
    public static void cut(File in, File out, long startMs, long endMs) throws IOException {
        // An empty or reversed range is a caller error, not a file error, so this throws an
        // unchecked exception.
        if (startMs >= endMs) throw new IllegalArgumentException("The start is not before the end");
        boolean mp3 = isMp3(in);
        byte[] data = readAll(in);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (mp3) {
            scanMp3(data, startMs, endMs, bytes);
            if (bytes.size() == 0) throw new IOException("No MP3 frames in the selection");
        } else {
            ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            int[] chunks = wavChunks(buf);
            int fmt = chunks[0];
            long sampleRate = buf.getInt(fmt + 4);
            int blockAlign = buf.getShort(fmt + 12);
            long frames = chunks[2] / blockAlign;
            // Milliseconds are turned into sample frames and clamped to the data: 1500 ms at 44100
            // Hz is frame 66150.
            long first = Math.min(startMs * sampleRate / 1000, frames);
            long last = Math.min(endMs * sampleRate / 1000, frames);
            // 44100 frames of 4 bytes each make 176400 bytes.
            int size = (int) (last - first) * blockAlign;
            if (size == 0) throw new IOException("No samples in the selection");
            // The canonical 44-byte header: RIFF, the 16 bytes of the original fmt chunk, data.
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size counts every byte after its first 8: the 36 header bytes plus the
            // data. The fmt body is copied from the source unchanged.
            header.put(ascii("RIFF")).putInt(36 + size).put(ascii("WAVEfmt ")).putInt(16)
                    .put(data, fmt, 16).put(ascii("data")).putInt(size);
            bytes.write(header.array());
            // The data starts at its chunk offset plus first * blockAlign, so the cut begins on a
            // whole frame.
            bytes.write(data, chunks[1] + (int) first * blockAlign, size);
        }
        // The output is built in memory first, so no file is created when the cut throws.
        try (OutputStream stream = new FileOutputStream(out)) {
            bytes.writeTo(stream);
        }
    }

    private static boolean isMp3(File file) throws IOException {
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".mp3")) return true;
        if (name.endsWith(".wav")) return false;
        throw new IOException("Not an MP3 or WAV file: " + file);
    }

    /**
     * Walks the MPEG Layer III frames after any ID3v2 tag, skipping bytes that are no frame header,
     * and copies to out (if not null) the frames that start in [startMs, endMs). Returns the
     * length of all frames in ms, or -1 if there are none.
     */
    private static long scanMp3(byte[] d, long startMs, long endMs, ByteArrayOutputStream out) {
        int pos = 0;
        if (d.length >= 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
            // The tag size is "syncsafe": 7 bits in each of 4 bytes, after the 10-byte header.
            pos = 10 + ((d[6] & 0x7F) << 21 | (d[7] & 0x7F) << 14 | (d[8] & 0x7F) << 7 | (d[9] & 0x7F));
        }
        double timeMs = 0;
        int frames = 0;
        while (pos + 4 <= d.length) {
            int b1 = d[pos + 1] & 0xFF, b2 = d[pos + 2] & 0xFF;
            int version = b1 >> 3 & 3; // 3 = MPEG1, 2 = MPEG2, 0 = MPEG2.5, 1 = reserved
            int bitrateIndex = b2 >> 4, rateIndex = b2 >> 2 & 3;
            // The header needs 11 sync bits, a version that is not reserved, layer bits 01 for
            // Layer III, a bitrate index that is neither free nor bad, and a sample-rate index
            // that is not reserved. Anything else moves on one byte to find the next sync.
            if ((d[pos] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1
                    || (b1 >> 1 & 3) != 1 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                pos++;
                continue;
            }
            boolean mpeg1 = version == 3;
            int rate = SAMPLE_RATES[rateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            // Bytes per frame: MPEG1 at 128 kbit/s and 44100 Hz gives 144 * 128000 / 44100 = 417,
            // plus 1 with the padding bit set.
            int length = (mpeg1 ? 144 : 72) * bitrate / rate + (b2 >> 1 & 1);
            // A truncated last frame ends the walk and is neither counted nor copied.
            if (pos + length > d.length) break;
            // Frames are picked by their start time, so the part begins at the first frame that
            // starts at or after startMs.
            if (out != null && timeMs >= startMs && timeMs < endMs) out.write(d, pos, length);
            // 1152 samples per frame for MPEG1 and 576 otherwise: 1152 / 44100 s is about 26.12
            // ms. The sum stays a double so the rounding does not build up.
            timeMs += (mpeg1 ? 1152 : 576) * 1000.0 / rate;
            frames++;
            pos += length;
        }
        return frames == 0 ? -1 : Math.round(timeMs);
    }

    /**
     * The RIFF WAVE chunks: {offset of the fmt chunk's body, offset of the data, data size}. In the
     * fmt body: channels at 2, sample rate at 4, byte rate at 8, block align at 12.
     */
    private static int[] wavChunks(ByteBuffer buf) throws IOException {
        int end = buf.limit();
        if (end < 12 || !chunkId(buf, 0).equals("RIFF") || !chunkId(buf, 8).equals("WAVE")) {
            throw new IOException("No RIFF WAVE header");
        }
        int fmt = -1;
        long pos = 12;
        while (pos + 8 <= end) {
            String id = chunkId(buf, (int) pos);
            // Chunk sizes are unsigned 32-bit values. pos is a long so a large size cannot wrap
            // around.
            long size = buf.getInt((int) pos + 4) & 0xFFFFFFFFL;
            // The fmt body must hold at least the 16 bytes that are read from it, all inside the
            // file.
            if (id.equals("fmt ") && size >= 16 && pos + 24 <= end) {
                fmt = (int) pos + 8;
            } else if (id.equals("data") && fmt >= 0) {
                // A zero or negative sample rate, byte rate or block align would later be a
                // divisor, so such a file is refused.
                if (buf.getInt(fmt + 4) <= 0 || buf.getInt(fmt + 8) <= 0 || buf.getShort(fmt + 12) <= 0) break;
                // The data size is clamped to the bytes actually present, which covers truncated
                // files.
                return new int[]{fmt, (int) pos + 8, (int) Math.min(size, end - pos - 8)};
            }
            // Chunks are padded to an even length: a 15-byte chunk takes 8 + 15 + 1 bytes.
            pos += 8 + size + (size & 1);
        }
        throw new IOException("No valid fmt and data chunks");
    }

    private static String chunkId(ByteBuffer buf, int pos) {
        return new String(buf.array(), pos, 4, StandardCharsets.US_ASCII);
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] readAll(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }
}
