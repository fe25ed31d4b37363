/*
 * Supplies the media route controller dialog with the app's controller theme, teal colouring and
 * the route artwork collapsed. The fragment returns an anonymous dialog subclass. After the base
 * onCreate has built the layout, setColors recolours views found by id. hideArt then registers a
 * global layout listener on the volume list. On each layout pass, that listener moves the
 * artwork's height out of the default control and sets the artwork's height to zero.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.MediaRouteControllerDialog;
import android.support.v7.app.MediaRouteControllerDialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.norlato.pt.R;

/**
 * Custom dialog fragment for our Google Cast controls
 */
public final class CastControllerDialog extends MediaRouteControllerDialogFragment
{
    public CastControllerDialog()
    {
        super();
    }

    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(Context context, Bundle savedInstanceState)
    {
        // The same style is applied both as the wrapping context theme and as the dialog theme, so
        // the inflated views and the dialog window share it.
        Context wrapContext = new ContextThemeWrapper(context, R.style.Theme_NorlaTo_MediaRouteControllerDialog);
        return new MediaRouteControllerDialog(wrapContext, R.style.Theme_NorlaTo_MediaRouteControllerDialog)
        {
            @Override
            protected void onCreate(Bundle savedInstanceState)
            {
                // The base onCreate must run first, because it inflates the layout that setColors
                // and hideArt look up by id.
                super.onCreate(savedInstanceState);
                setColors();
                hideArt();
            }

            private void setColors()
            {
                // The context here is the outer method's parameter, captured by the anonymous
                // class, not the themed wrapper.
                int teal = ContextCompat.getColor(context, R.color.teal);

                ViewGroup mainControl = findViewById(R.id.mr_media_main_control);
                // Each view is null-checked because the library layout may not contain that id,
                // and a missing view then just keeps its default colour.
                if (mainControl != null) {
                    mainControl.setBackgroundColor(teal);
                }

                Button button = findViewById(android.R.id.button1);
                if (button != null) {
                    button.setTextColor(teal);
                }
            }

            private void hideArt()
            {
                final ImageView art = findViewById(R.id.mr_art);
                final FrameLayout defaultControl = findViewById(R.id.mr_default_control);
                View volumeList = findViewById(R.id.mr_volume_group_list);

                // A layout listener is used because the dialog can resize these views on later
                // layout passes. A single change made during onCreate could be overwritten.
                volumeList.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A running height animation on the default control is cancelled so it
                        // cannot reapply heights after the change below.
                        Animation anim = defaultControl.getAnimation();
                        if (anim != null) {
                            anim.cancel();
                        }

                        // The height check makes the shrink happen once per nonzero artwork
                        // height. For example, a default control of 300 and artwork of 120 become
                        // 180 and 0, and the next pass sees 0 and does nothing.
                        if (art.getLayoutParams().height > 0) {
                            setLayoutHeight(defaultControl,
                                    defaultControl.getLayoutParams().height - art.getLayoutParams().height);
                            setLayoutHeight(art, 0);
                        }
                    }
                });
            }

            // The params object is reassigned through setLayoutParams so the view requests a new
            // layout with the changed height.
            void setLayoutHeight(View v, int newHeight)
            {
                ViewGroup.LayoutParams params = v.getLayoutParams();
                params.height = newHeight;
                v.setLayoutParams(params);
            }
        };
    }
}
