/*
 * Extends the shared session components list with one extra row at position 0 that shows the
 * session's rating. Every other row is delegated to the parent adapter with its position shifted
 * down by one. setSession should be called before the list binds so the rating row has data; with
 * a null session the rating view is left as it was created.
 */
package com.norlato.pt.ui.session.history;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.norlato.api.domain.session.Session;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.SessionComponentsAdapter;

class SessionDetailsComponentsAdapter extends SessionComponentsAdapter {

  /**
   * The view type of the rating row. The switches below treat any other type as the parent's, so
   * the parent must not return this value.
   */
  private static final int TYPE_RATING_BAR = 100;
  private static final int RATING_BAR_POSITION = 0;

  private Session session;

  public void setSession(Session session) {
    this.session = session;
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;

    switch (viewType) {
      case TYPE_RATING_BAR:
        SessionRatingView ratingView = SessionRatingView.create(parent.getContext());
        ratingView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        holder = new SessionRatingViewHolder(ratingView);
        break;

      default:
        holder = super.onCreateViewHolder(parent, viewType);
        break;
    }

    return holder;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    switch (getItemViewType(position)) {
      case TYPE_RATING_BAR:
        ((SessionRatingViewHolder) holder).setSession(session);
        break;

      default:
        // Row 1 here is row 0 in the parent, so the position is shifted back by one before
        // delegating.
        super.onBindViewHolder(holder, position - 1);
        break;
    }
  }

  @Override public int getItemCount() {
    // One extra row for the rating bar, so an empty parent list still gives a count of 1.
    return super.getItemCount() + 1;
  }

  @Override public int getItemViewType(int position) {
    return position == RATING_BAR_POSITION ? TYPE_RATING_BAR : super.getItemViewType(position);
  }

  @Override protected int getComponentPosition(int position) {
    return super.getComponentPosition(position) - 1;
  }

  private static class SessionRatingViewHolder extends RecyclerView.ViewHolder {

    private final SessionRatingView view;

    public SessionRatingViewHolder(SessionRatingView view) {
      super(view);
      this.view = view;
    }

    public void setSession(Session session) {
      if (session != null) {
        Context context = view.getContext();
        Integer rating = session.getRating();
        // A null or zero rating counts as no rating. Only the accessibility description is set,
        // and setRating is not called.
        if (rating == null || rating == 0) {
          view.setContentDescription(context
                  .getString(R.string.accessibility_session_details_no_rating));
        } else {
          view.setRating(rating);
        }
      }
    }
  }
}
