/*
 * Fills the profile header views with a user's name, avatar, progress and workout totals and a
 * description of the user's program, then fades the views in one after another. bindViews must run
 * first: it caches the views and the Context, and each bind method logs a warning and does nothing
 * while the Context is still null. A view the layout lacks stays null and is skipped by the bind
 * and animation steps. animateIn is triggered when the avatar load ends, and after the last fade
 * it notifies the listener given to setAnimationListener.
 */
package com.norlato.pt.ui.profile;

import android.animation.Animator;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.program.Program;
import com.norlato.api.domain.program.UserProgram;
import com.norlato.api.domain.user.ProgressLabel;
import com.norlato.api.domain.user.User;
import com.norlato.api.b.ImageUrls;
import com.norlato.core.logging.Logger;
import com.norlato.core.threading.ThreadRunner;
import com.norlato.core.ui.TextViewUtils;
import com.norlato.pt.R;
import com.norlato.pt.ui.common.RoundBar;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;

public class ProfileAdapter {

    private Context context;
    private TextView nameView;
    private TextView programNameView;
    private ImageView avatarView;
    private RoundBar progressBar;
    private TextView sessionsValueView;
    private TextView sessionsTextView;
    private TextView caloriesValueView;
    private TextView caloriesTextView;
    private TextView timeValueView;
    private TextView timeTextView;
    private View weeklyStatsView;
    /**
     * Optional listener told when the staggered fade-in should be over; it gets onAnimationEnd
     * with a null Animator because no single Animator covers the sequence.
     */
    private Animator.AnimatorListener animationListener;

    /**
     * Caches the views found under root along with its Context, leaving a field null for any
     * missing ID; call again after the view hierarchy is recreated, since the fields keep pointing
     * at the old views.
     */
    public void bindViews(View root) {
        context = root.getContext();
        nameView = root.findViewById(R.id.profile_name);
        programNameView = root.findViewById(R.id.profile_program_name);
        avatarView = root.findViewById(R.id.profile_user_image);
        progressBar = root.findViewById(R.id.profile_rounded_bar);
        weeklyStatsView = root.findViewById(R.id.profile_weekly_stats);
        sessionsValueView = root.findViewById(R.id.profile_sessions_value);
        sessionsTextView = root.findViewById(R.id.profile_sessions_text);
        caloriesValueView = root.findViewById(R.id.profile_calories_value);
        caloriesTextView = root.findViewById(R.id.profile_calories_text);
        timeValueView = root.findViewById(R.id.profile_time_value);
        timeTextView = root.findViewById(R.id.profile_time_text);
        TextViewUtils.compensateFontScale(context, sessionsValueView, caloriesValueView, timeValueView);
    }

    public void setAnimationListener(Animator.AnimatorListener listener) {
        animationListener = listener;
    }

    /**
     * Binds the user first and then the program; the Context check is repeated in each called
     * method, so both can also be used alone.
     */
    public void bindData(final User user, final UserProgram program) {
        if (context == null) {
            Logger.warn("ProfileAdapter", "Can't bind data before initiating");
            return;
        }
        bindUser(user);
        bindProgram(program);
    }

    public void bindProgram(final UserProgram program) {
        if (context == null) {
            Logger.warn("ProfileAdapter", "Can't bind data before initiating");
            return;
        }
        bindProgramInfo(program);
    }

    /**
     * A null user returns without touching the views, so they keep what was shown before.
     */
    public void bindUser(final User user) {
        if (context == null) {
            Logger.warn("ProfileAdapter", "Can't bind data before initiating");
            return;
        }
        if (user == null) {
            return;
        }
        bindName(user);
        loadAvatar(user);
        bindStats(user);
        bindProgress(user);
    }

    /**
     * A null health status leaves the bar at its previous value, while a status with a null
     * percent sets it to 0.
     */
    private void bindProgress(User user) {
        if (progressBar == null || user == null) {
            return;
        }
        final ProgressLabel healthStatus = user.getHealthStatus();
        if (healthStatus != null) {
            final Float percent = healthStatus.getPercent();
            progressBar.setProgress(percent == null ? 0 : percent);
        }
    }

    /**
     * Cancels any pending Picasso request for the view before starting a new one, so an earlier,
     * slower load cannot finish later and overwrite this image. The default avatar is loaded when
     * the URL is empty or the user is flagged as having the default image; both paths pass the
     * same callback.
     */
    private void loadAvatar(User user) {
        if (avatarView == null) {
            return;
        }
        // Load image from Url
        Picasso.get().cancelRequest(avatarView);
        final String imageUrl = user.getImageUrl();
        final boolean loadImageUrl = !TextUtils.isEmpty(imageUrl) && !user.isDefaultImageUrl();
        if (loadImageUrl) {
            // The URL is derived from the view's measured size, which is 0 by 0 until the view has
            // been measured; fit() makes Picasso wait for a laid-out size before resizing.
            final String sizeUrl = ImageUrls.imageSizeUrl(imageUrl, avatarView.getMeasuredWidth(), avatarView.getMeasuredHeight());
            Picasso
                    .get()
                    .load(sizeUrl)
                    .placeholder(R.drawable.default_avatar)
                    .centerCrop()
                    .fit()
                    .noFade()
                    .into(avatarView, createImageCallback());
        } else {
            Picasso
                    .get()
                    .load(R.drawable.default_avatar)
                    .centerCrop()
                    .fit()
                    .noFade()
                    .into(avatarView, createImageCallback());
        }
    }

    /**
     * Both outcomes call animateIn, so a failed or missing avatar still lets the header fade in; a
     * subclass can override this to change what follows the load.
     */
    protected Callback createImageCallback() {
        return new Callback() {
            @Override
            public void onSuccess() {
                animateIn();
            }

            @Override
            public void onError(Exception e) {
                animateIn();
            }
        };
    }

    /**
     * Only a null UserProgram shows the no-program message; a UserProgram whose inner Program is
     * null clears the text to an empty string.
     */
    private void bindProgramName(UserProgram program) {
        if (programNameView == null) {
            return;
        }
        if (program != null) {
            final Program mainProgram = program.getProgram();
            String programDescription = "";
            if (mainProgram != null) {
                programDescription = context.getString(R.string.profile_sessions_weekly, mainProgram.getName(), mainProgram.getSessionsPerWeek());
            }
            programNameView.setText(programDescription);
        } else {
            programNameView.setText(context.getString(R.string.profile_no_program_selected));
        }
    }

    private void bindProgramInfo(UserProgram program) {
        bindProgramName(program);
    }

    private void bindName(User user) {
        if (nameView == null) {
            return;
        }
        nameView.setText(user != null ? user.getName() : "");
    }

    /**
     * Calories above 9,999 show only whole thousands plus the short thousand suffix, so 12,345
     * becomes 12 with the suffix, while 9,999 is shown in full, grouped per the default locale.
     */
    private void bindStats(User user) {
        if (user != null) {
            final NumberFormat integerFormat = NumberFormat.getIntegerInstance();
            final int caloriesBurned = user.getCompletedSessionsCaloriesBurned();
            if (caloriesValueView != null) {
                String caloriesBurnedString;
                if (caloriesBurned > 9999) {
                    caloriesBurnedString = context.getString(R.string.profile_kilo_calories,
                            integerFormat.format(caloriesBurned / 1000),
                            context.getString(R.string.thousand_short));
                } else {
                    caloriesBurnedString = integerFormat.format(caloriesBurned);
                }
                caloriesValueView.setText(caloriesBurnedString);
            }
            final int completedSessionsCount = user.getCompletedSessionsCount();
            if (sessionsValueView != null) {
                sessionsValueView.setText(integerFormat.format(completedSessionsCount));
            }

            if (timeValueView != null) {
                // The duration is treated as seconds and split into days, hours and minutes, of
                // which at most two are shown and leftover seconds are dropped. Example: 93,784
                // gives 1 day (86,400); the remaining 7,384 gives 2 hours; 93,784 mod 3,600 = 184
                // gives 3 minutes, but since days > 0 only days and hours are shown. 3,000 gives 0
                // days, 0 hours and 50 minutes, shown as minutes only.
                final int timeNumber = (int) user.getCompletedSessionsDuration();
                final long secondsInDay = 60 * 60 * 24;
                final long secondsInHour = 60 * 60;
                final long secondsInMinute = 60;
                final int days = (int) (timeNumber / secondsInDay);
                final int hours = (int) ((timeNumber % secondsInDay) / secondsInHour);
                final int minutes = (int) ((timeNumber % secondsInHour) / secondsInMinute);
                String timeStr;
                String timeDescription;
                // Each branch also builds a content description from the accessibility strings,
                // which receive only the numbers, without the short unit suffixes used in the
                // visible text.
                if (days > 0) {
                    final String numberStr = integerFormat.format(days);
                    final String shortDayStr = context.getString(R.string.day_short);
                    if (hours > 0) {
                        final String hoursStr = integerFormat.format(hours);
                        final String shortHoursStr = context.getString(R.string.hour_short);
                        timeStr = context.getString(R.string.profile_days_hours, numberStr, shortDayStr, hoursStr, shortHoursStr);
                        timeDescription = context.getString(R.string.accessibility_profile_days_hours, numberStr, hoursStr);
                    } else {
                        timeStr = context.getString(R.string.profile_days, numberStr, shortDayStr);
                        timeDescription = context.getString(R.string.accessibility_profile_days, integerFormat.format(days));
                    }
                } else {
                    final String minutesStr = integerFormat.format(minutes);
                    final String shortMinutesStr = context.getString(R.string.minute_short);
                    if (hours > 0) {
                        final String hoursStr = integerFormat.format(hours);
                        final String shortHoursStr = context.getString(R.string.hour_short);
                        timeStr = context.getString(R.string.profile_hours_minutes, hoursStr, shortHoursStr, minutesStr, shortMinutesStr);
                        final String hoursNumberStr = integerFormat.format(hours);
                        final String minutesNumberStr = integerFormat.format(minutes);
                        timeDescription = context.getString(R.string.accessibility_profile_hours_minutes, hoursNumberStr, minutesNumberStr);
                    } else {
                        timeStr = context.getString(R.string.profile_minutes, minutesStr, shortMinutesStr);
                        timeDescription = context.getString(R.string.accessibility_profile_minutes, minutesStr);
                    }
                }
                timeValueView.setText(timeStr);
                timeValueView.setContentDescription(timeDescription);
            }
            if (caloriesTextView != null) {
                // The plural quantity is rounded down to whole thousands once it reaches 1,000, so
                // 1,500 picks the form for 1,000 and 12,345 the form for 12,000; below 1,000 the
                // exact count is used.
                int caloriesInt = caloriesBurned;
                int thousands = caloriesInt / 1000;
                if (thousands > 0) caloriesInt = thousands * 1000;
                caloriesTextView.setText(context.getResources().getQuantityString(R.plurals.calories, caloriesInt));
            }
            if (sessionsTextView != null) {
                sessionsTextView.setText(context.getResources().getQuantityString(R.plurals.workouts, completedSessionsCount));
            }
            if (timeTextView != null) {
                timeTextView.setText(context.getResources().getString(R.string.profile_time));
            }
        }
    }

    /**
     * With start delay D, the progress bar starts at D and the name at 2D; each later present view
     * starts D after the previous one, so with every view present the time row starts at 7D.
     * Without a name view, the next view starts at 2D instead of 3D. A value view and its label
     * share a start time, and a label is skipped when its value view is absent. Context is read
     * here, so bindViews must have run.
     */
    public void animateIn() {
        final int animationDuration = context.getResources().getInteger(R.integer.animation_duration);
        final int delay = context.getResources().getInteger(R.integer.dashboard_cards_animation_start_delay);

        if (progressBar != null) {
            progressBar.animate().alpha(1).setDuration(animationDuration).setStartDelay(delay);
        }

        int totalDelay;
        if (nameView != null) {
            totalDelay = delay + delay;
            nameView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
        } else {
            totalDelay = delay;
        }
        if (programNameView != null) {
            totalDelay += delay;
            programNameView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
        }
        if (weeklyStatsView != null) {
            totalDelay += delay;
            weeklyStatsView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
        }

        if (sessionsValueView != null) {
            totalDelay += delay;
            sessionsValueView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
            if (sessionsTextView != null) {
                sessionsTextView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
            }
        }
        if (caloriesValueView != null) {
            totalDelay += delay;
            caloriesValueView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
            if (caloriesTextView != null) {
                caloriesTextView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
            }
        }
        if (timeValueView != null) {
            totalDelay += delay;
            timeValueView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
            if (timeTextView != null) {
                timeTextView.animate().alpha(1).setDuration(animationDuration).setStartDelay(totalDelay);
            }
        }

        // The notification is posted for the last start delay plus one duration, when the last
        // fade should end. The listener is read again when the notification runs, so whichever
        // listener is set at that moment is called, or none if it was cleared. Each animateIn call
        // posts its own notification.
        if (animationListener != null) {
            int finalTotalDelay = totalDelay;
            ThreadRunner.postDelayed(() -> {
                if (animationListener != null) {
                    animationListener.onAnimationEnd(null);
                }
            }, finalTotalDelay + animationDuration);
        }
    }
}
