/*
 * Remaining-time annotation for the cast display whose show decision replaces the parent's
 * shouldShow rule with the inherited isActive flag alone.
 */
package com.norlato.pt.ui.session.player.cast;

import android.content.Context;
import android.util.AttributeSet;

import com.norlato.pt.ui.session.player.annotation.MoveRemainingTimeAnnotation;

public class CastRemainingTimeAnnotation extends MoveRemainingTimeAnnotation
{
    public CastRemainingTimeAnnotation(Context context)
    {
        super(context);
    }

    public CastRemainingTimeAnnotation(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public CastRemainingTimeAnnotation(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected boolean shouldShow()
    {
        return isActive;
    }
}
