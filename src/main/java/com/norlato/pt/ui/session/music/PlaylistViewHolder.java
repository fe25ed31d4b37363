/*
 * Binds one playlist source to a PlaylistView row and handles taps on it. bindData stores the
 * playlist and refreshes the image, title, description and a background whose selected color comes
 * from the playlist. The click listener reads the row's enabled and locked flags, which the
 * adapter sets. A locked source opens the subscriptions path, an unlocked one turns on autoplay
 * and selects the source in MusicController, and in both cases an analytics event records the tap.
 */
package com.norlato.pt.ui.session.music;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.playlists.PlaylistDetails;
import com.norlato.music.MusicController;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;
import com.norlato.pt.ui.navigation.AppPaths;
import com.squareup.picasso.Picasso;

class PlaylistViewHolder extends RecyclerView.ViewHolder {

    private final ImageView imageView;
    private final TextView titleTextView;
    private final TextView descriptionTextView;
    private final View containerView;
    /**
     * The last bound playlist; the click listener reads it, so taps act on the row's latest
     * binding.
     */
    private PlaylistDetails playlist;

    PlaylistViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(view -> {
            // Disabled rows ignore taps completely, with no analytics event.
            if (view.isEnabled()) {
                // Casts the item view to PlaylistView, which is the type MusicSourceAdapter
                // creates.
                boolean locked = ((PlaylistView) view).isLocked();
                if (locked) {
                    AppPathNavigator.openPath(view.getContext(), AppPaths.getSubscriptions());
                } else {
                    MusicController.getInstance().setAutoPlay(true);
                    MusicController.getInstance().selectSource(playlist);
                }
                new AnalyticsManager.ViewActionEvent("Music - Station - Tapped")
                        .put("playlist_name", playlist.getName())
                        .put("playlist_source_id", playlist.getPlaylistKey())
                        .put("playlist_locked", String.valueOf(locked))
                        .send();

            }
        });

        imageView = itemView.findViewById(R.id.music_source_image);
        titleTextView = itemView.findViewById(R.id.music_source_title);
        descriptionTextView = itemView.findViewById(R.id.music_source_description);
        containerView = itemView.findViewById(R.id.music_source_container);
    }

    public void bindData(PlaylistDetails playlist) {
        this.playlist = playlist;
        updateImage(playlist);
        updateTitle(playlist);
        updateDescription(playlist);
        updateBackground(playlist);
    }

    private void updateBackground(PlaylistDetails data) {
        Context context = containerView.getContext();
        int colorValue = data.getColorValue();
        int defColor = ContextCompat.getColor(context, R.color.light1);
        StateListDrawable background = new StateListDrawable();
        // StateListDrawable tries entries in the order they were added, so the playlist color
        // shows when the row is selected and the light1 color shows otherwise.
        background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(colorValue));
        background.addState(new int[] { 0 }, new ColorDrawable(defColor));
        containerView.setBackground(background);
    }

    private void updateDescription(PlaylistDetails data) {
        descriptionTextView.setText(data.getDescription());
    }

    private void updateTitle(PlaylistDetails data) {
        titleTextView.setText(data.getName());
    }

    private void updateImage(PlaylistDetails data) {
        // Cancelling first stops an earlier request for a recycled row from landing on this image.
        Picasso.get().cancelRequest(imageView);
        final String imgUrl = data.getImageUrl();
        // A null or empty URL loads the placeholder drawable itself, fitted and cropped the same
        // way.
        if (!TextUtils.isEmpty(imgUrl)) {
            Picasso.get().load(imgUrl).placeholder(R.drawable.cover_non).fit().centerCrop().into(imageView);
        } else {
            Picasso.get().load(R.drawable.cover_non).fit().centerCrop().into(imageView);
        }

    }
}
