/*
 * Holder for the challenge card; bindData passes the given promotion straight to the card view,
 * and the adapter calls it with its stored challenge on each bind.
 */
package com.norlato.pt.ui.home.dashboard;

import android.support.annotation.NonNull;

import com.norlato.api.domain.promotion.Promotion;

public class ChallengeCardViewHolder extends DashboardCardViewHolder {

    @NonNull private final ChallengeCard view;

    public ChallengeCardViewHolder(@NonNull ChallengeCard itemView) {
        super(itemView);
        this.view = itemView;
    }

    public void bindData(Promotion challenge) {
        this.view.setChallenge(challenge);
    }
}
