/*
 * A BadgeView that uses the session report badge layout. create calls onFinishInflate by hand,
 * because a view built in code never gets that callback, which only follows XML inflation.
 */
package com.norlato.pt.ui.session.summary;

import android.content.Context;

import com.norlato.pt.R;
import com.norlato.pt.ui.achievement.BadgeView;

public class SessionReportBadgeView extends BadgeView {
    public SessionReportBadgeView(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.v_session_report_badge;
    }

    public static BadgeView create(Context context) {
        SessionReportBadgeView view = new SessionReportBadgeView(context);
        view.onFinishInflate();
        return view;
    }
}
