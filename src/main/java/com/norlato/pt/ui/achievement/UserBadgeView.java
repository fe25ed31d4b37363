/*
 * A BadgeView that inflates the user badge layout and can be built in code.
 */
package com.norlato.pt.ui.achievement;

import android.content.Context;

import com.norlato.pt.R;

public class UserBadgeView extends BadgeView {



    public UserBadgeView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.v_user_badge;
    }

    public static UserBadgeView create(Context context){
        UserBadgeView view = new UserBadgeView(context);
        // A view built in code gets no onFinishInflate from the framework, so it is called here to
        // look up the child views.
        view.onFinishInflate();
        return view;
    }
}
