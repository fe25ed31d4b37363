package com.norlato.pt.ui.notice;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.norlato.analytics.AnalyticsManager.EventBuilder;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.notice.NoticeAction;
import com.norlato.core.ui.AlertDialogFragment;
import com.norlato.pt.R;
import com.norlato.pt.ui.navigation.AppPathNavigator;

import java.util.List;

/**
 * Alert notice dialog fragment extends AlertDialogFragment to display the notices
 * defined in notice data. Notices use the following dialog layout (all elements are optional):
 * - notice title (always displayed on top)
 * - notice image centerd horizontally
 * - notice caption in medium text size
 * - scrollable list of notice action text
 */
public class NoticeDialogFragment extends AlertDialogFragment {

    /**
     * Set in onCreate from the arguments and dereferenced everywhere after that, so the fragment
     * must be created with the notice argument, as NoticeDialogs does.
     */
    private Notice notice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fragment arguments survive recreation, so the notice is still here after a configuration
        // change.
        notice = getArguments().getParcelable("ConfirmDialogFragment.ARG_NOTICE");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Sent on every dialog creation, including recreation, and without title or content.
        trackNotice(notice, "System Notice %s - Displayed", false).send();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    protected void configure(AlertDialog.Builder builder, Bundle args) {
        builder.setTitle(notice.getTitle());
        // A missing key reads as false, so the dialog can't be cancelled unless args set it.
        builder.setCancelable(args.getBoolean("CANCELABLE"));
        // Runs after every close, so button and list taps send their own event and then this one
        // as well.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                trackNotice(notice, "System Notice %s - Dismissing", true).send();
            }
        });
        TypedValue value = new TypedValue();
        // Views built by hand don't pick up the dialog theme. Wrapping the context in the resolved
        // theme styles them like the built-in content.
        getContext().getTheme().resolveAttribute(R.attr.alertDialogTheme, value, true);
        Context themedContext = new ContextThemeWrapper(getContext(), value.resourceId);
        // if there are more than 2 actions set a list of actions, otherwise add buttons
        List<NoticeAction> actions = notice.getActions();
        // A null list counts as no actions and takes the button path with the default OK.
        if (actions != null && actions.size() > 2) {
            setListContent(themedContext, builder);
        } else {
            addActionButtons(themedContext, builder);
        }
    }

    /**
     * Adds the action buttons to dialog builder. Can set one or two buttons, depending on the
     * number of actions:
     * 0 - default close button
     * 1 - positive button shows the action
     * 2 - negative button shows the first action, positive button the second action
     */
    protected void addActionButtons(Context context, AlertDialog.Builder builder) {
        // Only up to two actions are turned into buttons; longer lists go through setListContent
        // instead.
        List<NoticeAction> actions = notice.getActions();
        int actionCount = actions != null ? actions.size() : 0;
        // Covers both a null and an empty actions list.
        if (actionCount <= 0) {
            // default "ok" text and close action
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    trackNotice(notice, "System Notice %s - Dismissing", true).send();
                }
            });
        } else if (actionCount > 1) {
            NoticeAction firstAction = actions.get(0);
            // A null entry leaves its button slot empty; the other action still gets its button.
            if (firstAction != null) {
                // add first action as the negative button
                builder.setNegativeButton(firstAction.getTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionClicked(0);
                    }
                });
            }
            NoticeAction secondAction = actions.get(1);
            if (secondAction != null) {
                // add second action as the positive button
                builder.setPositiveButton(secondAction.getTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionClicked(1);
                    }
                });
            }
        } else {
            NoticeAction firstAction = actions.get(0);
            if (firstAction != null) {
                // if single action add it as the positive button
                builder.setPositiveButton(firstAction.getTitle(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onActionClicked(0);
                    }
                });
            }
        }
    }

    /**
     * When the number of actions is greater then 2 set the actions as a simple list view.
     * On click open the action url if any or just close the dialog.
     */
    protected void setListContent(Context context, AlertDialog.Builder builder) {
        // set custom view instead of text message
        builder.setView(createContentView(context));
    }

    /**
     * Builds the content view holding the list of actions; subclasses add their content on top.
     */
    protected ViewGroup createContentView(Context context) {
        List<NoticeAction> actions = notice.getActions();
        // build a list of actions from action data
        LinearLayout container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // Labels keep the order of the actions, so a list position is the same index that
        // onActionClicked reads.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(
                context, android.R.layout.simple_list_item_1, android.R.id.text1, toLabels(actions));
        ListView listView = new ListView(context);
        // Removes the separators between list rows.
        listView.setDivider(null);
        listView.setDividerHeight(0);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Unlike dialog buttons, list taps don't close the dialog, so it is dismissed here
                // after the action is handled.
                onActionClicked(position);
                NoticeDialogFragment.this.dismiss();
            }
        });
        container.addView(listView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return container;
    }

    /**
     * Alert action handler opens the associated url, or closes the dialog if no url is defined
     * for this action.
     */
    private void onActionClicked(int actionIndex) {
        List<NoticeAction> actions = notice.getActions();
        // With no actions list nothing is opened or tracked.
        if (actions == null) {
            return;
        }
        NoticeAction action = actions.get(actionIndex);
        // A null action is treated like one without a URL and only tracked as dismissing.
        String actionUrl = action != null ? action.getUrl() : null;
        // if action has a url open that, otherwise dismiss the alert
        if (!TextUtils.isEmpty(actionUrl)) {
            // An empty URL string also counts as no URL.
            trackNotice(notice, "System Notice %s - Launching URL", true)
                    .put("url", actionUrl)
                    .send();
            AppPathNavigator.openPath(getActivity(), actionUrl);
        } else {
            trackNotice(notice, "System Notice %s - Dismissing", true).send();
        }
    }

    protected Notice getNotice() {
        return notice;
    }

    /**
     * Convert notice actions to array of labels for list adapter creation.
     */
    private static String[] toLabels(List<NoticeAction> actions) {
        // Only reached from the list path, where actions has more than two entries.
        String[] labels = new String[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            labels[i] = actions.get(i) != null ? actions.get(i).getTitle() : "";
        }
        return labels;
    }

    /**
     * Customized tracking wrapper to send notice info with events.
     */
    private static EventBuilder trackNotice(Notice notice, String template, boolean withContent) {
        // event always sent with notice style as part of event name
        String eventName = String.format(template, org.apache.commons.lang3.text.WordUtils.capitalize(notice.getStyle().name()));
        EventBuilder event = new EventBuilder(eventName);
        // these shouldn't be null, but check just in case
        event.put("trackingId", notice.getTrackingId() != null ? notice.getTrackingId() : "<broken systemnotice error>");
        // optionally send notice content (title or description)
        if (withContent) {
            // Title is preferred over content. With neither present, content is sent as an empty
            // string, so the event always carries one of the two keys.
            if (notice.getTitle() != null) {
                event.put("title", notice.getTitle());
            } else if (notice.getContent() != null) {
                // assume content should be used only if title is not there
                event.put("content", notice.getContent());
            } else {
                event.put("content", "");
            }
        }
        return event;
    }

}
