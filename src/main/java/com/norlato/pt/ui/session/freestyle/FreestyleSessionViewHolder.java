/*
 * Binds one session tile: setData stores the descriptor and time pass, then fills in the session
 * info, lock icon, language note, difficulty and background image. Navigation happens in a touch
 * listener rather than in onClick. On touch-up it sends a tap analytics event and opens the
 * template's path, passing the raw touch point as EXTRA_ANIMATION_POINT.
 */
package com.norlato.pt.ui.session.freestyle;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.Color;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.norlato.pt.ui.session.SessionBinders;
import com.norlato.pt.ui.session.SessionInfoView;
import com.squareup.picasso.Picasso;

class FreestyleSessionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private SessionInfoView sessionInfo;
    private ImageView backgroundImage;
    private View englishOnlyText;
    private TextView difficultyText;
    /**
     * Null until the first setData; touches before then do nothing.
     */
    private SessionDescriptor template;
    private ImageView lock;
    /**
     * Any non-null pass, current or not, hides the lock icon.
     */
    private ProgramPurchase timePass;

    FreestyleSessionViewHolder(ViewGroup parent) {
        super(LayoutInflater.from(parent.getContext()).inflate(R.layout.v_session_template, parent, false));

        // Registering a listener makes the tile clickable; onClick itself is empty.
        itemView.setOnClickListener(this);

        sessionInfo = itemView.findViewById(R.id.template_session_info);
        backgroundImage = itemView.findViewById(R.id.template_background_image);
        lock = itemView.findViewById(R.id.lock_image);
        englishOnlyText = itemView.findViewById(R.id.template_english_only);
        difficultyText = itemView.findViewById(R.id.template_session_difficulty);

        itemView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && template != null) {
                // The event name depends on whether audio coaching is enabled; both events carry
                // the template id and name.
                if (template.isCoachingEnabled()) {
                    new AnalyticsManager.ViewActionEvent("Audio Selection - Session - Tapped")
                            .put("templateId", template.getId()).put("templateName", template.getName()).send();
                } else {
                    new AnalyticsManager.ViewActionEvent("Freestyle Selection - Session - Tapped")
                            .put("templateId", template.getId()).put("templateName", template.getName()).send();
                }
                Bundle arguments = new Bundle();
                arguments.putIntArray("EXTRA_ANIMATION_POINT", new int[]{(int)event.getRawX(), (int)event.getRawY()});
                AppPathNavigator.openPathWithExtras(v.getContext(), String.format("%s/%s", AppPaths.getTemplates(),
                        template != null ? template.getId() : ""), arguments);
            }
            // Returning false lets the view keep handling the touch, including its normal pressed
            // and click behavior.
            return false;
        });
    }

    @Override
    public void onClick(View v) {
    }

    public void setData(SessionDescriptor data, ProgramPurchase timePass) {
        this.template = data;
        // Stored before updateUi because updateLock reads the field rather than a parameter.
        this.timePass = timePass;
        // data must be non-null, because the background and difficulty steps dereference it.
        updateUi(data);
        updateBackground(data);
    }


    private void updateUi(SessionDescriptor data) {
        updateSessionInfo(data);
        updateLock(data);
        updateLanguageText(data);
        updateDifficultyText(data);
    }

    private void updateSessionInfo(SessionDescriptor data) {
        sessionInfo.setTemplate(data);
    }

    private void updateLock(SessionDescriptor template) {
        // The lock shows only for a paid session that is not unlocked, that has an id, that is not
        // flagged to hide its lock state, and when no time pass is bound.
        if (template == null || template.getId() == null || template.isHideLockState() || timePass != null) {
            lock.setVisibility(View.INVISIBLE);
        } else if (template.isPaid()) {
            if (template.isUnlocked()) {
                lock.setVisibility(View.INVISIBLE);
            } else {
                lock.setVisibility(View.VISIBLE);
                // Screen readers get a description only when the lock is visible.
                lock.setContentDescription(lock.getContext().getString(R.string.accessibility_freestyle_selection_template_lock));
            }
        } else {
            lock.setVisibility(View.INVISIBLE);
        }
    }

    private void updateLanguageText(SessionDescriptor data) {
        SessionBinders.bindAudioVisibility(englishOnlyText, data);
    }

    private void updateBackground(SessionDescriptor data) {
        Context context = backgroundImage.getContext();
        Picasso picasso = Picasso.get();

        // Cancels any load still running for this view, so a recycled tile does not receive an
        // earlier session's image.
        picasso.cancelRequest(backgroundImage);

        String imageUrl = data.getPlainImageUrl();
        int backgroundColor;
        Color color = data.getBackgroundColor();
        // Without a session color, the placeholder falls back to the dark5 resource color.
        backgroundColor = color != null
                ? color.getColorInt()
                : ContextCompat.getColor(context, R.color.dark5);

        ColorDrawable placeholder = new ColorDrawable(backgroundColor);

        // A blank URL such as "  " shows only the color, set as the view background with the image
        // cleared.
        if (imageUrl == null || imageUrl.trim().length() == 0) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackground(placeholder);
        } else {
            // fit and centerCrop scale the image to the view's measured size and crop the
            // overflow; the color shows until the image loads.
            picasso.load(imageUrl)
                    .placeholder(placeholder)
                    .fit().centerCrop()
                    .into(backgroundImage);
        }
    }

    private void updateDifficultyText(SessionDescriptor data) {
        SessionBinders.bindDifficulty(difficultyText.getContext(), difficultyText, data.getRanks());
    }
}
