// Stand-in for the kankan wheel widget (not served here), the fork whose adapters are widget.adapter.AdapterSource: a
// vertical picker. It shows a few items of its adapter around the current one, scrolls with drags and flings, always
// settles with an item centred, and tells its changing listeners each time the centred item changes. Positions before
// the first or after the last item (when not cyclic) show the adapter's extra view from createView, if it has one.
package kankan.wheel.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import widget.adapter.AdapterSource;

/**
 * Kankan's WheelView is a plain View that draws a centre highlight and top and bottom shadows;
 * this stub is a ViewGroup that lays out real item views and draws only two divider lines.
 */
public class WheelView extends ViewGroup {

    private static final int DEFAULT_VISIBLE_ITEMS = 5;
    private static final int DEFAULT_ITEM_HEIGHT_DP = 40;
    private static final int SCROLL_DURATION_MS = 400;
    private static final int JUSTIFY_DURATION_MS = 200;
    private static final long FRAME_MS = 16;

    private AdapterSource viewAdapter;
    private int currentItem;
    private int visibleItems = DEFAULT_VISIBLE_ITEMS;
    private boolean cyclic;

    /** Item height in pixels; 0 until it is known from a measured item. */
    private int itemHeight;
    /** How far, in pixels, the items are moved down from the position where the current item is centred. */
    private int scrollingOffset;
    private boolean isScrollingPerformed;

    private final List<OnWheelChangedListener> changingListeners = new LinkedList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new LinkedList<>();
    private final List<View> recycled = new ArrayList<>();

    private final Scroller scroller;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int lastScrollerY;
    private VelocityTracker velocityTracker;
    private float lastTouchY;
    private float downY;
    private boolean dragging;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final Paint dividerPaint = new Paint();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            onDataChanged();
        }

        @Override
        public void onInvalidated() {
            onDataChanged();
        }
    };

    private final Runnable animationStep = new Runnable() {
        @Override
        public void run() {
            stepAnimation();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context, new DecelerateInterpolator());
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        dividerPaint.setColor(0x33000000);
        dividerPaint.setStrokeWidth(Math.max(1f, context.getResources().getDisplayMetrics().density));
        setWillNotDraw(false);
        setClickable(true);
    }

    // ---- adapter

    public AdapterSource getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(AdapterSource adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerObserver(dataObserver);
        }
        itemHeight = 0;
        recycled.clear();
        removeAllViewsInLayout();
        invalidateWheel(true);
    }

    private int itemCount() {
        return viewAdapter != null ? viewAdapter.getCount() : 0;
    }

    private void onDataChanged() {
        int count = itemCount();
        if (count > 0 && !cyclic && currentItem >= count) {
            setCurrentItemInternal(count - 1);
        }
        invalidateWheel(false);
    }

    /** Rebuilds the item views; with clearCaches also forgets the recycled views and the item height. */
    public void invalidateWheel(boolean clearCaches) {
        if (clearCaches) {
            recycled.clear();
            itemHeight = 0;
            requestLayout();
        }
        rebuildItems();
        invalidate();
    }

    // ---- current item

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Makes the item the current one. Out-of-range indexes wrap round on a cyclic wheel and are ignored otherwise.
     * With animated the wheel scrolls there, and the listeners hear of each item passed.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index == currentItem && scrollingOffset == 0) {
            return;
        }
        if (animated && itemHeight > 0) {
            int itemsToScroll = index - currentItem;
            if (cyclic) {
                int shortest = Math.min(index, currentItem) + count - Math.max(index, currentItem);
                if (shortest < Math.abs(itemsToScroll)) {
                    itemsToScroll = itemsToScroll < 0 ? shortest : -shortest;
                }
            }
            scroll(itemsToScroll, SCROLL_DURATION_MS);
        } else {
            stopScrolling();
            scrollingOffset = 0;
            setCurrentItemInternal(index);
            rebuildItems();
            invalidate();
        }
    }

    private void setCurrentItemInternal(int index) {
        int old = currentItem;
        if (old != index) {
            currentItem = index;
            notifyChangingListeners(old, index);
        }
    }

    public int getVisibleItems() {
        return visibleItems;
    }

    public void setVisibleItems(int count) {
        visibleItems = Math.max(1, count);
        requestLayout();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean isCyclic) {
        cyclic = isCyclic;
        invalidateWheel(false);
    }

    // ---- listeners

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void removeChangingListener(OnWheelChangedListener listener) {
        changingListeners.remove(listener);
    }

    protected void notifyChangingListeners(int oldValue, int newValue) {
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(this, oldValue, newValue);
        }
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void removeScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.remove(listener);
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }

    // ---- scrolling

    /** Scrolls the wheel by the number of items (negative goes up) over the given time in milliseconds. */
    public void scroll(int itemsToScroll, int time) {
        if (itemHeight <= 0) {
            setCurrentItem(currentItem + itemsToScroll, false);
            return;
        }
        handler.removeCallbacks(animationStep);
        scroller.forceFinished(true);
        startScrolling();
        lastScrollerY = 0;
        scroller.startScroll(0, 0, 0, -itemsToScroll * itemHeight - scrollingOffset, time);
        handler.post(animationStep);
    }

    /** Stops a running scroll or fling where it is; the wheel then settles on the nearest item. */
    public void stopScrolling() {
        handler.removeCallbacks(animationStep);
        scroller.forceFinished(true);
        if (scrollingOffset != 0) {
            scrollingOffset = 0;
            rebuildItems();
            invalidate();
        }
        finishScrolling();
    }

    private void startScrolling() {
        if (!isScrollingPerformed) {
            isScrollingPerformed = true;
            notifyScrollingListenersAboutStart();
        }
    }

    private void finishScrolling() {
        if (isScrollingPerformed) {
            isScrollingPerformed = false;
            notifyScrollingListenersAboutEnd();
        }
    }

    /** Moves the items by delta pixels (positive moves them down), changing the current item as they pass the centre. */
    private void doScroll(int delta) {
        int count = itemCount();
        if (count == 0 || itemHeight <= 0) {
            return;
        }
        scrollingOffset += delta;
        int half = itemHeight / 2;
        int index = currentItem;
        while (scrollingOffset > half && (cyclic || index > 0)) {
            index--;
            scrollingOffset -= itemHeight;
        }
        while (scrollingOffset < -half && (cyclic || index < count - 1)) {
            index++;
            scrollingOffset += itemHeight;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else {
            // At either end the items may only be pulled half an item past the last position.
            scrollingOffset = Math.max(-half, Math.min(half, scrollingOffset));
        }
        setCurrentItemInternal(index);
        rebuildItems();
        invalidate();
    }

    private void stepAnimation() {
        boolean more = scroller.computeScrollOffset();
        int y = scroller.getCurrY();
        int delta = y - lastScrollerY;
        lastScrollerY = y;
        if (delta != 0) {
            int before = scrollingOffset;
            int beforeItem = currentItem;
            doScroll(delta);
            if (!cyclic && before == scrollingOffset && beforeItem == currentItem) {
                // Pinned at an end: the fling cannot go further.
                scroller.forceFinished(true);
                more = false;
            }
        }
        if (more && !scroller.isFinished()) {
            handler.postDelayed(animationStep, FRAME_MS);
        } else {
            justify();
        }
    }

    /** Moves the items so that the current item is centred, then reports the end of scrolling. */
    private void justify() {
        if (scrollingOffset != 0 && itemHeight > 0) {
            lastScrollerY = 0;
            scroller.startScroll(0, 0, 0, -scrollingOffset, JUSTIFY_DURATION_MS);
            handler.postDelayed(animationStep, FRAME_MS);
        } else {
            finishScrolling();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            lastTouchY = downY;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - downY) > touchSlop) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || itemCount() == 0) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacks(animationStep);
                scroller.forceFinished(true);
                downY = event.getY();
                lastTouchY = downY;
                dragging = false;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float y = event.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop) {
                    dragging = true;
                    startScrolling();
                }
                if (dragging) {
                    int delta = (int) (y - lastTouchY);
                    if (delta != 0) {
                        doScroll(delta);
                        lastTouchY += delta;
                    }
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getYVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        lastScrollerY = 0;
                        scroller.fling(0, 0, 0, velocity, 0, 0, -Integer.MAX_VALUE / 2, Integer.MAX_VALUE / 2);
                        handler.post(animationStep);
                    } else {
                        justify();
                    }
                } else {
                    // A tap above or below the centre moves one item that way.
                    int centre = getHeight() / 2;
                    // Kankan's WheelView reports a tap like this to its clicking listeners and
                    // does not scroll; this stub has no clicking listeners and scrolls to the
                    // tapped item instead.
                    if (itemHeight > 0 && Math.abs(event.getY() - centre) > itemHeight / 2f) {
                        int items = (int) ((event.getY() - centre + (event.getY() > centre ? itemHeight / 2f : -itemHeight / 2f)) / itemHeight);
                        scroll(items, SCROLL_DURATION_MS);
                    }
                    performClick();
                }
                recycleVelocityTracker();
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                if (dragging) {
                    justify();
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(animationStep);
        scroller.forceFinished(true);
        scrollingOffset = 0;
        finishScrolling();
        super.onDetachedFromWindow();
    }

    // ---- measuring and laying out the items

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();

        int probeWidth = 0;
        if (itemHeight == 0) {
            View probe = obtainView(clampedCurrent());
            if (probe != null) {
                if (probe.getLayoutParams() == null) {
                    probe.setLayoutParams(generateDefaultLayoutParams());
                }
                int childWidthSpec = widthMode == MeasureSpec.UNSPECIFIED
                        ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                        : MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - horizontalPadding), MeasureSpec.AT_MOST);
                probe.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                itemHeight = probe.getMeasuredHeight();
                probeWidth = probe.getMeasuredWidth();
                if (probe.getParent() == null) {
                    recycled.add(probe);
                }
            }
            if (itemHeight <= 0) {
                itemHeight = itemCount() > 0 ? (int) (DEFAULT_ITEM_HEIGHT_DP * getResources().getDisplayMetrics().density) : 0;
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            probeWidth = Math.max(probeWidth, getChildAt(i).getMeasuredWidth());
        }

        int width;
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = Math.max(probeWidth + horizontalPadding, getSuggestedMinimumWidth());
            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(width, widthSize);
            }
        }
        int height;
        int desiredHeight = Math.max(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = Math.min(desiredHeight, heightSize);
        } else {
            height = desiredHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        rebuildItems();
    }

    private int clampedCurrent() {
        int count = itemCount();
        return count == 0 ? 0 : Math.max(0, Math.min(currentItem, count - 1));
    }

    /** The view for an adapter position, the extra view for a position outside the items, or null. */
    private View obtainView(int position) {
        if (viewAdapter == null) {
            return null;
        }
        int count = viewAdapter.getCount();
        View convertView = recycled.isEmpty() ? null : recycled.remove(recycled.size() - 1);
        View view;
        if (count > 0 && cyclic) {
            view = viewAdapter.getView(((position % count) + count) % count, convertView, this);
        } else if (position >= 0 && position < count) {
            view = viewAdapter.getView(position, convertView, this);
        } else {
            view = viewAdapter.createView(convertView, this);
        }
        if (convertView != null && view != convertView) {
            recycled.add(convertView);
        }
        return view;
    }

    /** Replaces the child views with the items around the current one, placed at the current scroll offset. */
    private void rebuildItems() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycled.add(getChildAt(i));
        }
        removeAllViewsInLayout();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight();
        if (viewAdapter == null || itemHeight <= 0 || width <= 0 || height <= 0) {
            return;
        }
        int centreTop = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom() - itemHeight) / 2 + scrollingOffset;
        int above = (centreTop - getPaddingTop()) / itemHeight + 1;
        int below = (height - centreTop - itemHeight) / itemHeight + 1;
        for (int position = currentItem - above; position <= currentItem + below; position++) {
            View view = obtainView(position);
            if (view == null) {
                continue;
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            LayoutParams params = view.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(view, -1, params, true);
            view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY));
            int top = centreTop + (position - currentItem) * itemHeight;
            view.layout(getPaddingLeft(), top, getPaddingLeft() + width, top + itemHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (itemHeight > 0) {
            float centre = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
            float top = centre - itemHeight / 2f;
            float bottom = centre + itemHeight / 2f;
            canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, dividerPaint);
            canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, dividerPaint);
        }
    }
}
