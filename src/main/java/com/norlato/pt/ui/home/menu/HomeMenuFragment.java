/*
 * Home menu screen that shows a list of destinations whose middle entry depends on the current
 * session state, plus the user's name and a profile status subtitle. reload fetches the session in
 * the background, maps the result or error to a State, and setState rebuilds the list only when
 * that State changes. The checked row is remembered in selectedItem across rebuilds.
 * Session-action rows never take the check mark. Reloads run on view creation and on each onStart.
 * Between onResume and onPause, they also run on any of the listed local broadcasts. Taps send a
 * broadcast first and then navigate on the main thread 200 ms later.
 */
package com.norlato.pt.ui.home.menu;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.norlato.api.domain.ProgramInfo;
import com.norlato.api.domain.profile.ProfileInfo;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NeedsAssessmentException;
import com.norlato.core.broadcast.ActionReceiver;
import com.norlato.core.broadcast.LocalBroadcaster;
import com.norlato.core.exception.Exception;
import com.norlato.core.threading.MainThread;
import com.norlato.core.ui.ViewFocusHelper;
import com.norlato.core.ui.UiHelper;
import com.norlato.pt.R;
import com.norlato.pt.ui.BaseFragment;
import com.norlato.pt.ui.navigation.AlertHelper;
import com.norlato.pt.ui.navigation.NavigationRoutes;
import com.norlato.pt.ui.onboarding.assessment.AssessmentActivity;
import com.norlato.state.CurrentUserState;
import com.norlato.state.ProfileInfoCallback;
import com.norlato.state.ProfileStateManager;
import com.norlato.state.ProgramState;
import com.norlato.tasks.ApiTask;
import com.norlato.tasks.session.GetSessionTask;

import java.util.ArrayList;
import java.util.List;

public class HomeMenuFragment extends BaseFragment
{

    /**
     * This stays null until setupList sets WITHOUT_SESSION, so the first setState call always
     * rebuilds the list.
     */
    private HomeMenuFragment.State state;

    /**
     * This is the last destination the user checked. The session-action rows never overwrite it,
     * so the check mark can return to it.
     */
    HomeMenuItem selectedItem = HomeMenuItem.DASHBOARD;
    TextView subtitleView;
    ListView listView;
    private TextView titleView;

    /**
     * Each registered action triggers a full reload, including the name, subtitle and session
     * refresh.
     */
    private final ActionReceiver receiver = new ActionReceiver()
    {
        @Override
        protected void onAction(Intent intent)
        {
            reload();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.f_home_menu, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);

        // The fragment starts marked as not visible; the keyboard is only hidden when a later call
        // flips the hint to true.
        setUserVisibleHint(false);

        // This reload and the one in onStart both run on first display; setState drops the second
        // rebuild if the state is the same.
        reload();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getView() != null)
        {
            ViewFocusHelper.hideKeyboard(getHostActivity(), getView());
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ApplicationState.ACTION_USER_UPDATED");
        filter.addAction("SessionManager.ACTION_CURRENT_SESSION_UPDATED");
        filter.addAction("SessionManager.ACTION_CURRENT_SESSION_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_CHANGED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_COMPLETED");
        filter.addAction("ProgramManager.ACTION_PROGRAM_UPDATED");
        filter.addAction("AppConfigManager.ACTION_CONFIG_CHANGED");

        // The registration is paired with unregister in onPause, so broadcasts refresh the menu
        // only while the fragment is resumed.
        this.receiver.register(filter);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        reload();

    }

    @Override
    public void onPause()
    {
        super.onPause();

        this.receiver.unregister();
    }


    @Override
    public void reload()
    {
        super.reload();

        updateUserName();
        updateSubtitle();

        ApiTask<Session> task = new ApiTask<Session>()
        {
            @Override
            public void onSuccess(Session session)
            {
                // A successful result with a null session maps to PROGRAM_SESSION as well, because
                // only an explicit fit-test session selects FIT_TEST.
                setState(((session != null && session.isFitTest()) ? HomeMenuFragment.State.FIT_TEST : HomeMenuFragment.State.PROGRAM_SESSION));
            }

            @Override
            public void onError(Exception exception)
            {
                // A needs-assessment error is the only error that keeps a fit-test entry in the
                // menu. Every other failure drops the session row entirely.
                if (exception instanceof NeedsAssessmentException)
                {
                    setState(HomeMenuFragment.State.NEED_ASSESSMENT);
                }
                else
                {
                    setState(HomeMenuFragment.State.WITHOUT_SESSION);
                }
            }
        };

        getTaskManager().execute(new GetSessionTask(), task);

    }

    private void bindViews(View view)
    {
        UiHelper.setupHeader((LinearLayout) view.findViewById(R.id.home_menu_header));

        titleView = (TextView) view.findViewById(R.id.home_menu_title);
        subtitleView = (TextView) view.findViewById(R.id.home_menu_subtitle);

        listView = (ListView) view.findViewById(R.id.home_menu_list);
        setupList();
    }

    private void updateUserName()
    {
        User user = CurrentUserState.getInstance().getUser();
        if (user != null && titleView != null)
        {
            titleView.setText(user.getName());
        }
    }

    private void updateSubtitle()
    {
        if (subtitleView == null)
        {
            return;
        }

        // The cached profile is used when it has a status. Otherwise the profile is loaded, and
        // the subtitle is set only if a status arrives. Errors leave the previous text unchanged.
        ProfileInfo profileInfo = ProfileStateManager.getInstance().getProfileInfo();
        if (profileInfo == null || profileInfo.getStatus() == null)
        {
            ProfileStateManager.getInstance().loadProfileInfo(new ProfileInfoCallback()
            {
                @Override
                public void onSuccess(ProfileInfo profileInfo)
                {
                    if (profileInfo != null && profileInfo.getStatus() != null)
                    {
                        subtitleView.setText(profileInfo.getStatus().getName());
                    }
                }

                @Override
                public void onError(Exception exception)
                {
                }
            });
        }
        else
        {
            subtitleView.setText(profileInfo.getStatus().getName());
        }

    }

    /**
     * The caller must call this after bindViews, because listView is read without a null check.
     */
    private void setState(HomeMenuFragment.State state)
    {
        // Skipping an unchanged state avoids clearing the adapter, which would also reset the
        // checked row.
        if (this.state == state)
        {
            // no need to update
            return;
        }
        this.state = state;

        HomeMenuAdapter adapter = (HomeMenuAdapter) listView.getAdapter();

        if (adapter != null)
        {
            // The current check is captured before the list is cleared. For example, PROFILE at
            // position 4 in the session list comes back checked at position 3 in the
            // WITHOUT_SESSION list, because the session row is gone.
            int position = listView.getCheckedItemPosition();
            if (position >= 0 && position < adapter.getCount())
            {
                this.selectedItem = adapter.getItem(position);
            }

            adapter.clear();
            adapter.addAll(buildMenuItems());

            position = adapter.getPosition(this.selectedItem);
            listView.setItemChecked(position, true);
        }
    }

    private List<HomeMenuItem> buildMenuItems()
    {
        List<HomeMenuItem> items = new ArrayList<>();

        items.add(HomeMenuItem.DASHBOARD);

        // WITHOUT_SESSION adds neither row, giving five fixed items. The other states give six.
        // DEBUG adds one more in either case.
        switch (this.state)
        {
            case PROGRAM_SESSION:
                items.add(HomeMenuItem.YOUR_SESSION);
                break;
            case FIT_TEST:
                // fall through
            case NEED_ASSESSMENT:
                items.add(HomeMenuItem.START_FIT_TEST);
                break;
        }

        items.add(HomeMenuItem.FREESTYLE);
        items.add(HomeMenuItem.PROGRAMS);
        items.add(HomeMenuItem.PROFILE);
        items.add(HomeMenuItem.SETTINGS);

        ProgramInfo program = ProgramState.getInstance().getProgramInfo();
        if (program != null && program.isDebugEnabled())
        {
            items.add(HomeMenuItem.DEBUG);
        }

        return items;
    }


    private void setupList()
    {
        if (listView == null)
        {
            return;
        }

        // The adapter starts empty and is filled by the setState call at the end of this method.
        listView.setAdapter(new HomeMenuAdapter(getActivity()));

        // select the first item
        listView.setItemChecked(0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                HomeMenuItem homeMenuItem = (HomeMenuItem) parent.getAdapter().getItem(position);

                onMenuItemClick(homeMenuItem);

                // Session rows start an action rather than becoming a destination. The check mark
                // goes back to selectedItem's row, and selectedItem itself is left unchanged.
                if (homeMenuItem == HomeMenuItem.START_FIT_TEST
                        || homeMenuItem == HomeMenuItem.YOUR_SESSION)
                {
                    HomeMenuAdapter adapter = (HomeMenuAdapter) listView.getAdapter();
                    position = (adapter != null) ? adapter.getPosition(selectedItem) : 0;
                }
                else
                {
                    selectedItem = homeMenuItem;
                }

                listView.setItemChecked(position, true);

            }
        });

        // Because the state is still null here, this always fills the list for the initial
        // no-session case. DASHBOARD at position 0 stays checked.
        setState(State.WITHOUT_SESSION);

    }

    public void selectItem(String navigation)
    {
        if (TextUtils.isEmpty(navigation))
        {
            return;
        }

        HomeMenuItem[] items = HomeMenuItem.values();

        for (HomeMenuItem item : items)
        {
            // Routes are compared after removing the shared prefix, so navigation must be given
            // without it. Only the first matching item is used.
            if (navigation.equals(item.getRoute().replace(NavigationRoutes.getPrefix(), "")))
            {
                if (listView != null)
                {
                    HomeMenuAdapter adapter = (HomeMenuAdapter) listView.getAdapter();
                    listView.setItemChecked(adapter.getPosition(item), true);

                    this.selectedItem = item;
                }
                break;
            }
        }
    }

    private void onMenuItemClick(HomeMenuItem homeMenuItem)
    {
        // The tap broadcast goes out immediately; only the navigation itself waits for the 200 ms
        // delay.
        LocalBroadcaster.send(new Intent("ACTION_MENU_ITEM_TAPED"));

        Runnable runnable;

        // START_FIT_TEST opens the assessment screen only in the NEED_ASSESSMENT state. In the
        // FIT_TEST state, it follows the item's route like every other entry.
        if (this.state == HomeMenuFragment.State.NEED_ASSESSMENT && homeMenuItem == HomeMenuItem.START_FIT_TEST)
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    AssessmentActivity.start(getActivity());
                }
            };
        }
        else
        {
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    // getActivity is read when the runnable runs, 200 ms after the tap, not at the
                    // moment of the click.
                    AlertHelper.open(getActivity(), homeMenuItem.getRoute());
                }
            };
        }

        MainThread.postDelayed(runnable, 200);
    }


    enum State
    {
        PROGRAM_SESSION,
        FIT_TEST,
        NEED_ASSESSMENT,
        WITHOUT_SESSION,
    }


}
