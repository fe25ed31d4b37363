/*
 * Turns a Notice into something visible. TOAST notices become a long toast showing the title.
 * Other styles look up a dialog fragment class, instantiate it reflectively, pass the notice as an
 * argument and add it to the activity's fragment manager. Styles with no class in the map, and
 * fragments that fail to instantiate, show nothing.
 */
package com.norlato.pt.ui.notice;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.notice.NoticeStyle;
import com.norlato.core.logging.Logger;
import com.norlato.core.ui.FragmentUtils;

import java.util.EnumMap;
import java.util.Locale;

/**
 * Factory for creating the proper notice dialog or toast, based on the notice data.
 */
public final class NoticeDialogs {

    /**
     * ALERT and TEXT share the text dialog; IMAGE uses the image dialog.
     */
    private static final EnumMap<NoticeStyle, Class<? extends NoticeDialogFragment>> fragmentByStyle =
            new EnumMap<>(NoticeStyle.class);

    static {
        fragmentByStyle.put(NoticeStyle.ALERT, MessageNoticeDialog.class);
        fragmentByStyle.put(NoticeStyle.TEXT, MessageNoticeDialog.class);
        fragmentByStyle.put(NoticeStyle.IMAGE, ImageNoticeDialog.class);
    }

    /**
     * Create a dialog alert or toast, based on the notice style, and show it.
     */
    public static void showNotice(FragmentActivity activity, Notice notice) {
        // A null notice, activity or fragment manager ends the call with nothing shown.
        if (notice == null || activity == null || activity.getSupportFragmentManager() == null) {
            return;
        }
        switch (notice.getStyle()) {
            case TOAST:
                Toast.makeText(activity, notice.getTitle(), Toast.LENGTH_LONG).show();
                break;
            default: {
                Class<? extends NoticeDialogFragment> fragmentClass = fragmentByStyle.get(notice.getStyle());
                if (fragmentClass != null) {
                    NoticeDialogFragment fragment;
                    try {
                        // newInstance needs a public no-argument constructor; any failure is
                        // logged and break leaves the switch.
                        fragment = fragmentClass.newInstance();
                    } catch (Exception e) {
                        Logger.error("NoticeAlert", "Unable to show notice: can't instantiate fragment", e);
                        break;
                    }
                    // set notice data as fragment arguments
                    Bundle args = new Bundle();
                    // This key must match the one NoticeDialogFragment.onCreate reads.
                    args.putParcelable("ConfirmDialogFragment.ARG_NOTICE", notice);
                    fragment.setArguments(args);
                    // add the fragment to the activity
                    String fragmentTag = String.format(Locale.US, "NoticeAlert[%s]", notice.getTrackingId());
                    FragmentUtils.add(activity.getSupportFragmentManager(), fragmentTag, fragment, false);
                }
            }
        }
    }

}
