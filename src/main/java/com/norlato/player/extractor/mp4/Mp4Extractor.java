/*
 * Implements ExoPlayer's Extractor contract for MP4 input. sniff decides from the first eight
 * bytes whether the stream starts with an ftyp box, init keeps the output the player supplies, and
 * release drops it again. The timestamp offset and the start and end file times are plain fields,
 * set through their setters and kept for the life of the instance.
 */
package com.norlato.player.extractor.mp4;

import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;

import java.io.IOException;

/**
 * The app's cut-aware MP4 extractor, which reads only the samples of a clip between its start and
 * end times and shifts their timestamps onto the session timeline. It is reduced here to a
 * stand-in of the same shape, since no served package parses MP4: sniff recognises an MP4 stream
 * by its leading ftyp box, the cut times are kept, and read ends the input without writing samples.
 */
public final class Mp4Extractor implements Extractor {

    private final int flags;

    private ExtractorOutput extractorOutput;
    private long timestampOffsetUs;
    private long startTimeUs;
    /**
     * Defaults to Long.MAX_VALUE, with startTimeUs at 0, so a window that is never set spans every
     * file time.
     */
    private long endTimeUs = Long.MAX_VALUE;

    public Mp4Extractor(int flags) {
        this.flags = flags;
    }

    /**
     * True when the input starts with a box of type ftyp. A size of 1 means a 64-bit size follows;
     * any other size must at least hold the box header and the major brand.
     */
    @Override
    public boolean sniff(ExtractorInput input) throws IOException, InterruptedException {
        byte[] header = new byte[8];
        // peekFully does not advance the read position, so these bytes stay available to later
        // reads. Input shorter than eight bytes throws EOFException.
        input.peekFully(header, 0, header.length);
        // Big-endian 32-bit box size. Masking each byte with 0xFFL keeps bytes of 0x80 and up from
        // sign-extending, so 00 00 00 20 gives 32.
        long size = ((header[0] & 0xFFL) << 24) | ((header[1] & 0xFFL) << 16)
                | ((header[2] & 0xFFL) << 8) | (header[3] & 0xFFL);
        boolean isFtyp = header[4] == 'f' && header[5] == 't' && header[6] == 'y' && header[7] == 'p';
        // Size 1 marks a 64-bit size after the type. Otherwise, 16 bytes covers the 8-byte header,
        // the 4-byte major brand and the 4-byte minor version, so size 0 and sizes 2 to 15 are
        // rejected.
        return isFtyp && (size == 1 || size >= 16);
    }

    @Override
    public void init(ExtractorOutput output) {
        extractorOutput = output;
    }

    /**
     * Added to every sample timestamp, mapping times in the file onto the session timeline.
     */
    public void setTimestampOffsetUs(long timestampOffsetUs) {
        this.timestampOffsetUs = timestampOffsetUs;
    }

    /**
     * Samples before this file time belong to an earlier cut.
     */
    public void setStartTimeUs(long startTimeUs) {
        this.startTimeUs = startTimeUs;
    }

    /**
     * Samples after this file time belong to a later cut.
     */
    public void setEndTimeUs(long endTimeUs) {
        this.endTimeUs = endTimeUs;
    }

    @Override
    public void seek(long position, long timeUs) {
        // Nothing is buffered, so there is nothing to reset.
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition)
            throws IOException, InterruptedException {
        return RESULT_END_OF_INPUT;
    }

    @Override
    public void release() {
        extractorOutput = null;
    }
}
