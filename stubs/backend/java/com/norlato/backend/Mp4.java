/*
 * Part of the backend stand-in (see BackendServer): reads the duration of an MP4 media fixture
 * from its moov/mvhd box, so the timeline's cut and section times agree with the clips.
 */
package com.norlato.backend;

import java.nio.ByteBuffer;

final class Mp4 {
    private Mp4() {
    }

    /** The mvhd duration in milliseconds; IllegalArgumentException when the bytes hold no moov/mvhd. */
    static long durationMs(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("No media");
        }
        ByteBuffer b = ByteBuffer.wrap(bytes);
        int moov = find(b, 0, bytes.length, "moov");
        int mvhd = moov < 0 ? -1 : find(b, moov + 8, moov + b.getInt(moov), "mvhd");
        if (mvhd < 0) {
            throw new IllegalArgumentException("No moov/mvhd box");
        }
        int version = b.get(mvhd + 8);
        long timescale = b.getInt(mvhd + (version == 1 ? 28 : 20)) & 0xFFFFFFFFL;
        long duration = version == 1 ? b.getLong(mvhd + 32) : b.getInt(mvhd + 24) & 0xFFFFFFFFL;
        return duration * 1000 / timescale;
    }

    /** Offset of the first box of the given type between from and to, or -1. */
    private static int find(ByteBuffer b, int from, int to, String type) {
        int at = from;
        while (at + 8 <= to) {
            int size = b.getInt(at);
            String t = new String(new byte[]{b.get(at + 4), b.get(at + 5), b.get(at + 6), b.get(at + 7)});
            if (t.equals(type)) {
                return at;
            }
            if (size < 8) {
                return -1;
            }
            at += size;
        }
        return -1;
    }
}
