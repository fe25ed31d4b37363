package com.norlato.pt.ui;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides a way to set content of a view only after it's been inflated, i.e in {@code onViewCreated(View, Bundle)}}
 */
public abstract class AbstractLayoutFragment extends BaseFragment {

    /**
     * The view returned by createContent. It is null when a subclass supplies none.
     */
    private View contentView;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        final View contentView = inflater.inflate(getLayoutId(), container, false);
        // getContainerId() must name a ViewGroup inside the layout. It is also passed as the
        // parent to createContent so layout params resolve against it.
        final ViewGroup containerView = contentView.findViewById(getContainerId());
        this.contentView = createContent(inflater, containerView, savedInstanceState);
        // With null content nothing is added, and onViewCreated skips setupContent, so reloadData
        // is not called from here.
        if (this.contentView != null) {
            containerView.addView(this.contentView);
        }
        // The outer layout is returned, not the content view.
        return contentView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (contentView != null) {
            setupContent(contentView, savedInstanceState);
        }
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @IdRes
    protected abstract int getContainerId();

    /**
     * Called from {@link AbstractLayoutFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}} to create the content view
     * of this {@link Fragment}.
     *
     * <p/>
     * The content is not till inflated, i.e {@link AbstractLayoutFragment#setupContent(View, Bundle)}} will be invoked after inflation.
     *
     * @param inflater the {@link LayoutInflater} that can be used to inflate views in the activity.
     * @param root     the root {@link ViewGroup} that you may use to inflate views.
     * @param instance the activity's previously saved state as given by {@link AbstractLayoutFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     * @return the view to add to the container
     */
    @Nullable
    protected View createContent(final LayoutInflater inflater, final ViewGroup root, final Bundle instance) {
        // The default of null means there is no content view and no setupContent call.
        return null;
    }


    /**
     * Called from {@link AbstractLayoutFragment#onViewCreated(View, Bundle)}} so that the created content can be accessed,
     * i.e its children.
     * <p/>
     * <p/>
     * This method invokes {@link AbstractLayoutFragment#onContentViewReady(View)}}
     * first followed by {@link AbstractLayoutFragment#reloadData()}}.
     *
     * @param contentView The root view of the content.
     * @param instance    the activity's previously saved state as given by {@link AbstractLayoutFragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}
     */
    protected void setupContent(final View contentView, final Bundle instance) {
        onContentViewReady(contentView);
        reloadData();
    }

    /**
     * Called from {@link AbstractLayoutFragment#setupContent(View, Bundle)}} just before {@link AbstractLayoutFragment#reloadData()}}
     *
     * @param contentView The root view of the content.
     */
    protected void onContentViewReady(View contentView) {
    }

}
