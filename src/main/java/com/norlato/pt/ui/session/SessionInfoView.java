/*
 * A frame layout that shows a session's title and summary; XML attributes style it, and
 * SessionBinders fills it from a session, a descriptor or a shell. Construction inflates a layout
 * chosen by attribute, then applies the text appearances, maximum line counts and media-icon flag
 * from the styled attributes. The three setters differ only in which model overload of the binders
 * they call.
 */
package com.norlato.pt.ui.session;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;

public class SessionInfoView extends FrameLayout
{
    private TextView titleView;
    private TextView descriptionView;
    private View titleContainer;
    private boolean showMediaIcon;
    /**
     * When it runs, it sets the title's maximum lines to the number of whole lines that fit in the
     * container height minus the description height. For example, a 120 px container, a 40 px
     * description and a 20 px line height give 4. It removes itself before applying the limit, so
     * it acts once per registration.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout()
        {
            int mTitleContainerMeasuredHeight = titleContainer.getHeight();
            int mDescriptionMeasuredHeight = descriptionView.getHeight();
            int maxLines = (mTitleContainerMeasuredHeight - mDescriptionMeasuredHeight) / titleView.getLineHeight();

            titleContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            titleView.setMaxLines(maxLines);
        }
    };

    public SessionInfoView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        initView(context, attrs, defStyleAttr);
    }

    public SessionInfoView(Context context)
    {
        this(context, null);
    }

    public SessionInfoView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Removing a listener that is not registered has no effect, so this call works whether or
        // not the listener has already run.
        getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.onDetachedFromWindow();
    }

    private void initView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        int defStyleRes = R.style.NorlaTo_TextAppearance_SessionInfo_Default;
        // Each attribute is taken from the XML first, then from the theme attribute defStyleAttr,
        // then from the default style resource.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.SessionInfoView, defStyleAttr, defStyleRes);

        // The numbers passed to the typed array are positions in the styleable array, so they must
        // stay in step with its order; position 3 names the layout and defaults to v_session_info.
        inflate(getContext(), typedArray.getResourceId(3, R.layout.v_session_info), this);
        titleContainer = findViewById(R.id.session_info);
        descriptionView = findViewById(R.id.session_info_description);
        titleView = findViewById(R.id.session_info_title);

        int titleTextAppearance = typedArray.getResourceId(4, R.style.NorlaTo_TextAppearance_Title_Light1);
        titleView.setTextAppearance(getContext(), titleTextAppearance);
        // Without this attribute, the title and likewise the description have no practical line
        // limit, since they get Integer.MAX_VALUE lines.
        int titleMaxLines = typedArray.getInt(5, Integer.MAX_VALUE);
        titleView.setMaxLines(titleMaxLines);

        int descriptionTextAppearance = typedArray.getResourceId(0, R.style.NorlaTo_TextAppearance_Body1_Light2);
        descriptionView.setTextAppearance(getContext(), descriptionTextAppearance);
        int descriptionMaxLines = typedArray.getInt(1, Integer.MAX_VALUE);
        descriptionView.setMaxLines(descriptionMaxLines);

        // Decides whether summaries show the audio or video icon; every setter below passes it on.
        showMediaIcon = typedArray.getBoolean(2, false);

        // Recycled once all values have been read; the array must not be used after this.
        typedArray.recycle();
    }

    public void setTemplate(SessionDescriptor template)
    {
        SessionBinders.bindTitle(titleView, template);
        SessionBinders.bindDescription(descriptionView, template, showMediaIcon);
        SessionBinders.bindAccessibilityDescription(descriptionView, template);
    }

    public void setSession(Session session)
    {
        SessionBinders.bindTitle(titleView, session);
        SessionBinders.bindDescription(descriptionView, session, showMediaIcon);
        SessionBinders.bindAccessibilityDescription(descriptionView, session);
    }

    public void setSessionShell(SessionShell sessionShell)
    {
        SessionBinders.bindTitle(titleView, sessionShell);
        SessionBinders.bindDescription(descriptionView, sessionShell, showMediaIcon);
        SessionBinders.bindAccessibilityDescription(descriptionView, sessionShell);
    }
}
