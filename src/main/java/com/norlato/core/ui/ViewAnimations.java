/*
 * Static helpers that show, hide and resize views with animators, falling back to a plain alpha
 * animation below Lollipop, where circular reveal does not exist. The short overloads fill in -1
 * or 0 for delay, position and duration, and delegate to one full method each: revealCircular,
 * fadeInWithDurationAndListener or fadeOutWithDurationAndListener. The height and padding
 * animations drive a ValueAnimator, whose private update listeners write each animated int into
 * the layout params or the bottom padding. The geometry helpers read a view's on-screen position
 * for centre and hit tests.
 */
package com.norlato.core.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;

import com.norlato.core.R;

public class ViewAnimations
{
	/**
	 * Show a view once it has been laid out, using the default reveal animation.
	 *
	 * @param view The view to animate into visibility.
	 * @param x The pixel x position to start the reveal at; if < 0, the animation will start at the center of the view.
	 * @param y The pixel y position to start the reveal at; if < 0, the animation will start at the center of the view.
	 * @see #showWhenLaidOut(View, int, int, AnimatorListenerAdapter)
	 */
	public static void showWhenLaidOut(final View view, final int x, final int y)
	{
		showWhenLaidOut(view, x, y, null);
	}

	/**
	 * Show a view once it has been laid out, using the default reveal animation.
	 *
	 * @param view The view to animate into visibility.
	 * @param x The pixel x position to start the reveal at; if < 0, the animation will start at the center of the view.
	 * @param y The pixel y position to start the reveal at; if < 0, the animation will start at the center of the view.
	 * @param listener A listener for the reveal animation; will be triggered once the view has been laid out and then the animation has finished;
	 *                 may be {@code null}, in which case the animator listener is not changed.
	 */
	public static void showWhenLaidOut(final View view, final int x, final int y, final AnimatorListenerAdapter listener)
	{
		// reveal the view once it has been laid out
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// The reveal waits for layout because revealCircular needs the view's width and
			// height, which are 0 before layout. The listener removes itself on the first layout
			// pass, so the reveal runs once even if the view lays out again.
			view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
			{
				@TargetApi(Build.VERSION_CODES.LOLLIPOP)
				@Override
				public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
				{
					v.removeOnLayoutChangeListener(this);
					// A delay of -1 means no delay, because revealCircular sets a delay only when
					// it is positive.
					revealCircular(view, -1, x, y, listener);
				}
			});
		}
		else
		{
			// Below Lollipop this branch neither shows nor animates the view. The listener's end
			// callback fires at once with a null animator, so listeners must accept null.
			if (listener != null)
				listener.onAnimationEnd(null);
		}
	}

	/**
	 * Show a view with a reveal animation with the default duration.
	 *
	 * @param view The view to be revealed.
	 * @param startDelay The delay before the animation starts in milliseconds; if < 0, the default delay is used, which is 0ms.
	 */
	public static void revealWithDelay(View view, long startDelay)
	{
		revealAt(view, startDelay, -1, -1);
	}

	/**
	 * Reveals from the view's centre with no delay, by calling revealWithDelay with -1.
	 */
	public static void reveal(View view)
	{
		revealWithDelay(view, -1);
	}

	/**
	 * Show a view with a reveal animation from a given (x, y) origin with the default duration.
	 *
	 * @param view The view to be revealed.
	 * @param startDelay The delay before the animation starts in milliseconds; if < 0, the default delay is used, which is 0ms.
	 * @param x The pixel x position to start the reveal at; if < 0, the animation will start at the center of the view.
	 * @param y The pixel y position to start the reveal at; if < 0, the animation will start at the center of the view.
	 * @see #revealCircular(View, long, int, int, AnimatorListenerAdapter)
	 */
	public static void revealAt(View view, long startDelay, int x, int y)
	{
		revealCircular(view, startDelay, x, y, null);
	}

	/**
	 * Shows the view at once and, on Lollipop and later, grows a circular clip from (x, y) until
	 * it covers the view. Earlier versions animate alpha to 1 instead. A null view, or one not
	 * attached to a window, returns early, because a circular reveal on a detached view throws.
	 */
	public static void revealCircular(final View view, long startDelay, int x, int y, final AnimatorListenerAdapter listener)
	{
		if (view == null || !view.isAttachedToWindow())
			return;
		view.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			// Cancels any running property animation, such as a fade, so that it cannot change
			// alpha during the reveal.
			view.animate().cancel();
			int dy = view.getHeight();
			int dx = view.getWidth();
			// The end radius is the view's diagonal, so the circle covers every corner from any
			// origin inside the view. For example, a 300 by 400 view gives sqrt(90000 + 160000) =
			// 500.
			int radius = (int)Math.sqrt(Math.pow(dy, 2) + Math.pow(dx, 2));
			// Negative coordinates select the centre: a width of 300 gives x = 150. Coordinates
			// are relative to the view itself.
			x = x < 0 ? view.getWidth() / 2 : x;
			y = y < 0 ? view.getHeight() / 2 : y;
			Animator animator = ViewAnimationUtils.createCircularReveal(view, x, y, 0, radius);
			animator.addListener(new AnimatorListenerAdapter()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{
					super.onAnimationStart(animator);
					// Visibility and alpha are reset when the animation starts, which undoes an
					// earlier fade-out that left alpha at 0 and the view INVISIBLE.
					view.setVisibility(View.VISIBLE);
					view.setAlpha(1f);
					if (listener != null)
						listener.onAnimationStart(animator);
				}

				@Override
				public void onAnimationEnd(Animator animator)
				{
					super.onAnimationEnd(animator);
					if (listener != null)
						listener.onAnimationEnd(animator);
				}
			});
			animator.setDuration(getRevealDuration(view.getContext()));
			// Only a positive delay is set, so -1 and 0 both mean no delay.
			if (startDelay > 0)
				animator.setStartDelay(startDelay);
			animator.start();
		}
		else
		{
			ViewPropertyAnimator animator = view.animate();
			if (startDelay > 0)
				animator.setStartDelay(startDelay);
			// The property animator starts by itself on the next frame. A null listener clears any
			// listener set earlier on this view's animator.
			animator
					.alpha(1)
					.setListener(listener);
		}
	}

	/**
	 * Fade in a view (after 0 milliseconds).
	 */
	public static void fadeIn(View view)
	{
		fadeInAfter(view, 0);
	}

	/**
	 * Fade in a view after a delay using the default duration.
	 *
	 * @param view The view to be shown.
	 * @param startDelay The delay before the animation starts in milliseconds; if < 0, the default delay is used, which is 0ms.
	 * @see #fadeInWithDuration(View, long, long)
	 */
	public static void fadeInAfter(View view, long startDelay)
	{
		fadeInWithDuration(view, startDelay, 0);
	}

	/**
	 * Fade in a view after a delay using the specified duration.
	 *
	 * @param view The view to be shown.
	 * @param startDelay The delay before the animation starts; if < 0 (negative), the default delay is used, which is 0ms.
	 * @param duration The duration of the animation; if 0 (zero), the default duration is used.
	 * @see #fadeInWithDurationAndListener(View, long, long, Animator.AnimatorListener)
	 */
	public static void fadeInWithDuration(View view, long startDelay, long duration)
	{
		fadeInWithDurationAndListener(view, startDelay, duration, null);
	}

	/**
	 * Fade in a view.
	 *
	 * @param view The view to be shown.
	 * @param listener A listener for the fade animation; may be {@code null}, in which case no listener will be used.
	 * @see #fadeInWithDurationAndListener(View, long, long, Animator.AnimatorListener)
	 */
	public static void fadeInWithListener(View view, Animator.AnimatorListener listener)
	{
		fadeInWithDurationAndListener(view, 0, 0, listener);
	}

	/**
	 * Makes the view visible and animates its alpha to 1 on the view's shared
	 * ViewPropertyAnimator, and does nothing for a null view. Cancelling first stops a fade-out
	 * that is still running, and a cancelled fade-out's end action does not run, so the view is
	 * not hidden again.
	 */
	public static void fadeInWithDurationAndListener(View view, long startDelay, long duration, Animator.AnimatorListener listener)
	{
		if (view != null)
		{
			view.setVisibility(View.VISIBLE);
			ViewPropertyAnimator animator = view.animate();
			animator.cancel();
			// A delay of 0 is set explicitly, which replaces any delay an earlier call left on
			// this view's animator. A negative delay keeps that earlier value.
			if (startDelay >= 0)
				animator.setStartDelay(startDelay);
			// A duration of 0 or less keeps whatever duration the animator already has.
			if (duration > 0)
				animator.setDuration(duration);
			animator
					.alpha(1)
					.setListener(listener);
		}
	}

	public static void slideIn(View view, int duration)
	{
		// Starts one view height below the final position and moves up to it. The height is read
		// now, so it is 0 if the view has not been laid out.
		TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, view.getHeight(), 0);
		view.setAnimation(slideAnimation);
		slideAnimation.setDuration(duration);
		view.animate();
	}

	/**
	 * Fade out a view without delay.
	 *
	 * @param view The view to be faded out.
	 */
	public static void fadeOut(View view)
	{
		fadeOutWithDurationAndListener(view, 0, 0, null);
	}

	/**
	 * Fade out a view after a delay using the default duration.
	 *
	 * @param view The view to be faded out.
	 * @param startDelay The delay before the animation starts in milliseconds; if < 0, the default delay is used, which is 0ms.
	 * @see #fadeOutWithDuration(View, long, long)
	 */
	public static void fadeOutAfter(View view, long startDelay)
	{
		fadeOutWithDurationAndListener(view, startDelay, 0, null);
	}

	/**
	 * Fade out a view after a delay using the given duration.
	 *
	 * @param view The view to be faded out.
	 * @param startDelay The delay before the animation starts in milliseconds; if < 0, the default delay is used, which is 0ms.
	 * @param duration The duration of the animation in milliseconds; if 0, the default duration is used.
	 * @see #fadeOutWithDurationAndListener(View, long, long, android.animation.Animator.AnimatorListener)
	 */
	public static void fadeOutWithDuration(View view, long startDelay, long duration)
	{
		fadeOutWithDurationAndListener(view, startDelay, duration, null);
	}

	/**
	 * @param view The view to be faded out.
	 * @param startDelay The delay before the animation starts in milliseconds; if < 0, the default delay is used, which is 0ms.
	 * @param duration The duration of the animation in milliseconds; if 0, the default duration is used.
	 * @param listener A listener for the fade animation; may be {@code null}, in which case no listener will be used.
	 */
	public static void fadeOutWithDurationAndListener(final View view, long startDelay, long duration, Animator.AnimatorListener listener)
	{
		if (view != null)
		{
			ViewPropertyAnimator animator = view.animate();
			animator.cancel();
			if (startDelay >= 0)
				animator.setStartDelay(startDelay);
			if (duration > 0)
				animator.setDuration(duration);
			// The end action hides the view only after the fade finishes, and INVISIBLE keeps its
			// space in the layout. The action does not run if a later fade-in or reveal cancels
			// this fade.
			animator
					.alpha(0)
					.setListener(listener)
					.withEndAction(new Runnable()
					{
						@Override
						public void run()
						{
							view.setVisibility(View.INVISIBLE);
						}
					});
		}
	}

	public static int getRevealDuration(Context context)
	{
		// Reads the duration in milliseconds from an integer resource, so it can vary by
		// configuration.
		return context.getResources().getInteger(R.integer.fs_core_reveal_duration);
	}

	/**
	 * Returns the view's centre in screen pixels as {x, y}, or null for a null view. For example,
	 * a 200-wide view whose left edge is at 40 gives x = 140.
	 */
	public static int[] getCenterOnScreen(View view)
	{
		int[] center = null;
		if (view != null)
		{
			center = new int[2];
			view.getLocationOnScreen(center);
			center[0] += view.getWidth() / 2;
			center[1] += view.getHeight() / 2;
		}
		return center;
	}

	/**
	 * Determine if an event occurred in a view's rectangle.
	 *
	 * @param event The event that provides the location on the screen.
	 * @param view The view whose bounds are used to determine event location.
	 *
	 * @return {@code true} if the event occurred in the view's bounds; {@code false} otherwise.
	 */
	public static boolean isEventInView(MotionEvent event, View view)
	{
		boolean isEventInView = false;

		if (event != null && view != null)
		{
			Rect rect = new Rect();
			int[] location = new int[2];
			view.getLocationOnScreen(location);
			rect.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());

			// Raw coordinates are screen-relative and so match getLocationOnScreen. contains
			// excludes the right and bottom edges, so a touch at exactly left + width counts as
			// outside.
			isEventInView = rect.contains((int)event.getRawX(), (int)event.getRawY());
		}

		return isEventInView;
	}

	/**
	 * Writes each animated height into the view's layout params, which triggers a new layout every
	 * frame. The animator must produce Integer values, as ofInt does.
	 */
	private static class HeightUpdateListener implements ValueAnimator.AnimatorUpdateListener
	{
		private final View view;

		public HeightUpdateListener(View view)
		{
			this.view = view;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator)
		{
			ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
			layoutParams.height = (Integer) valueAnimator.getAnimatedValue();
			view.setLayoutParams(layoutParams);
		}
	}

	/**
	 * Animates only the bottom padding and keeps the other three sides. Relative padding is used
	 * so that start and end follow the layout direction.
	 */
	private static class PaddingUpdateListener implements ValueAnimator.AnimatorUpdateListener
	{
		private final View view;

		public PaddingUpdateListener(View view)
		{
			this.view = view;
		}

		@Override
		public void onAnimationUpdate(ValueAnimator valueAnimator)
		{
			view.setPaddingRelative(view.getPaddingStart(), view.getPaddingTop(), view.getPaddingEnd(), (Integer) valueAnimator.getAnimatedValue());
		}
	}

	/**
	 * Animate the target view from its current height to its expanded height or to zero.
	 *
	 * @param view The view for which the height needs to be animated.
	 * @param expand Expand (true) or collapse (false).
	 */
	public static void animateHeight(View view, boolean expand)
	{
		animateHeightWithListener(view, expand, null);
	}

	/**
	 * Animate a view to expand or collapse to or from {@code View.GONE}.
	 *
	 * @param view The view to animate.
	 * @param expand The final expansion state of the view: expanded ({@code true}), or collapsed (or GONE) ({@code false}).
	 * @param listener A listener for the animation callbacks; may be {@code null}, in which case no listener is used.
	 */
	public static void animateHeightWithListener(View view, boolean expand, Animator.AnimatorListener listener)
	{
		if (view != null)
		{
			// A GONE view counts as height 0 so that expansion starts from nothing. Otherwise the
			// last measured height is the starting point.
			int initialHeight = view.getVisibility() == View.GONE
					? 0
					: view.getMeasuredHeight();
			// Made VISIBLE before measuring so that the target height reflects the real content.
			view.setVisibility(View.VISIBLE);
			View parent = (View)view.getParent();
			// Width is measured at most to the parent's width and height is unconstrained, so
			// getMeasuredHeight gives the content's natural height. The parent must already be
			// measured and must be a View, or the cast fails.
			view.measure(View.MeasureSpec.makeMeasureSpec(parent.getMeasuredWidth(), View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(parent.getMeasuredHeight(), View.MeasureSpec.UNSPECIFIED));

			// For example, a GONE view expanding to a natural height of 120 animates from 0 to
			// 120, and collapsing a 120-high view animates from 120 to 0.
			final ValueAnimator anim = ValueAnimator.ofInt(initialHeight, expand ? view.getMeasuredHeight() : 0);
			anim.addUpdateListener(new HeightUpdateListener(view));
			if (listener != null)
				anim.addListener(listener);
			anim.start();
		}
	}

	public static void animateNavigationBarColor(Activity activity, int newColor, int duration)
	{
		if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			final Window window = activity.getWindow();
			int initialColor = window.getNavigationBarColor();
			if (initialColor != newColor)
			{
				// ArgbEvaluator interpolates each colour channel separately, so the bar passes
				// through intermediate colours rather than jumping.
				ValueAnimator valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), initialColor, newColor);
				valueAnimator.addUpdateListener(
						new ValueAnimator.AnimatorUpdateListener()
						{
							@Override
							@SuppressLint("NewApi")
							public void onAnimationUpdate(ValueAnimator valueAnimator1)
							{
								// The SDK check lies outside this listener, which is why lint is
								// suppressed. The outer condition already limits this call to
								// Lollipop and later.
								window.setNavigationBarColor((Integer)valueAnimator1.getAnimatedValue());
							}
						});
				if (duration > 0)
					valueAnimator.setDuration(duration);
				valueAnimator.start();
			}
		}
	}

	/**
	 * Animate a given view between its current rectangular bounds and the rectangular bounds in targetBounds.
	 *
	 * @param view The view whose bounds will be animated.
	 * @param targetBounds The target bounds for the animation.
	 * @param duration The duration of the animation in milliseconds.
	 */
	public static void animateBetweenRects(View view, Rect targetBounds, int duration)
	{
		// Runs as a view Animation through startAnimation, so it begins on the next frame and
		// replaces any animation already set on the view.
		BoundsAnimation boundsAnimation = new BoundsAnimation(view, targetBounds);
		boundsAnimation.setDuration(duration);
		view.startAnimation(boundsAnimation);
	}

	/**
	 * Create a ValueAnimator that will allow the target view's bottom padding to be set between 0 and desiredPadding to animate in an expansion.
	 * The animation accelerates at the outset and decelerates at the end of the animation.
	 * @param targetView The view on which the padding should be set.
	 * @param desiredPadding The padding value to which the view's bottom padding will be animated.
	 * @param duration The duration of the padding animation.
	 *
	 * @return A ValueAnimator which has an {@link android.view.animation.AccelerateDecelerateInterpolator} and a listener to set the view's padding
	 * during the animation.
	 */
	public static ValueAnimator createPaddingAnimator(View targetView, int desiredPadding, int duration)
	{
		// Always starts from 0 padding, not from the current bottom padding. The caller must start
		// the returned animator.
		ValueAnimator animator = ValueAnimator.ofInt(0, desiredPadding);
		animator.addUpdateListener(new PaddingUpdateListener(targetView));
		animator.setInterpolator(new AccelerateDecelerateInterpolator());
		animator.setDuration(duration);
		return animator;
	}
}
