/*
 * Binds the call-out row that can sit first in the workouts grid. The adapter passes the call-out
 * config and the room it points at to bind(). The holder then loads the background image and sets
 * the button text and details from the config, and routes button taps to the room selection
 * listener. If either argument is null, the whole row is set to GONE instead.
 */
package com.norlato.pt.ui.session.workouts;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.rooms.Room;
import com.norlato.pt.R;
import com.squareup.picasso.Picasso;

class CallOutViewHolder extends RecyclerView.ViewHolder {
    private View view;
    private ViewGroup callOutContainer;
    private Button callOutButton;
    private TextView callOutDetails;
    private ImageView callOutBackground;

    CallOutViewHolder(View view) {
        super(view);
        this.view = view;
        this.callOutButton = view.findViewById(R.id.call_out_check_it_out_button);
        this.callOutDetails = view.findViewById(R.id.call_out_details);
        this.callOutBackground = view.findViewById(R.id.call_out_background);
        this.callOutContainer = view.findViewById(R.id.call_out_container);
    }

    void bind(AppConfig.CallOutConfig callOutConfig, Room room, WorkoutsAdapter.RoomSelectionListener roomSelectionListener) {
        // Both values are required because the button's click hands the room to the listener while
        // the config supplies every visible field; with either missing the row is hidden rather
        // than shown half filled.
        if (callOutConfig != null && room != null) {
            // fit() waits until the ImageView has been measured and scales the image to its
            // bounds, and centerCrop() then fills those bounds by cropping whatever overflows.
            Picasso.get()
                    .load(callOutConfig.getImageUrl())
                    .fit()
                    .centerCrop()
                    .into(callOutBackground);

            callOutButton.setText(callOutConfig.getButtonText());
            callOutContainer.setVisibility(View.VISIBLE);
            callOutDetails.setText(callOutConfig.getDetails());
            // The lambda captures this bind call's room, so a recycled holder reports the room it
            // was most recently bound to.
            callOutButton.setOnClickListener(v -> roomSelectionListener.onRoomSelected(room));
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
