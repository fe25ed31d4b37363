/*
 * Draws a session's progress as a horizontal timeline along the bottom of the view. setSession
 * turns each Component section into a cumulative end fraction with a category color.
 * onSessionEvent and onSessionSeek track the playing component's index, its section, the elapsed
 * time and the position. onDraw rebuilds the colored rectangles into a PathBatch only when the
 * index or the canvas size changes, then draws them. When showText is set, it also draws a moving
 * indicator inside the current segment and a remaining-time label on every draw.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.api.domain.Category;
import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.utils.DimensionUtils;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.state.ConfigCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ProgressAnnotation extends View implements SessionAnnotation {

    /**
     * End point of one component on the timeline: fraction is the cumulative share of the total
     * duration at which the component ends, and color is the category color used to fill it.
     */
    private static class SegmentPoint {
        public final double fraction;
        public final int color;

        public SegmentPoint(double fraction, int color) {
            this.fraction = fraction;
            this.color = color;
        }
    }

    /**
     * Caches the formatted remaining-time text so it is only reformatted and measured when the
     * whole-second value changes.
     */
    private static class DurationLabel {

        private long lastSeconds;
        private String text;
        private float textWidth;

        public void updateText(long totalSeconds, Context c, Paint textPaint) {
            // lastSeconds starts at 0, so a first call with 0 seconds returns early and leaves
            // text null; onDraw substitutes an empty string in that case.
            if (lastSeconds == totalSeconds) {
                return;
            }

            // Example: 125 seconds gives minutes 2 and seconds 5 for the format string.
            final int minutes = (int) (totalSeconds / 60);
            final int seconds = (int) (totalSeconds % 60);
            lastSeconds = totalSeconds;
            text = String.format(c.getString(R.string.session_duration_time), minutes, seconds);

            textWidth = textPaint.measureText(text);
        }

        @Nullable
        public String getText() {
            return text;
        }
    }

    /**
     * Batches rectangles into one path per color so they can be drawn together.
     */
    private static class PathBatch {

        /**
         * Template paint; each color's paint is copied from it and differs only in color.
         */
        private Paint basePaint;

        /**
         * The maps find a color's paint and path; the parallel lists keep the order in which
         * colors were first registered, which is also the draw order.
         */
        private HashMap<Integer, Paint> colorPaints = new HashMap<>();
        private HashMap<Integer, Path> colorPaths = new HashMap<>();

        private ArrayList<Paint> paintList = new ArrayList<>();
        private ArrayList<Path> pathList = new ArrayList<>();

        public PathBatch(Paint basePaint) {
            this.basePaint = basePaint;
        }

        /**
         * Registers a paint and an empty path for a color once; repeated calls for the same color
         * change nothing.
         */
        public PathBatch ensureColor(int color) {
            if (!colorPaints.containsKey(color)) {
                Paint p = createPaint(color);
                Path path = createPath();

                colorPaints.put(color, p);
                colorPaths.put(color, path);

                paintList.add(p);
                pathList.add(path);
            }
            return this;
        }

        /**
         * Unknown colors are registered on demand, so a category color never seen before gets its
         * own paint and path here.
         */
        public PathBatch addRect(int color, float left, float top, float right, float bottom) {
            Path path = colorPaths.get(color);
            if (path == null) {
                ensureColor(color);
                path = colorPaths.get(color);
            }

            path.addRect(left, top, right, bottom, Path.Direction.CW);
            return this;
        }

        /**
         * Draws one path per color in registration order, so colors registered earlier, like the
         * active and inactive colors from initResources, lie underneath later ones.
         */
        public void drawAll(Canvas c) {
            for (int i = 0; i < pathList.size(); i++) {
                c.drawPath(pathList.get(i), paintList.get(i));
            }
        }

        /**
         * Empties every path but keeps the paths and paints, so a rebuild reuses the same objects.
         */
        public PathBatch rewindPaths() {
            for (int i = 0; i < pathList.size(); i++) {
                pathList.get(i).rewind();
            }
            return this;
        }

        public PathBatch clearAll() {
            colorPaints.clear();
            colorPaths.clear();
            paintList.clear();
            pathList.clear();
            return this;
        }

        /**
         * True when every path is empty, and also when no color is registered yet, which forces
         * onDraw to rebuild.
         */
        public boolean isEmptyPath () {
            for (int i = 0; i < pathList.size(); i++) {
                if(!pathList.get(i).isEmpty()){
                    return false;
                }
            }
            return true;
        }

        private Paint createPaint(int color) {
            Paint paint = new Paint(basePaint);
            paint.setColor(color);
            return paint;
        }

        private Path createPath() {
            return new Path();
        }
    }

    /**
     * Total session duration in microseconds from the timeline; zero makes onDraw draw nothing.
     */
    private long totalDuration;
    /**
     * Latest playback position in microseconds, used for the remaining-time label.
     */
    private long currentTime;

    private List<SegmentPoint> segments = new ArrayList<>();

    private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private PathBatch pathBatch = new PathBatch(backgroundPaint);

    /**
     * Values used for the last path rebuild; -1 means none yet, so the first draw always rebuilds.
     */
    private int lastIndex = -1;
    private int lastWidth = -1;
    private int lastHeight = -1;

    /**
     * Position of the playing component in session.getComponents(); also used as the segment index
     * when drawing.
     */
    private int currentIndex;

    private int activeColor;
    private int inactiveColor;
    private int playedColor;
    private DurationLabel durationLabel = new DurationLabel();

    /**
     * Width of each past-segment marker; a dp value converted to pixels.
     */
    private float segmentHalfWidth = DimensionUtils.dpToPx(3);

    // Dimensions from resources
    private int indicatorWidth;
    private int lineHeight;
    private int currentMoveHeight;
    private int textBottomMargin;

    /**
     * Section of the playing component; null between components and right after a seek until a
     * component start is replayed.
     */
    private Section currentSection;
    private Session session;
    /**
     * Microseconds since currentSection started; drives where the indicator sits inside its
     * segment.
     */
    private long elapsedTime;

    private boolean showText;
    private int textXPosition;
    private int textYOffset;

    public ProgressAnnotation(Context context) {
        super(context);
        initResources();
    }

    public ProgressAnnotation(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources();
        readStyleAttributes(context, attrs, 0);
    }

    public ProgressAnnotation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initResources();
        readStyleAttributes(context, attrs, defStyle);
    }

    /**
     * Overrides colors, text settings and line height from XML attributes; defaults come from
     * values already set by initResources or from fixed fallbacks, so it must run after
     * initResources.
     */
    private void readStyleAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray array = context.obtainStyledAttributes(attrs,
                AppStyleables.NotificationSettingViewAttrs.ProgressAnnotation,
                defStyle,
                0);

        if (null != array) {
            playedColor = array.getColor(1, playedColor);

            inactiveColor = array.getColor(0, inactiveColor);

            showText = array.getBoolean(3, true);

            textXPosition = array.getDimensionPixelSize(5, (int) DimensionUtils.dpToPx(16));

            textYOffset = array.getDimensionPixelSize(4, 0);

            lineHeight = array.getDimensionPixelSize(2, lineHeight); // defaults to the current value

            array.recycle();
        }
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) {
    }

    @Override
    public void setSession(Session session) {
        // Segments are rebuilt only for a new non-null session instance; the same instance passed
        // again leaves them as they are.
        if (null != session && this.session != session) {
            this.totalDuration = session.getSessionTimeline().getDuration();
            this.segments.clear();
            // Resetting lastIndex forces the next draw to rebuild paths for the new segments.
            this.lastIndex = -1;

            // Fractions accumulate over Component sections only. Example: sections of 30 s and 90
            // s in a 120 s timeline give fractions 0.25 and 1.0.
            double progress = 0.0F;
            for (Section s : session.getSessionTimeline().getSections()) {
                if (s.getType().equals(Section.SectionType.Component)) {

                    // Components without a move or a cached category keep black.
                    int color = Color.BLACK;

                    Move move = s.getComponent().getMove();
                    if (move != null) {
                        Category cat = ConfigCache.getInstance().getCachedValue(move.getCategory());
                        if (null != cat) {
                            color = cat.getColor();
                        }
                    }

                    progress += (double) (s.getEndTimeUs() - s.getStartTimeUs()) / totalDuration;
                    segments.add(new SegmentPoint(progress, color));
                }
            }
        }
        // Assigned even when null or unchanged, so passing null clears the session used for index
        // lookups.
        this.session = session;
        invalidate();
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {

    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        invalidate();
    }

    @Override
    public void onSessionEvent(SectionBoundary event, long positionUS) {

        // Session component started
        if (event.isOfType(Section.SectionType.Component) && event.isStart()) {
            this.currentSection = event.getSection();

            SessionComponent comp = event.getSection().getComponent();

            // Finds the component's position by equals; when no match is found, currentIndex keeps
            // its previous value.
            if (null != session) {
                for (int i = 0; i < session.getComponents().size(); i++) {
                    SessionComponent c = session.getComponents().get(i);
                    if (comp.equals(c)) {
                        currentIndex = i;
                        break;
                    }
                }
            }

            // Elapsed time restarts at the component start so the indicator begins at the
            // segment's left edge.
            elapsedTime = 0;
            this.currentTime = positionUS;
            invalidate();
        }

        // Session component is finished
        else if (event.isOfType(Section.SectionType.Component) && event.isEnd()) {
            currentSection = null;
        }

        // Tick
        else if (event.isOfType(Section.SectionType.PositionUpdate) && currentSection != null) {
            long start = currentSection.getStartTimeUs();
            // Example: section starting at 10,000,000 µs and a tick at 14,000,000 µs gives
            // elapsedTime 4,000,000 µs.
            this.elapsedTime = positionUS - start;
            this.currentTime = positionUS;
            invalidate();
        }
    }

    @Override
    public void onSessionSeek(List<Section> sectionsRewoundOver, boolean isForward, long newPositionUS) {
        // Clears the current section first, so only the sections replayed below can set it again.
        resetPosition(newPositionUS);

        // Each section passed over is replayed through onSessionEvent, so a component start among
        // them sets currentSection and currentIndex.
        for (Section s : sectionsRewoundOver) {
            onSessionEvent(new SectionBoundary(s, true), newPositionUS);
        }

        // A synthetic position update at the new position lets the tick branch compute elapsedTime
        // for whichever section the replay selected.
        final Section section = new Section(Section.SectionType.PositionUpdate, null, newPositionUS, newPositionUS);
        onSessionEvent(new SectionBoundary(section, true), newPositionUS);
    }

    private void resetPosition(long newPositionUS) {
        currentSection = null;
        elapsedTime = 0;
        currentTime = newPositionUS;
    }

    @Override
    public void onSessionPlayerReleased() {

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Without a duration there are no meaningful fractions to draw.
        if (totalDuration == 0L) {
            return;
        }

        final int width = canvas.getWidth();
        final int height = canvas.getHeight();

        // Paths depend only on currentIndex, the size and the segments, so ticks that only move
        // the indicator skip the rebuild.
        if (needsRedraw(width, height)) {
            rebuildPaths(width, height);
        }

        pathBatch.drawAll(canvas);

        if (showText) {
            drawCurrentIndicator(canvas, width, height);
        }

        if (showText) {
            durationLabel.updateText(getRemainingSeconds(), getContext(), textPaint);
            String text = durationLabel.getText();

            if (null == text) {
                text = "";
            }

            canvas.drawText(text, getTextXPosition(), getTextYPosition(height), textPaint);
        }
    }

    private boolean needsRedraw(int width, int height) {
        boolean indexChanged = currentIndex != lastIndex;
        boolean newWidth = lastWidth != width;
        boolean newHeight = lastHeight != height;
        return indexChanged || newWidth || newHeight || pathBatch.isEmptyPath();
    }

    /**
     * Every color path is rewound, then all rectangles are added again; each call adds to its
     * color's path, so the layer order comes from color registration, not from the order of these
     * calls.
     */
    private void rebuildPaths(int width, int height) {
        pathBatch.rewindPaths();

        addActiveTrack(pathBatch, width, height);
        addInactiveTrack(pathBatch, width, height);
        addPastSegments(pathBatch, width, height);
        addCurrentSegment(pathBatch, width, height);
        addFutureSegments(pathBatch, width, height);

        // Recording what was drawn lets needsRedraw skip rebuilds until something changes.
        lastIndex = currentIndex;
        lastWidth = width;
        lastHeight = height;
    }

    private void drawCurrentIndicator(Canvas canvas, int width, int height) {
        if (currentSection == null) {
            return;
        }

        long duration = currentSection.getEndTimeUs() - currentSection.getStartTimeUs();

        // A zero-length section would divide by zero below.
        if (duration <= 0) {
            return;
        }

        int current = currentIndex;
        int prev = current - 1;

        // The current segment runs from the previous segment's end to its own end; index -1 maps
        // to x 0.
        int leftX = getSegmentX(prev, width);
        int rightX = getSegmentX(current, width);

        // Subtracting the indicator width keeps it inside the segment at 100%. Example: leftX 100,
        // rightX 200, indicatorWidth 4, elapsed 5 s of 10 s gives usableW 96 and drawX 148.
        int usableW = rightX - leftX - indicatorWidth;
        float drawX = leftX + usableW * elapsedTime / duration;

        // get the fractional position of the segment
        float l = drawX;
        float r = l + indicatorWidth;
        float t = offsetByMoveHeight(height);
        float b = height;

        canvas.drawRect(l, t, r, b, indicatorPaint);
    }

    /**
     * Top of the thin track line, measured up from the bottom edge.
     */
    private int offsetByLineHeight(int height) {
        return height - lineHeight;
    }

    /**
     * Top of the taller bar used for the current segment and indicator.
     */
    private int offsetByMoveHeight(int height) {
        return height - currentMoveHeight;
    }

    /**
     * Segments after the current one are drawn at line height in their own category colors.
     */
    private void addFutureSegments(PathBatch batch, int width, int height) {
        int tt = offsetByLineHeight(height);

        for (int i = currentIndex + 1; i < segments.size(); i++) {
            int color = 0;

            if (i < segments.size()) {
                color = segments.get(i).color;
            }

            int currentLeft = getSegmentX(i - 1, width);
            int currentRight = getSegmentX(i, width);

            int tleft = currentLeft;
            int tright = currentRight;
            int ttop = tt;
            int tbottom = height;

            batch.addRect(color, tleft, ttop, tright, tbottom);
        }
    }

    /**
     * The playing segment is drawn taller, at move height, in its category color; an index past
     * the end uses color 0.
     */
    private void addCurrentSegment(PathBatch batch, int width, int height) {
        int current = currentIndex;
        int prev = current - 1;

        int color = current < segments.size() ? segments.get(current).color : 0;

        int left = getSegmentX(prev, width);
        int right = getSegmentX(current, width);

        batch.addRect(color, left, offsetByMoveHeight(height), right, height);
    }

    /**
     * Each finished segment gets a narrow played-color marker at its left edge instead of a full
     * fill; min guards against currentIndex exceeding the segment count.
     */
    private void addPastSegments(PathBatch batch, int width, int height) {
        int min = Math.min(currentIndex, segments.size());
        for (int i = 0; i < min; i++) {
            float left = getSegmentX(i - 1, width);
            float top = offsetByLineHeight(height);
            float right = left + segmentHalfWidth;
            float bottom = height;

            batch.addRect(playedColor, left, top, right, bottom);
        }
    }

    /**
     * Full-width inactive line under all segments.
     */
    private void addInactiveTrack(PathBatch batch, int width, int height) {
        batch.addRect(inactiveColor, 0, offsetByLineHeight(height), width, height);
    }

    private void addActiveTrack(PathBatch batch, int width, int height) {
        batch.addRect(activeColor, 0, height, width, height);
    }

    /**
     * Microseconds to whole seconds, truncated. Example: 125,000,000 µs total at position 0 gives
     * 125.
     */
    private long getRemainingSeconds() {
        return (totalDuration - currentTime) / 1000000L;
    }

    /**
     * Places the label above the track line, clearing the current-move bar, a margin and the
     * styled offset.
     */
    private float getTextYPosition(int height) {
        return offsetByLineHeight(height) - currentMoveHeight - textBottomMargin - textYOffset;
    }

    private float getTextXPosition() {
        return textXPosition;
    }

    /**
     * Rounds up to whole pixels. Example: fraction 0.25 on width 401 gives 100.25, then 101.
     */
    private int getSegmentX(int segIndex, int width) {
        double x = getSegmentFraction(segIndex);
        return (int) Math.ceil(x * width);
    }

    private double getSegmentFraction(int segIndex) {
        double progress = 0;
        // Out-of-range indexes, including -1, map to 0 so the first segment starts at the left
        // edge.
        if (segIndex < segments.size() && segIndex >= 0) {
            progress = segments.get(segIndex).fraction;
        }
        return progress;
    }

    /**
     * Loads default sizes and colors; the constructors call it before readStyleAttributes so
     * attributes can override these values.
     */
    private void initResources() {
        indicatorWidth = getContext().getResources().getDimensionPixelSize(R.dimen.session_player_progress_indicator_width);
        lineHeight = getContext().getResources().getDimensionPixelSize(R.dimen.session_player_progress_indicator_line_height);
        currentMoveHeight = getContext().getResources().getDimensionPixelSize(R.dimen.session_player_progress_indicator_current_move_height);
        textBottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.session_player_progress_indicator_text_bottom_margin);

        inactiveColor = ContextCompat.getColor(getContext(), R.color.light3);
        int textColor = ContextCompat.getColor(getContext(), R.color.light1);
        textPaint.setColor(textColor);
        textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.session_player_progress_indicator_text_font_size));
        indicatorPaint.setColor(textColor);

        activeColor = ContextCompat.getColor(getContext(), R.color.dark1);

        playedColor = ContextCompat.getColor(getContext(), R.color.light4);

        // Registers the active and inactive colors first so they are drawn beneath any category
        // colors added later.
        pathBatch
                .clearAll()
                .ensureColor(activeColor)
                .ensureColor(inactiveColor);
    }
}
