package com.norlato.pt.ui.programs.selection;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.program.Program;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.purchase.ProgramPurchase;
import com.norlato.api.domain.user.Gender;
import com.norlato.api.domain.user.Trainer;
import com.norlato.api.domain.user.User;
import com.norlato.pt.R;
import com.norlato.pt.ui.programs.ProgramType;
import com.norlato.pt.ui.programs.details.ProgramDetailsActivity;
import com.norlato.state.ApplicationState;
import com.norlato.state.TrainerPlaceholder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * Program card view. Shows a program's name, description, lock state and background, and opens
 * the program details on touch.
 */
public class ProgramCardView extends FrameLayout implements View.OnTouchListener {

    private View contentView;
    private TextView nameText;
    private TextView descriptionText;
    private ImageView lockImage;
    private ImageView backgroundImage;
    private View currentLabel;
    private LinearLayout itemContainer;
    /**
     * Program from the last bind. It is null before the first bind, and the tap analytics event is
     * skipped while it is null.
     */
    private Program program;

    /**
     * Creates a new ProgramCardView and inflates its layout.
     */
    public ProgramCardView(Context context) {
        super(context);

        // Inflating here does not run onFinishInflate, which caches the view references; create()
        // calls it afterwards.
        inflateLayout();
    }

    /**
     * Inflate program view
     */
    private void inflateLayout() {
        // Attaches the v_program layout as children of this card.
        inflate(getContext(), R.layout.v_program, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Cache view references
        //
        contentView = findViewById(R.id.program_card_content);
        nameText = findViewById(R.id.programs_item_name);
        descriptionText = findViewById(R.id.programs_item_description);
        lockImage = findViewById(R.id.lock_image);
        backgroundImage = findViewById(R.id.programs_item_background);
        currentLabel = findViewById(R.id.programs_current_label);
        itemContainer = findViewById(R.id.programs_item_container);

        // Set-up touch listener for the detail screen; the touch coordinates are passed on to
        // the details screen. Both the learn more view and the whole card listen for touch.
        //
        View learnMore = findViewById(R.id.programs_item_learn_more);
        if (learnMore != null) {
            learnMore.setOnTouchListener(this);
        }
        View programCard = findViewById(R.id.program_card);
        if (programCard != null) {
            programCard.setOnTouchListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger release opens the details screen; other actions are not consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (program != null) {
                new ViewActionEvent("Program Selection - Program - Tapped")
                        .put("program_id", program.getId())
                        .put("program_name", program.getName())
                        .send();
            }

            // Raw screen coordinates, not coordinates relative to the touched view, are passed to
            // the details screen.
            int x = (int) event.getRawX();
            int y = (int) event.getRawY();

            ProgramDetailsActivity.startMe(getContext(), program, x, y);

            return true;
        } else {
            return false;
        }
    }


    /**
     * Bind program to layout.
     *
     * @param program   desired program to bind
     * @param timePass  the user's current timepass purchase, if any.
     */
    public void bindProgram(Program program, @Nullable UserProgram currentProgram,
            @Nullable ProgramPurchase timePass) {

        // Cards are recycled, so the previous program's text, lock and pending image are cleared
        // before this program is bound.
        clearViews();

        this.program = program;

        if (program != null) {
            boolean isCurrent = (currentProgram != null) &&
                    program.equals(currentProgram.getProgram());

            // May be null; the background load then falls back to resource id -1.
            ProgramType type = ProgramType.fromId(program.getId());

            if (nameText != null) {
                nameText.setText(program.getName());
            }
            if (descriptionText != null) {
                descriptionText.setText(program.getDescription());
            }
            if (lockImage != null) {
                if (timePass != null) {
                    // If the user has a timepass, programs are always shown unlocked.
                    lockImage.setVisibility(INVISIBLE);
                } else {
                    if (program.isPaid()) {
                        lockImage.setVisibility(VISIBLE);

                        // Apply tint to lock
                        //
                        Drawable lock = DrawableCompat.wrap(
                                ContextCompat.getDrawable(getContext(), R.drawable.icon_lock));
                        // mutate() keeps the tint from changing other drawables loaded from the
                        // same icon resource, which share its state.
                        lock.mutate();
                        DrawableCompat.setTint(lock, ContextCompat.getColor(getContext(),
                                R.color.dark2));
                        lockImage.setImageDrawable(lock);
                        lockImage.setContentDescription(lockImage.getContext().getString(
                                R.string.accessibility_programs_item_lock));
                    } else {
                        lockImage.setVisibility(INVISIBLE);
                    }
                }
            }
            if (currentLabel != null) {

                // This cast requires itemContainer to sit directly inside a ConstraintLayout in
                // v_program.
                ConstraintLayout.LayoutParams params =
                        (ConstraintLayout.LayoutParams) itemContainer.getLayoutParams();

                if (isCurrent) {
                    currentLabel.setVisibility(VISIBLE);
                    // Pushes the content down by spacing_12 to make room for the current label.
                    // The else branch resets the margin, because a recycled card may still carry
                    // it.
                    params.setMargins(0, (int) getResources().getDimension(R.dimen.spacing_12), 0, 0);
                } else {
                    currentLabel.setVisibility(GONE);
                    params.setMargins(0, 0, 0, 0);
                }
            }
            if (backgroundImage != null) {

                User user = ApplicationState.getInstance().getUser();
                // With no user, gender stays null and is passed to getBackgroundRes as it is.
                Gender gender = user != null ? user.getGenderOrDefault() : null;

                if (gender == Gender.DECLINE_TO_STATE) {
                    // If user doesn't have a gender, we load a background image based on their
                    // trainer's gender.
                    //
                    Trainer trainer = TrainerPlaceholder.getInstance().getTrainer();
                    if (trainer != null) {
                        // Without a placeholder trainer, gender stays DECLINE_TO_STATE.
                        gender = trainer.getGender();
                    }
                }

                Picasso.get()
                        .load(type == null ? -1 : type.getBackgroundRes(gender))
                        .noFade()
                        .into(backgroundImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                // Both callbacks animate the content to full alpha, so the card
                                // text is revealed whether or not the image loads.
                                contentView.animate().alpha(1);
                            }

                            @Override
                            public void onError(Exception ex) {
                                // In case of an error, we still show the content
                                contentView.animate().alpha(1);
                            }
                        });
            }
        }
    }


    /**
     * Clear all data from the views
     */
    private void clearViews() {
        if (nameText != null) {
            nameText.setText("");
        }
        if (descriptionText != null) {
            descriptionText.setText("");
        }
        if (lockImage != null) {
            lockImage.setImageDrawable(null);
        }
        if (backgroundImage != null) {
            // Cancels any pending load so a late image from the previous program cannot land on
            // this recycled card.
            Picasso.get().cancelRequest(backgroundImage);
            backgroundImage.setImageDrawable(null);
        }
    }

    /**
     * Creates the view given the context, not supporting inflation from xml.
     *
     * @param context the context from which the view is created.
     * @return a new ProgramCardView.
     */
    public static ProgramCardView create(Context context) {
        ProgramCardView view = new ProgramCardView(context);
        // Called explicitly to cache the views and attach the touch listeners, because a view
        // constructed in code does not get this callback on its own.
        view.onFinishInflate();
        return view;
    }
}
