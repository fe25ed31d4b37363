/*
 * Hosts a strip of BottomNavItemView children, one per BottomNavItem constant, built during
 * construction by init, which fills the item set and then inflates a view for each. setCurrentPath
 * marks the item whose URI paths match the displayed screen. The click wrapper installed by
 * setOnBottomNavItemClickListener compares the tapped item's paths with that same stored path,
 * sending the tap either to a same-screen listener or to the normal one. The current path survives
 * instance-state saving through SavedState.
 */
package com.norlato.pt.ui.bottomnav;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norlato.pt.AppConstants;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPaths;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class NorlaToBottomNavView extends LinearLayout {
    private final List<BottomNavItemView> itemViews = new ArrayList<>();
    private OnClickListener sameScreenClickListener;
    private String currentPath;

    public enum BottomNavItem {
        DASHBOARD(R.drawable.ic_dashboard, R.drawable.ic_dashboard_selected, R.string.home_menu_item_dashboard, AppPaths.getHomePaths()),
        ROOMS(R.drawable.ic_workouts, R.drawable.ic_workouts_selected, R.string.home_menu_item_workouts, AppPaths.getRoomsPaths()),
        PROGRAMS(R.drawable.ic_programs, R.drawable.ic_programs_selected, R.string.home_menu_item_programs, AppPaths.getProgramsPaths()),
        PROFILE(R.drawable.ic_profile, R.drawable.ic_profile_selected, R.string.home_menu_item_profile, AppPaths.getCurrentUserPaths());

        private int iconResId;
        private int darkIconResId;
        private int titleResId;
        /**
         * Screen paths that count as this tab; setCurrentPath compares them with the current path
         * both as given and with the app scheme prefix.
         */
        private String[] uriPaths;

        BottomNavItem(int iconResId, int darkIconResId, int titleResId, String[] uriPaths) {
            this.iconResId = iconResId;
            this.darkIconResId = darkIconResId;
            this.titleResId = titleResId;
            this.uriPaths = uriPaths;
        }

        public int getIconResId() {
            return iconResId;
        }

        public int getDarkIconResId() {
            return darkIconResId;
        }

        public int getTitleResId() {
            return titleResId;
        }

        public String[] getUriPaths() {
            return uriPaths;
        }
    }

    /**
     * LinkedHashSet keeps enum declaration order, so tabs appear as DASHBOARD, ROOMS, PROGRAMS,
     * PROFILE, and it ignores duplicates. Field initializers run before the constructor body, so
     * this set already exists when init is called.
     */
    private Set<BottomNavItem> items = new LinkedHashSet<>();

    public NorlaToBottomNavView(final Context context) {
        super(context);
        init();
    }

    public NorlaToBottomNavView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NorlaToBottomNavView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NorlaToBottomNavView(final Context context, final AttributeSet attrs,
                                final int defStyleAttr, final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Set currently displayed screen path, if in the bottomnav items then make the appropriate
     * item selected.
     */
    public void setCurrentPath(String path) {
        // Stored before matching so the click wrapper sees the latest path; path must not be null
        // while any item view exists.
        currentPath = path;
        for (BottomNavItemView view : itemViews) {
            // For an item path such as /a, both "/a" and the first app scheme followed by
            // "://app/a" select the item.
            String appScheme = AppConstants.URL_SCHEMES[0] + "://app";
            String[] itemPaths = view.getBottomNavItem().getUriPaths();
            // Each view is cleared first, so a path that matches no item leaves every tab
            // unselected.
            view.setSelected(false);
            for (String itemPath : itemPaths) {
                if (path.equals(itemPath) || path.equals(appScheme + itemPath)) {
                    view.setSelected(true);
                    break;
                }
            }
        }
    }

    private void populateItems() {
        items.addAll(Arrays.asList(BottomNavItem.values()));
    }

    private void inflateItems() {
        inflate(getContext(), R.layout.v_bottom_nav_view, this);
        itemViews.clear();
        for (BottomNavItem item : items) {
            BottomNavItemView itemView = BottomNavItemView.create(getContext(), item);
            // Zero width with weight 1 splits the space evenly, so the four items each take a
            // quarter.
            LayoutParams params = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            itemView.setLayoutParams(params);
            itemViews.add(itemView);
            addView(itemView);
        }
    }

    public void init() {
        populateItems();
        inflateItems();
    }

    public void setOnBottomNavItemClickListener(final OnClickListener listener) {
        // The wrapper reads sameScreenClickListener and currentPath at click time, so the
        // same-screen listener may be set before or after this call.
        OnClickListener wrappedOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                String[] itemPaths = ((BottomNavItemView) view).getBottomNavItem().getUriPaths();
                for (String path : itemPaths) {
                    // Only exact equality with the stored path counts here; when no same-screen
                    // listener is set, the tap falls through to listener, which must not be null.
                    if (path.equals(currentPath) && sameScreenClickListener != null) {
                        sameScreenClickListener.onClick(view);
                        return;
                    }
                }
                listener.onClick(view);
            }
        };
        for (BottomNavItemView view : itemViews) {
            view.setOnClickListener(wrappedOnClickListener);
        }
    }

    public void setSameScreenNavItemClickListener(final OnClickListener listener) {
        this.sameScreenClickListener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState savedState = new SavedState(super.onSaveInstanceState());
        // The path is saved so that same-screen detection still works after the view is recreated.
        savedState.path = currentPath;
        return savedState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // States from other sources are passed to the superclass unchanged.
        if (state instanceof NorlaToBottomNavView.SavedState) {
            NorlaToBottomNavView.SavedState savedState = (NorlaToBottomNavView.SavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());
            currentPath = savedState.getPath();
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    private static class SavedState extends BaseSavedState {
        private String path;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            path = in.readString();
        }

        String getPath() {
            return path;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Superclass fields are written first and the path last, the same order in which the
            // Parcel constructor reads them back.
            super.writeToParcel(dest, flags);
            dest.writeString(path);
        }

        /**
         * Parcelable requires this static CREATOR so the system can rebuild SavedState from a
         * Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
