/*
 * Builds a feedback row that shows a move's icon, name and hardness, and turns the user's hardness
 * choice into a numeric difficulty. The row inflates its own layout in the constructor, then looks
 * up its children and hooks up the hardness selector in onFinishInflate, which the create factory
 * calls by hand. Numbers and hardness levels are converted in both directions: 1 is BRUTAL, 10 is
 * EASY and everything else is NORMAL, which is written back as 5.
 */
package com.norlato.pt.ui.session.groupfeedback;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.FeedbackHardnessView;
import com.squareup.picasso.Picasso;

public class MoveFeedbackLayout extends LinearLayout implements MoveFeedbackContract.MoveView {

    private ImageView iconView;
    private TextView nameView;
    private FeedbackHardnessView hardnessView;

    /**
     * Set from outside; it stays null until setDifficultySelectedListener is called, and picks
     * made before then are dropped.
     */
    private MoveFeedbackContract.MoveView.DifficultySelectedListener difficultyListener;

    public MoveFeedbackLayout(Context context) {
        super(context);

        inflateLayout();
    }

    @Override
    public void setDifficultySelectedListener(DifficultySelectedListener listener) {
        this.difficultyListener = listener;
    }

    private void inflateLayout() {
        // Inflates with this view as the parent, so the layout's children become this row's
        // children.
        inflate(getContext(), R.layout.v_move_feedback, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        iconView = findViewById(R.id.move_feedback_icon);
        nameView = findViewById(R.id.move_feedback_name);

        hardnessView = findViewById(R.id.move_feedback_hardness);
        // Converts the picked level to a number before handing it on, so listeners only ever see
        // 1, 5 or 10.
        hardnessView.setOnHardnessSelectedListener(hardness -> {
            if (difficultyListener != null) {
                difficultyListener.onDifficultySelected(hardnessToValue(hardness));
            }
        });
    }

    /**
     * Example: NORMAL gives 5, which valueToHardness maps back to NORMAL; a stored 7 is shown as
     * NORMAL but becomes 5 once the user picks NORMAL.
     */
    private int hardnessToValue(FeedbackHardnessView.Hardness hardness)
    {
        switch (hardness)
        {
            case BRUTAL:
                return 1;
            case NORMAL:
                return 5;
            default:
                return 10;
        }
    }

    @Override
    public void setIcon(String url) {
        // A null or empty url leaves the image view untouched.
        if (!TextUtils.isEmpty(url)) {
            Picasso.get()
                   .load(url)
                   .centerCrop()
                   .fit()
                   .into(iconView);
        }
    }

    @Override
    public void setName(String name) {
        // Null or empty names hide the view with GONE, so it takes no space in the row.
        if (!TextUtils.isEmpty(name)) {
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(name);
        } else {
            nameView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setHardness(Integer value) {
        hardnessView.setHardness(valueToHardness(value));
    }

    private FeedbackHardnessView.Hardness valueToHardness(Integer value)
    {
        // A missing difficulty is displayed as NORMAL.
        if (value == null) return FeedbackHardnessView.Hardness.NORMAL;

        switch (value)
        {
            case 1:
                return FeedbackHardnessView.Hardness.BRUTAL;
            case 10:
                return FeedbackHardnessView.Hardness.EASY;
            default:
                return FeedbackHardnessView.Hardness.NORMAL;
        }
    }

    public static MoveFeedbackLayout create(Context context) {
        MoveFeedbackLayout view = new MoveFeedbackLayout(context);
        // Building the view with the constructor does not run onFinishInflate on it, so without
        // this call the child fields and the hardness listener would stay unset.
        view.onFinishInflate();

        return view;
    }
}
