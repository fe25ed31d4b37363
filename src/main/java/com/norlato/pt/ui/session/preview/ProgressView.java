/*
 * Draws a thin horizontal progress bar with three parts: a played segment from the left edge up to
 * the current fraction, a remaining segment filling the rest, and a narrow marker at the boundary
 * between them. Heights, marker width and the three colours start from dp defaults and app colour
 * resources. When inflated from XML, the VideoScrubber styleable attributes override them. Callers
 * feed setMaxProgress and setCurrentProgress, and each call redraws. With no height constraint,
 * the view sizes itself to the tallest of the three parts.
 */
package com.norlato.pt.ui.session.preview;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.core.utils.DimensionUtils;
import com.norlato.pt.R;

public class ProgressView extends View {

    /**
     * Converted from dp to pixels once, when the class loads. By default the buffer marker is as
     * tall as the remaining bar.
     */
    private static final int DEFAULT_PLAYED_HEIGHT = (int)DimensionUtils.dpToPx(2.0F);
    private static final int DEFAULT_REMAINING_HEIGHT = (int)DimensionUtils.dpToPx(6.0F);
    private static final int DEFAULT_BUFFER_WIDTH = (int)DimensionUtils.dpToPx(1.0F);
    private static final int DEFAULT_BUFFER_HEIGHT = DEFAULT_REMAINING_HEIGHT;

    private Paint playedPaint;
    private Paint remainingPaint;
    private Paint bufferPaint;

    private long currentProgress = 0;
    /**
     * Starts at 1, so a draw before setMaxProgress gives a played width of 0 instead of dividing
     * by zero.
     */
    private long maxProgress = 1;
    private int bufferWidth = DEFAULT_BUFFER_WIDTH;
    private int bufferHeight = DEFAULT_BUFFER_HEIGHT;
    private int playedHeight = DEFAULT_PLAYED_HEIGHT;
    private int remainingHeight = DEFAULT_REMAINING_HEIGHT;

    /**
     * Reused on every draw to receive the clip bounds without allocating.
     */
    private Rect bounds = new Rect();

    public ProgressView(Context context) {
        super(context);
        initPaints();
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paints must exist before readAttributes, because it sets their colours.
        initPaints();
        readAttributes(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
        readAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initPaints();
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoScrubber);
        // Indices 0 to 3 are sizes in pixels, and 4 to 6 are the played, remaining and buffer
        // colours. Each falls back to the same default that initPaints used.
        if(a != null) {
            playedHeight = a.getDimensionPixelSize(0, DEFAULT_PLAYED_HEIGHT);
            remainingHeight = a.getDimensionPixelSize(1, DEFAULT_REMAINING_HEIGHT);
            bufferWidth = a.getDimensionPixelSize(2, DEFAULT_BUFFER_WIDTH);
            bufferHeight = a.getDimensionPixelSize(3, DEFAULT_BUFFER_HEIGHT);

            int color = a.getColor(4, ContextCompat.getColor(getContext(), R.color.dark3));
            playedPaint.setColor(color);

            color = a.getColor(5, ContextCompat.getColor(getContext(), R.color.dark1));
            remainingPaint.setColor(color);

            color = a.getColor(6, ContextCompat.getColor(getContext(), R.color.light1));
            bufferPaint.setColor(color);
            a.recycle();
        }
    }

    private void initPaints() {
        initPlayedPaint();
        initRemainingPaint();
        initBufferPaint();
    }

    private void initBufferPaint() {
        bufferPaint = new Paint();
        bufferPaint.setStrokeCap(Paint.Cap.SQUARE);
        int color = ContextCompat.getColor(getContext(), R.color.light1);
        bufferPaint.setColor(color);
    }

    private void initRemainingPaint() {
        remainingPaint = new Paint();
        remainingPaint.setStrokeCap(Paint.Cap.SQUARE);
        int color = ContextCompat.getColor(getContext(), R.color.dark1);
        remainingPaint.setColor(color);
    }

    private void initPlayedPaint() {
        playedPaint = new Paint();
        playedPaint.setStrokeCap(Paint.Cap.SQUARE);
        int color = ContextCompat.getColor(getContext(), R.color.dark3);
        playedPaint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas) {
        if(canvas.getClipBounds(bounds)) {
            // Multiplies before dividing so long arithmetic keeps precision. Example: bounds 300
            // px wide with progress 2500 of 10000 gives 300*2500/10000 = 75. Played then covers
            // the first 75 px and remaining the other 225.
            long width = bounds.width() * currentProgress / maxProgress;
            // Played
            canvas.drawRect(
                    bounds.left,
                    Math.max(bounds.bottom - playedHeight, bounds.top),
                    bounds.left + width,
                    bounds.bottom,
                    playedPaint
            );
            // Remaining
            canvas.drawRect(
                    bounds.left + width,
                    Math.max(bounds.bottom - remainingHeight, bounds.top),
                    bounds.right,
                    bounds.bottom,
                    remainingPaint
            );
            // Buffering - done as another rect at the right-edge of "played".
            float right = Math.min(bounds.left + width + bufferWidth, bounds.right);
            // The marker starts where played ends and is clipped to the right edge by the Math.min
            // above. Every bar is bottom-aligned, and Math.max keeps its top inside the bounds
            // when its height exceeds the view.
            canvas.drawRect(
                    bounds.left + width,
                    Math.max(bounds.bottom - bufferHeight, bounds.top),
                    right,
                    bounds.bottom,
                    bufferPaint
            );
        } else {
            // can't read clip-bounds
            super.draw(canvas);
        }
    }

    public void setCurrentProgress(long currentProgress) {
        this.currentProgress = currentProgress;
        // invalidate schedules a redraw, so the new fraction appears on the next frame.
        invalidate();
    }

    public void setMaxProgress(long maxProgress) {
        this.maxProgress = maxProgress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An UNSPECIFIED height becomes an EXACTLY spec equal to the tallest of bufferHeight,
        // playedHeight and remainingHeight, which is 6 dp with the defaults. Any other height spec
        // passes through unchanged.
        super.onMeasure(widthMeasureSpec, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(Math.max(bufferHeight, Math.max(playedHeight, remainingHeight)), MeasureSpec.EXACTLY) : heightMeasureSpec);
    }
}
