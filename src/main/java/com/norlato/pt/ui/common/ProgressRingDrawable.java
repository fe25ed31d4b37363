package com.norlato.pt.ui.common;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Custom drawing for displaying a progress ring. The circle is divided between a track ring (the circle outline)
 * and a progressive ring. The circle interior is flooded with a color.
 *
 * WARNING: Does not take orientation or rtl or ltr reading direction into account
 *
 * @see Drawable
 */
public class ProgressRingDrawable extends Drawable {

    /** The width used to inset the interior fill circle **/
    private float ringWidth = Float.MAX_VALUE;

    /** The width of the track ring outline **/
    private float backgroundWidth = Float.MAX_VALUE;

    /** The width of the progress ring **/
    private float progressWidth = Float.MAX_VALUE;

    /** The color to fill the circle interior **/
    private int fillColor = Color.TRANSPARENT;

    /** The color of the track ring **/
    private int trackColor = Color.LTGRAY;

    /** The color of the progressive ring **/
    private int progressColor = Color.GREEN;

    /** The progress amount [0.f, 1.0f] **/
    private float progress = 0.f;

    /** The paint used for the progressive ring **/
    protected final Paint progressPaint;

    /** The paint for the track ring **/
    protected final Paint trackPaint;

    /** The paint for the interior circle **/
    protected final Paint fillPaint;

    /** The bounds of the flood circle **/
    protected final RectF fillBounds;

    /** The bounds of the progressive ring **/
    protected final RectF progressBounds;

    /** THe bounds of the track ring **/
    protected final RectF trackBounds;

    /** The path to draw the circle for the track ring **/
    protected final Path trackPath;

    /** The path to draw the arc for the precess ring **/
    protected final Path progressPath;

    /**
     * Create a new instance of {@link ProgressRingDrawable}.
     */
    public ProgressRingDrawable() {
        this.progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        this.fillBounds = new RectF();
        this.progressBounds = new RectF();
        this.trackBounds = new RectF();

        this.trackPath = new Path();
        this.progressPath = new Path();
    }

    @Override
    public void draw(Canvas canvas) {
        // Paints and bounds are rebuilt on every draw, so setter changes apply without a bounds
        // change. The ring, track and fill widths must all be set before the first draw. With the
        // Float.MAX_VALUE defaults every inset lands far outside the bounds.
        Rect bounds = getBounds();
        drawProgress(bounds);
        drawTrack(bounds);
        drawFill(bounds);
        // The fill oval is drawn before the rings so the ring strokes cover its edge.
        canvas.drawOval(this.fillBounds, this.fillPaint);
        drawRing(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Bounds are worked out here too, so they are ready before the first draw.
        super.onBoundsChange(bounds);
        updateFillBounds(bounds);
        updateTrackBounds(bounds);
        updateProgressBounds(bounds);
    }

    /**
     * Draw the track ring, and the progressive ring
     *
     * @param canvas The canvas to draw the rings on
     */
    protected void drawRing(Canvas canvas) {
        this.trackPath.reset();
        // A closed full circle, so the round cap on the track paint has no visible ends.
        this.trackPath.addArc(this.trackBounds, 0, 360);
        canvas.drawPath(this.trackPath, this.trackPaint);

        this.progressPath.reset();
        // Progress is clamped to [0, 1] and cut to whole degrees. For example, 0.25 gives 90 and
        // 0.999 gives 359.
        int sweep = (int) (360 * Math.min(1.f, Math.max(0.f, this.progress)));
        // Angle 270 is the top of the oval. A positive sweep runs clockwise on screen, because
        // canvas y grows downward.
        this.progressPath.addArc(this.progressBounds, 270, sweep);
        canvas.drawPath(this.progressPath, this.progressPaint);
    }

    /**
     * Prepare the interior fill circle for use
     *
     * @param bounds The bounds to draw this drawable in
     */
    private void drawFill(Rect bounds) {
        this.fillPaint.setColor(this.fillColor);
        this.fillPaint.setStrokeWidth(this.ringWidth);
        updateFillBounds(bounds);
    }

    /**
     * Update the fill circle bounds with the given bounds
     *
     * @param inBounds The bounds to draw with
     */
    private void updateFillBounds(Rect inBounds) {
        // The fill is a circle of radius ringWidth around the centre. It is kept inside the ring
        // inset and within the bounds. Example with bounds 0..100 and both widths 10: ringWidth 30
        // gives 20..80, and ringWidth 45 is capped at 10..90.
        float offset = Math.max(this.progressWidth, this.backgroundWidth);
        int width = getBounds().width();
        int height = getBounds().height();
        float left = Math.max(Math.min(Math.max(inBounds.left + offset, inBounds.left + (width / 2) - this.ringWidth),
                inBounds.right - (offset * 2)), inBounds.left);
        float top = Math.max(Math.min(Math.max(inBounds.top + offset, inBounds.top + (height / 2) - this.ringWidth),
                inBounds.bottom - (offset * 2)), inBounds.top);
        float right = Math.min(Math.max(Math.min(inBounds.right - offset, inBounds.right - (width / 2) + this.ringWidth),
                inBounds.left + (offset * 2)), inBounds.right);
        float bottom = Math.min(Math.max(Math.min(inBounds.bottom - offset, inBounds.bottom - (height / 2) + this.ringWidth),
                inBounds.top + (offset * 2)), inBounds.bottom);
        this.fillBounds.set(left, top, right, bottom);
    }

    /**
     * Prepare the track ring for use
     *
     * @param bounds The bounds to draw the track in
     */
    private void drawTrack(Rect bounds) {
        this.trackPaint.setColor(this.trackColor);
        this.trackPaint.setStrokeCap(Cap.ROUND);
        this.trackPaint.setStrokeWidth(this.backgroundWidth);
        this.trackPaint.setStyle(Style.STROKE);

        updateTrackBounds(bounds);
    }

    /**
     * Update the trac kring with the new bounds source
     * @param inBounds The bounds to draw
     */
    private void updateTrackBounds(Rect inBounds) {
        // The stroke is centred on the path, so insetting by half the wider stroke keeps both
        // rings inside the bounds. Example with widths 8 and 12 on 0..100: the oval is 6..94.
        float offset = Math.max(this.backgroundWidth, this.progressWidth);
        float left = inBounds.left + (offset / 2);
        float top = inBounds.top + (offset / 2);
        float right = inBounds.right - (offset / 2);
        float bottom = inBounds.bottom - (offset / 2);
        this.trackBounds.set(left, top, right, bottom);
    }

    /**
     * Prepare the progressive ring for use
     *
     * @param bounds The bounds to draw the track in
     */
    private void drawProgress(Rect bounds) {
        this.progressPaint.setColor(this.progressColor);
        this.progressPaint.setStrokeCap(Cap.ROUND);
        this.progressPaint.setStrokeJoin(Join.ROUND);
        this.progressPaint.setStrokeWidth(this.progressWidth);
        this.progressPaint.setStyle(Style.STROKE);

        updateProgressBounds(bounds);
    }

    /**
     * Update the progressive ring's bounds
     *
     * @param inBounds The bounds to draw the progressive ring in
     */
    private void updateProgressBounds(Rect inBounds) {
        // Uses the same inset as the track, so the progress arc lies exactly over the track
        // circle.
        float offset = Math.max(this.backgroundWidth, this.progressWidth);
        float left = inBounds.left + (offset / 2);
        float top = inBounds.top + (offset / 2);
        float right = inBounds.right - (offset / 2);
        float bottom = inBounds.bottom - (offset / 2);
        this.progressBounds.set(left, top, right, bottom);
    }

    @Override
    public void setAlpha(int alpha) {
        // Not implemented
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    /**
     * Set the width used to inset the interior fill circle
     *
     * @param ringWidth The fill inset width
     */
    public void setRingWidth(float ringWidth) {
        // None of the setters call invalidateSelf, so the caller must trigger a redraw.
        this.ringWidth = ringWidth;
    }

    /**
     * Set the progress ring width
     *
     * @param progressWidth The progress ring width
     */
    public void setProgressWidth(float progressWidth) {
        this.progressWidth = progressWidth;
    }

    /**
     * Set the track ring
     *
     * @param backgroundWidth The track ring width
     */
    public void setBackgroundWidth(float backgroundWidth) {
        this.backgroundWidth = backgroundWidth;
    }

    /**
     * Set the color of the track ring
     *
     * @param trackColor The track ring color
     */
    public void setTrackColor(int trackColor) {
        this.trackColor = trackColor;
    }

    /**
     * Set the color of the progressive ring
     *
     * @param progressColor The progress ring color
     */
    public void setProgressColor(int progressColor) {
        this.progressColor = progressColor;
    }

    /**
     * Set the progress complete amount, should be a value between 0 and 1
     *
     * @param progress The progress
     */
    public void setProgress(float progress) {
        // Stored unclamped: getProgress returns the raw value, and only drawRing clamps it.
        this.progress = progress;
    }

    /**
     * Set the circle fill color
     *
     * @param fillColor The circle fill color
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * @return The progress amount.
     */
    public float getProgress() {
        return this.progress;
    }
}
