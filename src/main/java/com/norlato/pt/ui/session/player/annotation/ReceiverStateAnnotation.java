/*
 * Text view that, once built, shows which media route is playing, using the route name from the
 * media router's selected route in a format string.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.support.v7.media.MediaRouter;
import android.util.AttributeSet;

import com.norlato.core.ui.WindowUtils;
import com.norlato.pt.R;

public class ReceiverStateAnnotation extends android.support.v7.widget.AppCompatTextView {
    public ReceiverStateAnnotation(Context context) {
        this(context, null);
    }

    public ReceiverStateAnnotation(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReceiverStateAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The navigation bar size is added to the right padding, keeping the text clear of the
        // bar.
        int bottomPixels = WindowUtils.getNavigationBarSize(context);
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight() + bottomPixels, getPaddingBottom());

        // The route is read once at construction, so the text does not follow later route changes.
        final MediaRouter router = android.support.v7.media.MediaRouter.getInstance(context);
        android.support.v7.media.MediaRouter.RouteInfo route = router.getSelectedRoute();
        final String formatString = context.getString(R.string.cast_playing_on);
        setText(String.format(formatString, route.getName()));
    }
}
