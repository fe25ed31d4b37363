// Stand-in for the support mediarouter library (not served here): a cast button. It draws a small screen icon (filled
// while a route other than the default one is selected) and on click shows the chooser dialog, or the controller
// dialog while a matching route is selected, through its dialog factory.
package android.support.v7.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    private static final String CHOOSER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteChooserDialogFragment";
    private static final String CONTROLLER_FRAGMENT_TAG = "android.support.v7.mediarouter:MediaRouteControllerDialogFragment";

    private final MediaRouter router;
    private final MediaRouter.Callback callback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            invalidate();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            invalidate();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            invalidate();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            invalidate();
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            invalidate();
        }
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    private MediaRouteSelector selector = MediaRouteSelector.EMPTY;
    private MediaRouteDialogFactory dialogFactory = MediaRouteDialogFactory.getDefault();
    private boolean attached;

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MediaRouteButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        router = MediaRouter.getInstance(context);
        setClickable(true);
        setFocusable(true);
        setContentDescription("Cast button");
        paint.setColor(0xFFFFFFFF);
    }

    public MediaRouteSelector getRouteSelector() {
        return selector;
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        if (selector == null) {
            throw new IllegalArgumentException("selector must not be null");
        }
        if (!this.selector.equals(selector)) {
            if (attached) {
                router.removeCallback(callback);
                if (!selector.isEmpty()) {
                    router.addCallback(selector, callback, 0);
                }
            }
            this.selector = selector;
            invalidate();
        }
    }

    public MediaRouteDialogFactory getDialogFactory() {
        return dialogFactory;
    }

    public void setDialogFactory(MediaRouteDialogFactory factory) {
        if (factory == null) {
            throw new IllegalArgumentException("factory must not be null");
        }
        dialogFactory = factory;
    }

    /** True while a route other than the default one that matches the selector is selected. */
    private boolean isRemoteRouteSelected() {
        MediaRouter.RouteInfo route = router.getSelectedRoute();
        return !route.isDefault() && route.matchesSelector(selector);
    }

    /**
     * Shows the chooser dialog, or the controller dialog while a matching remote route is selected. Returns false
     * when the button is not in a FragmentActivity or that activity's fragments are already saved.
     */
    public boolean showDialog() {
        if (!attached) {
            return false;
        }
        FragmentActivity activity = findActivity(getContext());
        // Outside a FragmentActivity this stub returns false, unlike the library, which throws an
        // IllegalStateException when no fragment manager is found.
        if (activity == null) {
            return false;
        }
        FragmentManager fm = activity.getSupportFragmentManager();
        if (fm.isStateSaved()) {
            return false;
        }
        if (isRemoteRouteSelected()) {
            if (fm.findFragmentByTag(CONTROLLER_FRAGMENT_TAG) != null) {
                return false;
            }
            MediaRouteControllerDialogFragment f = dialogFactory.onCreateControllerDialogFragment();
            f.show(fm, CONTROLLER_FRAGMENT_TAG);
        } else {
            if (fm.findFragmentByTag(CHOOSER_FRAGMENT_TAG) != null) {
                return false;
            }
            MediaRouteChooserDialogFragment f = dialogFactory.onCreateChooserDialogFragment();
            f.setRouteSelector(selector);
            f.show(fm, CHOOSER_FRAGMENT_TAG);
        }
        return true;
    }

    @Override
    public boolean performClick() {
        // When super.performClick finds no listener, the library also plays a click sound effect;
        // this stub goes straight on to showDialog.
        boolean handled = super.performClick();
        return showDialog() || handled;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        if (!selector.isEmpty()) {
            router.addCallback(selector, callback, 0);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        router.removeCallback(callback);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // This stub always asks for a 48dp square, while the library sizes from its minimum-size
        // attributes and the indicator drawable plus padding.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        float side = Math.min(w, h) * 0.5f;
        float left = getPaddingLeft() + (w - side) / 2f;
        float top = getPaddingTop() + (h - side * 0.75f) / 2f;
        rect.set(left, top, left + side, top + side * 0.75f);
        paint.setStrokeWidth(Math.max(2f, side / 12f));
        paint.setStyle(isRemoteRouteSelected() ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawRoundRect(rect, side / 10f, side / 10f, paint);
    }

    private static FragmentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) {
                return (FragmentActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
