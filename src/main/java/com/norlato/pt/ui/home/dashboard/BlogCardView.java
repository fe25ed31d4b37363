/*
 * Shows a blog post as a dashboard card. bindViews looks up the title, description, image and
 * read-more views and wires the dismiss and expand buttons; setBlog later fills those views from a
 * BlogPost and keeps the post for later taps. A finger-up on the card and a tap on read-more both
 * go through openBlog, which logs an analytics event and opens the post's URL in WebViewActivity
 * with a screen point for the opening animation. Dismissing passes the post's date to
 * UserSavedState before dismissing, so taps and dismissal both use the post that setBlog stored
 * last.
 */
package com.norlato.pt.ui.home.dashboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.BlogPost;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.pt.R;
import com.norlato.pt.ui.WebViewActivity;
import com.norlato.state.UserSavedState;
import com.norlato.utils.ui.ExpandCollapseButton;
import com.squareup.picasso.Picasso;

/**
 * Card View that displays a brief description of a blog post. The user can then visit the blog
 * post.
 */
public class BlogCardView extends DashboardCardView {

    private TextView title;
    private TextView description;
    private ImageView image;
    private Button readMoreButton;

    /**
     * Post last passed to setBlog; openBlog and the dismiss handler read it, so they depend on
     * setBlog having run first.
     */
    private BlogPost blog;

    public BlogCardView(Context context) {
        super(context);
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.f_blog_card, parent, false);
    }

    @Override
    protected void bindViews(View itemView) {
        super.bindViews(itemView);
        image = itemView.findViewById(R.id.blog_card_image);
        description = itemView.findViewById(R.id.blog_card_description);
        title = itemView.findViewById(R.id.blog_card_title);
        readMoreButton = itemView.findViewById(R.id.blog_card_read_more);

        TextViewUtils.compensateFontScale(getContext(), (TextView) itemView.findViewById(R.id.blog_card_title), (TextView) itemView.findViewById(R.id.blog_card_description));

        ((Button) itemView.findViewById(R.id.blog_card_dismiss)).setOnClickListener(v -> {
            new AnalyticsManager.ViewActionEvent("Home - Blog Dismiss - Tapped").send();
            // The stored post's date is saved before dismiss(), so the saved state refers to the
            // post that was on screen.
            UserSavedState.setDashboardCardShowBlogAfter(blog.getDate());
            dismiss();
        });
        ((ExpandCollapseButton) findViewById(R.id.blog_card_expand)).setOnStateChangeListener((button, isExpanded) -> {
            ViewAnimations.animateHeight(description, isExpanded);
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only the finger-up event opens the post, and it returns true to consume that event; down
        // and move events return false.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            // Raw coordinates are relative to the screen, matching the on-screen centre the
            // read-more button uses, so WebViewActivity gets the same kind of point from either
            // path.
            int[] point = new int[]{(int) motionEvent.getRawX(), (int) motionEvent.getRawY()};
            openBlog(point);

            return true;
        }

        return false;
    }

    @Override
    public DashboardCardAdapter.DashboardCard getCardType() {
        return DashboardCardAdapter.DashboardCard.BLOG_CARD;
    }

    /**
     * A view made with new doesn't get onFinishInflate from a layout inflater, so create calls it
     * right after construction.
     */
    public static BlogCardView create(Context context) {
        BlogCardView view = new BlogCardView(context);
        view.onFinishInflate();
        return view;
    }

    public void setBlog(BlogPost blog) {
        // A null post is ignored, leaving the earlier post and its views as they were.
        if (blog == null)
            return;

        this.blog = blog;

        // Each view is null-checked, so setBlog does not fail if bindViews has not assigned it.
        if (this.image != null) {
            String imageUrl = this.blog.getImageUrl();
            // With no image URL the bundled drawable is loaded instead; it is the same one shown
            // as a placeholder while a real URL loads.
            if (!TextUtils.isEmpty(imageUrl)) {
                Picasso.get().load(imageUrl).fit().centerInside().placeholder(R.drawable.fitanywhere).into(image);
            } else {
                Picasso.get().load(R.drawable.fitanywhere).into(image);
            }
        }

        if (this.title != null) {
            this.title.setText(this.blog.getTitle());
        }

        if (this.readMoreButton != null) {
            this.readMoreButton.setOnClickListener(v -> {
                // Here the animation starts from the button's centre on screen rather than from a
                // touch point.
                int[] point = ViewAnimations.getCenterOnScreen(v);
                openBlog(point);
            });
        }

        if (this.description != null) {
            this.description.setText(this.blog.getDescription());
        }
    }

    private void openBlog(int[] point) {
        new AnalyticsManager.ViewActionEvent("Home - Blog - Tapped").send();
        WebViewActivity.startMe(getContext(), this.blog.getUrl(), point, R.string.blog_title);
    }
}
