/*
 * Move title annotation for the cast display whose visibility depends only on the inherited
 * isActive flag. When the flag is off the view is made INVISIBLE rather than GONE, so it keeps its
 * layout space.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.norlato.pt.ui.session.player.annotation.MoveTitleAnnotation;

/**
 * This override for the move title annotation is used while it's a cast presentation
 */
public class CastMoveTitleAnnotation extends MoveTitleAnnotation
{
    public CastMoveTitleAnnotation(Context context)
    {
        super(context);
    }

    public CastMoveTitleAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CastMoveTitleAnnotation(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void updateVisibility()
    {
        setVisibility(isActive ? View.VISIBLE : View.INVISIBLE);
    }
}
