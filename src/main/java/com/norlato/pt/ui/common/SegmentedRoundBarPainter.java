/*
 * Draws a progress ring as segmentCount equal arcs with gaps between them, each arc drawn twice:
 * in full with the track paint on trackBounds, then as far as the sweep reaches with the progress
 * paint on progressBounds. Both setters clamp their input and invalidate the drawable so drawRing
 * runs again, and the two paths are reset and reused for every segment.
 */
package com.norlato.pt.ui.common;

import android.graphics.Canvas;

/**
 * A {@link ProgressRingDrawable} whose ring is split into equal segments with a small gap between
 * them. The track shows every segment; the progress covers the segments up to the sweep angle,
 * starting at the top and running clockwise.
 */
public class SegmentedRoundBarPainter extends ProgressRingDrawable
{
    /** Gap between two segments, in degrees. */
    private static final float GAP_ANGLE = 4f;

    private int segmentCount = 1;

    /** Part of the ring covered by the progress, in degrees [0, 360]. */
    private float sweepAngle;

    public void setSegmentCount(int segmentCount)
    {
        // Zero or negative counts become 1, which also keeps 360f / segmentCount from dividing by
        // zero.
        this.segmentCount = Math.max(1, segmentCount);
        invalidateSelf();
    }

    public int getSegmentCount()
    {
        return segmentCount;
    }

    public void setSweepAngle(float sweepAngle)
    {
        this.sweepAngle = Math.max(0f, Math.min(360f, sweepAngle));
        invalidateSelf();
    }

    public float getSweepAngle()
    {
        return sweepAngle;
    }

    @Override
    protected void drawRing(Canvas canvas)
    {
        // A single segment is a closed ring, without a gap.
        float gap = segmentCount > 1 ? GAP_ANGLE : 0f;
        float segmentAngle = 360f / segmentCount;

        for (int i = 0; i < segmentCount; i++)
        {
            // Canvas angles have 0 at three o'clock, so 270 is the top, and half a gap is skipped
            // at each end; with 4 segments, segmentAngle is 90, length 86, and segment 1 runs from
            // 362 to 448.
            float start = 270f + i * segmentAngle + gap / 2;
            float length = segmentAngle - gap;

            this.trackPath.reset();
            this.trackPath.addArc(this.trackBounds, start, length);
            canvas.drawPath(this.trackPath, this.trackPaint);

            // The part of this segment that lies within the sweep is drawn as progress.
            float covered = Math.min(length, sweepAngle - i * segmentAngle - gap / 2);
            // covered is the sweep past this segment's start, capped at its length; with 4
            // segments and a sweep of 135, segment 1 gets 135 - 90 - 2 = 43 degrees and segment 2
            // gets -47, so it draws nothing.
            if (covered > 0)
            {
                this.progressPath.reset();
                this.progressPath.addArc(this.progressBounds, start, covered);
                canvas.drawPath(this.progressPath, this.progressPaint);
            }
        }
    }
}
