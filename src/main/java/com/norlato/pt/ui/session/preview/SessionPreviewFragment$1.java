/*
 * Sends an analytics event tagged with the fragment's session id and name each time the action
 * bar's options menu becomes visible; hiding the menu sends nothing.
 */
package com.norlato.pt.ui.session.preview;

import android.support.v7.app.ActionBar;

import com.norlato.analytics.AnalyticsEvent;

class SessionPreviewFragment$1 implements ActionBar.OnMenuVisibilityListener {

        /**
         * The fragment whose session is read each time the menu opens, so that session must be set
         * by then.
         */
        final SessionPreviewFragment this$0;

        SessionPreviewFragment$1(SessionPreviewFragment fragment) {
            this.this$0 = fragment;
        }

        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            if(isVisible) {
                new AnalyticsEvent("Session Preview - Options - Tapped")
                    .addProperty("session_id", this$0.session.getId())
                    .addProperty("session_name", this$0.session.getName())
                    .send();
            }
        }
}
