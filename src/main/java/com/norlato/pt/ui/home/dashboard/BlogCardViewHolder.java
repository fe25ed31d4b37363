/*
 * Holder for the blog card that passes the post it is given to the card view, which
 * onBindViewHolder does with the adapter's current blog post.
 */
package com.norlato.pt.ui.home.dashboard;

import android.support.annotation.NonNull;

import com.norlato.api.domain.BlogPost;

public class BlogCardViewHolder extends DashboardCardViewHolder {

    @NonNull private BlogCardView cardView;

    public BlogCardViewHolder(@NonNull BlogCardView cardView) {
        super(cardView);
        this.cardView = cardView;
    }

    public void bindData(BlogPost currentBlogPost) {
        this.cardView.setBlog(currentBlogPost);
    }
}
