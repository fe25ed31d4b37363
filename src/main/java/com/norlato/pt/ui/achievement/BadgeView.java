/*
 * A frame layout that inflates a badge layout into itself and binds a Badge's name, description
 * and image to the child views found there. The constructors inflate the layout chosen by
 * getLayoutId, which subclasses override. onFinishInflate then looks up the children, so binding
 * does nothing until it has run. setBadge fills the texts and starts an asynchronous Picasso image
 * load, which reports to the optional LoadingListener when it ends.
 */
package com.norlato.pt.ui.achievement;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.user.Badge;
import com.norlato.pt.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class BadgeView extends FrameLayout{

    /**
     * Callback for the end of an image load; it is invoked after success and after failure alike.
     */
    interface LoadingListener {
        /**
         * @param view the view whose image finished loading
         */
        void onLoaded(View view);
    }

    private TextView nameView;

    private TextView descriptionView;

    private ImageView imageView;

    /**
     * Optional; when it is null, loads finish without notifying anyone.
     */
    private LoadingListener loadingListener;


    public BadgeView(Context context) {
        super(context);
        inflateLayout();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    public BadgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateLayout();
    }

    private void inflateLayout(){
        // Called from the constructors, so getLayoutId runs before a subclass's own constructor
        // body. Overrides should return a constant, as both shown ones do.
        inflate(getContext(), getLayoutId(), this);
    }

    @Override
    protected void onFinishInflate(){
        super.onFinishInflate();
        imageView = findViewById(R.id.badge_image);
        descriptionView = findViewById(R.id.badge_description);
        nameView = findViewById(R.id.badge_name);
    }

    public void setLoadingListener(LoadingListener loadingListener){
        this.loadingListener = loadingListener;
    }

    public void setBadge(Badge a){
        // A null badge leaves the previous content in place.
        if (a != null) {
            bindName(a);
            bindDescription(a);
            loadImage(a);
        }
    }

    protected void loadImage(Badge badge){

        if (imageView == null) {
            return;
        }
        // cancel any pending request for this view
        Picasso picasso = Picasso.get();
        // Views are reused in lists, so a request still pending for an earlier badge is cancelled
        // to keep its image from landing on this one.
        picasso.cancelRequest(imageView);

        RequestCreator request;
        // A null or empty URL falls back to loading the placeholder drawable itself, so the
        // callback still fires.
        if (!TextUtils.isEmpty(badge.getImageUrl())) {
            request = picasso.load(badge.getImageUrl());
        } else {
            request = picasso.load(R.drawable.badge_item_placeholder);
        }
        // fit() defers the load until the view has a size and scales the image into it;
        // centerInside keeps the whole image visible within those bounds.
        request
                .placeholder(R.drawable.badge_item_placeholder)
                .centerInside()
                .fit()
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {
                        notifyLoaded();
                    }

                    @Override
                    public void onError(Exception e) {
                        notifyLoaded();
                    }

                });
    }

    private void bindDescription(Badge a){
        if (descriptionView != null) {
            // Visibility follows the badge id, not the description. A badge with no id hides the
            // text, and INVISIBLE keeps its space so the grid does not shift.
            if (!TextUtils.isEmpty(a.getId())) {
                descriptionView.setText(a.getDescription());
                descriptionView.setVisibility(VISIBLE);
            } else {
                descriptionView.setVisibility(INVISIBLE);
            }
        }
    }

    private void bindName(Badge a){
        if (nameView != null) {
            // Same id rule as bindDescription.
            if (!TextUtils.isEmpty(a.getId())) {
                nameView.setText(a.getName());
                nameView.setVisibility(VISIBLE);
            } else {
                nameView.setVisibility(INVISIBLE);
            }
        }
    }

    private void notifyLoaded(){
        if (loadingListener != null) {
            loadingListener.onLoaded(this);
        }
    }

    /**
     * Subclasses swap in another layout that uses the same child ids.
     */
    protected int getLayoutId(){
        return R.layout.v_badge;
    }
}
