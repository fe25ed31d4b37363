/*
 * Renders one bottom navigation entry as an icon and a label, inflated from a layout into this
 * LinearLayout and bound to a BottomNavItem through the static create factory. create looks up the
 * child views first and then binds the item. After that, setSelected swaps between the normal and
 * selected icon, colour and text size.
 */
package com.norlato.pt.ui.bottomnav;

import android.content.Context;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlato.pt.R;
import com.norlato.pt.ui.bottomnav.NorlaToBottomNavView.BottomNavItem;

public class BottomNavItemView extends LinearLayout {
    private BottomNavItem bottomNavItem;
    private ImageView iconView;
    private TextView labelView;

    /**
     * Colours and sizes are resolved once in the constructor; selected items use the body text
     * size and unselected ones the caption size.
     */
    private int selectedColor, unselectedColor;
    private float unselectedTextSize, selectedTextSize;

    public BottomNavItemView(final Context context) {
        super(context);
        selectedColor = getResources().getColor(R.color.dark1);
        unselectedColor = getResources().getColor(R.color.dark3);

        unselectedTextSize = getResources().getDimension(R.dimen.text_size_caption);
        selectedTextSize = getResources().getDimension(R.dimen.text_size_body_1);

        inflateLayout();
    }

    private void inflateLayout() {
        inflate(getContext(), R.layout.v_bottom_nav_item, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = findViewById(R.id.bottom_nav_item_icon);
        labelView = findViewById(R.id.bottom_nav_item_text);
    }

    private void setBottomNavItem(BottomNavItem bottomNavItem) {
        if (bottomNavItem != null) {
            iconView.setImageResource(bottomNavItem.getIconResId());
            labelView.setText(bottomNavItem.getTitleResId());
            this.bottomNavItem = bottomNavItem;
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // Needs an item already bound by create; bottomNavItem stays null when create was given a
        // null item.
        iconView.setImageResource(selected ? bottomNavItem.getDarkIconResId() : bottomNavItem.getIconResId());

        labelView.setTextColor(selected ? selectedColor : unselectedColor);
        // getDimension returns pixels, so the size is applied in px units rather than being scaled
        // again as sp.
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectedTextSize : unselectedTextSize);
    }

    public BottomNavItem getBottomNavItem() {
        return bottomNavItem;
    }

    public static BottomNavItemView create(Context context, BottomNavItem bottomNavItem) {
        BottomNavItemView bottomNavView = new BottomNavItemView(context);
        // A view built in code gets no onFinishInflate callback, so it is called here to look up
        // the icon and label; without it setBottomNavItem would dereference null views.
        bottomNavView.onFinishInflate();
        bottomNavView.setBottomNavItem(bottomNavItem);
        return bottomNavView;
    }
}
