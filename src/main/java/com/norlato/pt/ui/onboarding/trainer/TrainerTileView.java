/*
 * A grid tile that shows a trainer's name, a learn-about line and an image, and switches between a
 * normal and a selected look. The constructor inflates the layout into the tile. create() then
 * calls onFinishInflate itself to look up the child views and register the tile as its own click
 * listener, because building the tile in code does not trigger that call. Clicks are forwarded to
 * the TrainerSelectListener only once both a trainer and a listener are set.
 */
package com.norlato.pt.ui.onboarding.trainer;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlato.api.domain.user.Trainer;
import com.norlato.pt.R;
import com.squareup.picasso.Picasso;

public class TrainerTileView extends RelativeLayout implements View.OnClickListener {

    private TextView nameTextView;
    private TextView learnMoreTextView;
    private TextView watchTextView;
    private ImageView backgroundImageView;
    private View borderView;

    /**
     * Bound by setTrainer and handed to the listener on click.
     */
    private Trainer trainer;
    private TrainerFragment.TrainerSelectListener listener;

    public TrainerTileView(Context context) {
        super(context);

        initViews();
    }

    private void initViews() {
        // Attaches the layout's views as children of this tile.
        inflate(getContext(), R.layout.v_trainer, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameTextView = findViewById(R.id.trainer_view_name_textview);
        learnMoreTextView = findViewById(R.id.trainer_view_learn_more_textview);
        watchTextView = findViewById(R.id.trainer_view_watch_textview);
        backgroundImageView = findViewById(R.id.trainer_view_background);
        borderView = findViewById(R.id.trainer_view_border);

        // The whole tile is clickable, not just its text.
        setOnClickListener(this);
    }

    public void setTrainer(Trainer trainer) {
        this.trainer = trainer;

        // The null checks cover a tile made with the constructor alone, before onFinishInflate has
        // looked up the views.
        if (nameTextView != null) {
            nameTextView.setText(trainer.getName());
        }

        if (learnMoreTextView != null) {
            learnMoreTextView.setText(getContext().getString(R.string.trainer_view_learn_about, trainer.getName()));
        }

        if (backgroundImageView != null) {
            // fit() scales the image to the view's measured size and centerCrop() fills it,
            // cropping the overflow.
            Picasso.get().load(trainer.getImageUrl())
                    .fit().centerCrop()
                    .into(backgroundImageView);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Does not call super, so only the child views change, not the View's own selected state.
        int selectedColor = ContextCompat.getColor(getContext(), R.color.light2);
        int normalColor = ContextCompat.getColor(getContext(), R.color.light4);

        // Example: selected hides the name and shows the learn-about and watch lines in light2
        // over a blue border; unselected does the reverse in light4 over dark2.
        nameTextView.setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        nameTextView.setTextColor(selected ? selectedColor : normalColor);

        learnMoreTextView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        learnMoreTextView.setTextColor(selected ? selectedColor : normalColor);

        watchTextView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        watchTextView.setTextColor(selected ? selectedColor : normalColor);

        // The border is always visible; only its background shows the selection.
        borderView.setVisibility(View.VISIBLE);
        borderView.setBackgroundResource(selected ? R.drawable.blue_border : R.color.dark2);
    }

    public void setOnTrainerSelectListener(TrainerFragment.TrainerSelectListener listener) {
        this.listener = listener;
    }

    public static TrainerTileView create(Context context) {
        TrainerTileView view = new TrainerTileView(context);

        view.onFinishInflate();

        return view;
    }

    @Override
    public void onClick(View view) {
        // Taps on a tile with no trainer or no listener are ignored.
        if (trainer != null && listener != null) {
            listener.onTrainerSelected(trainer);
        }
    }
}
