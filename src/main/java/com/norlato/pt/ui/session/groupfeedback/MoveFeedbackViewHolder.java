/*
 * Binds one session component to a feedback row, setting its icon, name, hardness and background
 * in turn. The holder's item view must implement MoveFeedbackContract.MoveView, since each step
 * casts to it.
 */
package com.norlato.pt.ui.session.groupfeedback;

import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norlato.api.domain.session.Move;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.pt.R;

class MoveFeedbackViewHolder extends RecyclerView.ViewHolder {

    MoveFeedbackViewHolder(View itemView)
    {
        super(itemView);
    }

    void bindMove(SessionComponent component)
    {
        // A null component leaves the row as it was last bound.
        if (component == null) return;

        updateImage(component);

        updateName(component);

        updateDifficulty(component);

        updateBackground(component);
    }

    private void updateDifficulty(SessionComponent component) {
        ((MoveFeedbackContract.MoveView)itemView).setHardness(component.getDifficulty());
    }

    private void updateImage(SessionComponent component) {
        Move move = component.getMove();

        // Components without a move keep whatever icon the row already shows.
        if (move != null) {
            ((MoveFeedbackContract.MoveView) itemView).setIcon(move.getIconUrl());
        }
    }

    private void updateName(SessionComponent component) {
        // Rest components show a fixed string resource instead of their own name.
        if (component.isRest()) {
            ((MoveFeedbackContract.MoveView) itemView).setName(itemView.getContext().getString(R.string.session_component_rest));
        } else {
            String name = component.getName();
            ((MoveFeedbackContract.MoveView) itemView).setName(name);
        }
    }

    /**
     * Rows that are not rests get the theme's selectable background for touch feedback; rests get
     * a transparent one. The TypedArray is recycled in finally even if the lookup throws.
     */
    private void updateBackground(SessionComponent component) {
        TypedArray a = null;
        try {
            a = itemView.getContext().obtainStyledAttributes(new int[]{ R.attr.selectableItemBackground });

            if (!component.isRest()) {
                itemView.setBackground(a.getDrawable(0));
            } else {
                itemView.setBackgroundColor(ContextCompat.getColor(itemView.getContext(), R.color.transparent));
            }
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }
}
