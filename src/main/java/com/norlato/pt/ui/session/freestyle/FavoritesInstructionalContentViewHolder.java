/*
 * Builds the full-width trailing row of the favorites grid, inflating a no-favorites message when
 * noFavorites is true and a premium-expired layout otherwise. Only the premium-expired layout gets
 * a button listener, and tapping that button opens UnlockPremiumActivity.
 */
package com.norlato.pt.ui.session.freestyle;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlato.pt.R;
import com.norlato.pt.ui.purchases.UnlockPremiumActivity;

public class FavoritesInstructionalContentViewHolder extends RecyclerView.ViewHolder {

    public FavoritesInstructionalContentViewHolder(ViewGroup parent, boolean noFavorites) {
        super(LayoutInflater.from(parent.getContext()).inflate(noFavorites ? R.layout.v_no_favorites : R.layout.v_premium_expired, parent, false));

        if (!noFavorites) {
            itemView.findViewById(R.id.go_premium_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(new Intent(v.getContext(), UnlockPremiumActivity.class));
                }
            });
        }
    }
}
