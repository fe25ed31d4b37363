/*
 * Builds and shows an intro overlay anchored on a view, with setters that fill in the overlay's
 * title, description and icon tint and return the builder for chaining. show skips the overlay
 * when showOnce is set and the saved-state key is already marked, and also when the context has no
 * activity or another overlay is showing. Confirm, cancel and dismiss each mark the key as shown
 * and forward to the optional Overlay.Listener. When the overlay finishes, the PromptListener
 * hears of it, and a confirmed prompt then clicks the anchored view.
 */
package com.norlato.pt.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.norlato.core.ui.overlay.IntroOverlay;
import com.norlato.core.ui.overlay.Overlay;
import com.norlato.core.ui.overlay.OverlayManager;
import com.norlato.core.utils.ContextUtils;
import com.norlato.state.UserSavedState;

public class PromptBuilder {
	private Context context;
    private String savedStateKey;
    private IntroOverlay introOverlay;
    private PromptListener listener;
    private boolean showOnce;
	private View view;
    /**
     * Set on confirm and read in onFinished to decide whether to click the anchored view.
     */
    private boolean confirmed;

    public PromptBuilder(View view) {
        this(view, 0);
    }

	public PromptBuilder(View view, int style) {
		this.context = view.getContext();
		this.view = view;
		this.introOverlay = new IntroOverlay(view, style);
	}

    public PromptBuilder setShowOnce() {
        this.showOnce = true;
        return this;
    }
	
	public PromptBuilder setSavedStateKey(String savedStateKey) {
		this.savedStateKey = savedStateKey;
		return this;
	}

    /**
     * Null if showOnce is set and the prompt for the key was already shown, or if it cannot be shown now
     */
	public Overlay show() {
		return show(null);
	}

    /**
     * Null if showOnce is set and the prompt for the key was already shown, or if it cannot be shown now
     */
	public Overlay show(final Overlay.Listener overlayListener) {
        // The saved flag is consulted only with showOnce; without it the prompt shows each time,
        // though it still records the key.
        if (showOnce && UserSavedState.isIntroShown(savedStateKey)) {
            return null;
        }
        
        Overlay overlay = null;

        Activity activity = ContextUtils.unwrapActivity(context);
        // With no activity, or with an overlay already on screen, nothing is shown: null is
        // returned and the PromptListener, if any, gets onCancelled.
        if (activity != null && !OverlayManager.isShowing(activity)) {
            overlay = Overlay.show(activity, introOverlay, new Overlay.Callback() {

                @Override
                public void onConfirm(Overlay overlay) {
                    UserSavedState.setIntroShown(savedStateKey);

                    if (overlayListener != null) {
                        overlayListener.onConfirm(overlay);
                    }
                    // Recorded after the caller's listener runs, so onFinished can tell a confirm
                    // from a cancel or dismiss.
                    confirmed = true;
                    super.onConfirm(overlay);
                }

                @Override
                public void onCancel(Overlay overlay) {
                    UserSavedState.setIntroShown(savedStateKey);

                    if (overlayListener != null) {
                        overlayListener.onCancel(overlay);
                    }
                    super.onCancel(overlay);
                }

                @Override
                public void onDismiss(Overlay overlay) {
                    UserSavedState.setIntroShown(savedStateKey);

                    if (overlayListener != null) {
                        overlayListener.onDismiss(overlay);
                    }
                    super.onDismiss(overlay);
                }

                @Override
                public void onFinished(Overlay overlay, boolean ready) {
                    if (listener != null) {
                        listener.onFinished();
                    }
                    if (confirmed) {
                        // Confirming the prompt thus passes through as a click on the view it
                        // pointed at.
                        view.performClick();
                    }
                }
            });
        } else if (listener != null) {
            listener.onCancelled();
        }

        return overlay;
	}

	/**
	 * The callbacks read this lazily, but the cannot-show path reads it during show, so set it
	 * before calling show.
	 */
	public PromptBuilder setListener(PromptListener listener){
		this.listener = listener;
		return this;
	}

    public PromptBuilder setMessage(int messageId){
    	// Resource ids are resolved to text immediately through the view's context.
    	return setMessage(context.getResources().getString(messageId));
    }

    public PromptBuilder setDescription(int messageId){
        return setDescription(context.getResources().getString(messageId));
    }

    public PromptBuilder setMessage(CharSequence message){
        introOverlay.setTitle(message);
        return this;
    }

    public PromptBuilder setDescription(CharSequence description){
        introOverlay.setDescription(description);
        return this;
    }

    public PromptBuilder setIconColor(int color) {
        introOverlay.setTintColor(color);
        return this;
    }

    public PromptBuilder setIconColorRes(int colorResId){
    	return setIconColor(ContextCompat.getColor(context, colorResId));
    }

    public PromptBuilder setTintIcon(boolean tintIcon) {
        introOverlay.setShouldTintIcon(tintIcon);
        return this;
    }
    
    public interface PromptListener {
    	void onFinished();
    	void onCancelled();
    }
}
