package com.norlato.core.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.norlato.core.CoreApplication;
import com.norlato.core.CoreResources;
import com.norlato.core.logging.Logger;
import com.norlato.core.utils.ContextUtils;

/**
 * Static helpers for window flags, system bar sizes and fitting views to the visible window area.
 * Methods that take an activity-bound context return 0, -1, null or do nothing when no Activity
 * can be unwrapped from it.
 */
public final class WindowUtils
{

    public static void setKeepScreenOn(final Window window, final boolean keepScreenOn)
    {
        Logger.debug("WindowUtils", "setKeepScreenOn(%s)", keepScreenOn);

        // A null window is logged and ignored rather than treated as an error.
        if (window == null)
        {
            Logger.debug("WindowUtils", "setKeepScreenOn(%s) is ignored: window is null", keepScreenOn);
            return;
        }

        if (keepScreenOn)
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Get height of the current system status bar, read from the system "status_bar_height"
     * dimension resource.
     *
     * @return status bar height in pixels, 0 if the resource is not found
     */
    public static int getStatusBarHeight()
    {
        // Uses the application context, so the value does not depend on the caller's activity or
        // theme.
        final Context ctx = CoreApplication.getInstance();
        int h;

        // SYSTEM RESOURCES - "status_bar_height",
        h = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");

        // getIdentifier returns 0 when the resource does not exist, so this falls back to a height
        // of 0.
        if (h > 0)
        {
            h = ctx.getResources().getDimensionPixelSize(h);
        }
        else
        {
            h = 0;
        }

        return h;
    }

    /**
     * Add status bar height to the top padding of the view.
     *
     * @param view view for which to add padding
     */
    public static void addStatusBarPadding(final View view)
    {
        // Adds to the existing padding, so each call adds the status bar height again. Callers
        // must apply it only once per view.
        final int paddingTop = getStatusBarHeight();

        view.setPadding(view.getPaddingLeft(),
            view.getPaddingTop() + paddingTop,
            view.getPaddingRight(),
            view.getPaddingBottom());
    }

    /**
     * Increase top margin of the view by the status bar height.
     *
     * @param view view for which to adjust margins
     */
    public static void addStatusBarTopMargin(final View view)
    {
        if (view == null)
        {
            return;
        }

        final ViewGroup.LayoutParams params = view.getLayoutParams();

        // Views whose layout params carry no margins are left unchanged.
        if (params instanceof ViewGroup.MarginLayoutParams)
        {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // Adds to the current margin, so repeated calls keep growing it. Use
            // setStatusBarTopMargin when repeated calls should give the same result.
            lp.topMargin += getStatusBarHeight();
            view.setLayoutParams(lp);
        }
    }

    /**
     * Set top margin of the view to the status bar height.
     *
     * @param view view
     */
    public static void setStatusBarTopMargin(final View view)
    {
        if (view == null)
        {
            return;
        }

        final ViewGroup.LayoutParams params = view.getLayoutParams();

        if (params instanceof ViewGroup.MarginLayoutParams)
        {
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

            // Replaces any top margin from the layout, so repeated calls always give the same
            // result.
            lp.topMargin = getStatusBarHeight();
            view.setLayoutParams(lp);
        }
    }

    /**
     * Sets the right padding of the given view to the navigation bar size (obtained through
     * {@link #getNavigationBarSize(Context)}) plus some extra padding.
     * <p/>
     * The padding is applied only if the screen is not large.
     *
     * @param context    activity/context
     * @param view       view
     * @param rightExtra extra padding to add to the 'view'
     */
    public static void applyRightPadding(final Context context, final View view, final int rightExtra)
    {
        // Large and xlarge screens are left untouched, including any right padding they already
        // have.
        if (!isLargeScreen(context))
        {
            final int w = getNavigationBarSize(context) + rightExtra;

            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), w, view.getPaddingBottom());

            // force re-layout
            view.post(new Runnable()
            {
                @Override
                public void run()
                {
                    view.requestLayout();
                }
            });
        }
    }

    public static boolean isLargeScreen(final Context context)
    {
        // The size bits are ordered small < normal < large < xlarge, so >= also matches xlarge. An
        // undefined size (0) gives false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Get the size of the current system navigation bar: the difference between the real
     * display size and the display size available to the activity, taken in width or in height
     * depending on the display rotation and the screen size.
     *
     * @param context the context
     * @return navigation bar size in pixels, 0 if no activity or display size is available
     */
    public static int getNavigationBarSize(final Context context)
    {
        final Activity activity = ContextUtils.unwrapActivity(context);

        if (activity == null)
        {
            return 0;
        }

        // The display size excludes system decoration, while the real size includes it, so their
        // difference is the space the bar takes.
        final Size sv = getDisplaySize(context);
        final Size av = getRealDisplaySize(context);

        if (sv == null || av == null)
        {
            return 0;
        }

        // whether the navigation bar takes width rather than height
        final boolean landscape;

        final int rotation = getDisplayRotation(context);

        // Large screens swap the phone mapping: at rotation 0/180 the bar is measured in width,
        // and at 90/270 in height. Example for width: real 1920x1080 and usable 1794x1080 give
        // 126.
        final boolean largeScreen = isTablet(context);

        // TABLET rotated by 90/270
        if (largeScreen && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
        {
            landscape = false;
        }
        // TABLET at 0/180
        else if (largeScreen && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
        {
            landscape = true;
        }
        // PHONE and PORTRAIT
        else if (!largeScreen && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))
        {
            landscape = false;
        }
        // PHONE and LANDSCAPE
        else if (!largeScreen && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
        {
            landscape = true;
        }
        // UNKNOWN rotation
        else
        {
            // Any other rotation value, including -1 from getDisplayRotation, is measured in
            // height.
            landscape = false;
        }

        if (landscape)
        {
            return av.getWidth() - sv.getWidth();
        }
        else
        {
            return av.getHeight() - sv.getHeight();
        }
    }

    /**
     * Returns a rotation for the Display.
     *
     * @param context the context
     * @return the current display rotation, -1 if there is no activity
     * @see android.view.Surface#ROTATION_0
     * @see android.view.Surface#ROTATION_90
     * @see android.view.Surface#ROTATION_180
     * @see android.view.Surface#ROTATION_270
     */
    public static int getDisplayRotation(final Context context)
    {
        final Activity activity = ContextUtils.unwrapActivity(context);

        if (activity != null)
        {
            return activity.getWindowManager().getDefaultDisplay().getRotation();
        }

        // -1 matches none of the Surface.ROTATION_* constants.
        return -1;
    }

    /**
     * Get size of the current Display.
     *
     * @param context the context
     * @return size of the display, null if there is no activity
     */
    public static Size getDisplaySize(final Context context)
    {
        final Activity activity = ContextUtils.unwrapActivity(context);

        if (activity != null)
        {
            final Point point = new Point();

            activity.getWindowManager().getDefaultDisplay().getSize(point);

            return new Size(point.x, point.y);
        }

        return null;
    }

    /**
     * Get total physical size of the current Display, including system decoration elements.
     *
     * @param context the context
     * @return size of the display, null if there is no activity
     */
    public static Size getRealDisplaySize(final Context context)
    {
        final Activity activity = ContextUtils.unwrapActivity(context);

        if (activity != null)
        {
            final Point point = new Point();

            activity.getWindowManager().getDefaultDisplay().getRealSize(point);

            return new Size(point.x, point.y);
        }

        return null;
    }

    /**
     * The view's layout params must be MarginLayoutParams, because they are cast without a check.
     * Width and height come from the rect, and its left/top become the margins.
     */
    public static void setViewBounds(final View view, final Rect r)
    {
        if (view == null || r == null)
        {
            return;
        }

        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();

        params.width = r.width();
        params.height = r.height();
        params.leftMargin = r.left;
        params.topMargin = r.top;

        view.setLayoutParams(params);
    }

    public static boolean isFullscreenFlag(final int systemUiVisibility)
    {
        return (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    /**
     * Sets system ui flags for "normal" screen.
     */
    public static void showSystemUi(final View rootView)
    {
        if (rootView != null)
        {
            // Starts from the window-wide flags, so flags set elsewhere are kept and only these
            // two are cleared.
            rootView.setSystemUiVisibility(rootView.getWindowSystemUiVisibility()
                & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Sets system ui flags that hide the navigation bar and the status bar.
     */
    public static void hideSystemUi(final View rootView)
    {
        if (rootView != null)
        {
            // Keeps all other flags of the window and adds the two hide flags.
            rootView.setSystemUiVisibility(rootView.getWindowSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * Treats the bar as being at the bottom when the visible frame spans the full real display
     * width. With no activity the answer is true.
     */
    public static boolean isNavigationBarAtBottom(final View view)
    {
        return isWindowFullWidth(ContextUtils.unwrapActivity(view.getContext()));
    }

    private static boolean isWindowFullWidth(final Activity activity)
    {
        if (activity == null)
        {
            return true;
        }

        final Rect visibleFrame = new Rect();
        final Window window = activity.getWindow();
        final View rootView = window.getDecorView();

        rootView.getWindowVisibleDisplayFrame(visibleFrame);

        final int visibleWidth = visibleFrame.width();
        final Size realDisplaySize = getRealDisplaySize(activity);

        // If the real display size cannot be read, the result is false.
        return (realDisplaySize != null && visibleWidth == realDisplaySize.getWidth());
    }

    public static int getNavigationBarColor(final Activity activity)
    {
        // Window.getNavigationBarColor exists only from Lollipop on. Earlier versions get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return activity.getWindow().getNavigationBarColor();
        }

        return 0;
    }

    /**
     * Whether the screen size is large or xlarge.
     */
    public static boolean isTablet(final Context context)
    {
        final boolean isXlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        final boolean isLarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);

        return (isXlarge || isLarge);
    }

    public static void fitViewToWindow(final View view)
    {
        fitViewToDecor(view, false);
    }

    /**
     * Converts the visible display frame into insets. For example, a root 1080 wide with visible
     * right 960 gives a right inset of 120, and likewise for the bottom. Only the left inset is
     * used further on.
     */
    public static void fitViewToDecor(final View view, boolean smoothly)
    {
        if (view == null)
        {
            return;
        }

        final Activity activity = ContextUtils.unwrapActivity(view.getContext());

        if (activity == null)
        {
            return;
        }

        Rect rect = new Rect();
        View root = activity.getWindow().getDecorView();

        root.getWindowVisibleDisplayFrame(rect);

        rect.right = root.getWidth() - rect.right;
        rect.bottom = root.getHeight() - rect.bottom;

        animateViewBounds(view, rect, smoothly);
    }

    public static void animateViewBounds(final View view, final Rect rect, boolean smoothly)
    {
        if (view == null)
        {
            return;
        }

        final Context c = view.getContext();
        final Activity activity = ContextUtils.unwrapActivity(c);

        if (activity == null)
        {
            return;
        }

        final boolean isNavigationBarAtBottom = isNavigationBarAtBottom(view);
        final int duration = c.getResources().getInteger(CoreResources.IntegerRes.animation_duration);

        // With the bar at the bottom, the view starts at x 0. Otherwise it is shifted right by the
        // left inset.
        int left = isNavigationBarAtBottom ? 0 : rect.left;

        // The rect keeps its size but is moved so its top is always 0.
        Rect newRect = getDisplayRect(view, isNavigationBarAtBottom);
        newRect.offsetTo(left, 0);

        if (!smoothly)
        {
            setViewBounds(view, newRect);
        }
        else
        {
            ViewAnimations.animateBetweenRects(view, newRect, duration);
        }
    }

    /**
     * With withNav, uses the decor view's drawing rect. Otherwise uses the display's rect size.
     * Without an activity, returns an empty rect at 0,0.
     */
    private static Rect getDisplayRect(final View view, boolean withNav)
    {
        final Context c = view.getContext();

        final Rect drawRect = new Rect();
        final Activity activity = ContextUtils.unwrapActivity(c);

        if (activity != null)
        {
            if (withNav)
            {
                activity.getWindow().getDecorView().getDrawingRect(drawRect);
            }
            else
            {
                activity.getWindowManager().getDefaultDisplay().getRectSize(drawRect);
            }
        }

        return drawRect;
    }

    /**
     * Clears or sets `FLAG_NOT_FOCUSABLE` on the window. Without the flag the window can
     * receive key input, so EditTexts in it work.
     *
     * @param window window
     * @param b      true to clear the flag, false to set it
     */
    public static void setAltFocusableIm(final Window window, boolean b)
    {
        if (window == null)
        {
            return;
        }

        if (b)
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
        else
        {
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public static void setSecure(final Window window, boolean b)
    {
        if (window == null)
        {
            return;
        }

        if (b)
        {
            // Passing FLAG_SECURE as both value and mask sets only that bit and leaves the other
            // flags alone.
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        else
        {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

}
