/*
 * Drives the group feedback screen: it loads the session's moves and the session, keeps only the
 * moves that request feedback, and saves them when the user is done. The loaded components and
 * session outlive attach and detach, so the moves are fetched only once while the session is
 * fetched on every attach. The done button is enabled only after both have arrived. Callbacks
 * check the view for null because they may arrive after detachView.
 */
package com.norlato.pt.ui.session.groupfeedback;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.collections.ListFilters;
import com.norlato.core.network.NetworkUtils;
import com.norlato.pt.R;

import java.util.Collection;
import java.util.List;

class MoveGroupPresenterImpl implements MoveGroupContract.MoveGroupPresenter {
    private MoveGroupContract.MoveGroupDataSource dataSource;
    private MoveGroupContract.MoveGroupView view;
    private MoveGroupContract.MoveGroupNavigator navigator;
    /**
     * Holds the same component objects the adapter shows, so difficulties picked in rows are what
     * saveMoves writes.
     */
    private Collection<SessionComponent> components;
    private Session session;

    MoveGroupPresenterImpl(MoveGroupContract.MoveGroupDataSource dataSource, MoveGroupContract.MoveGroupNavigator navigator)
    {
        this.dataSource = dataSource;
        this.navigator = navigator;
    }

    @Override
    public void onDoneClicked() {
        dataSource.saveMoves(components, session);

        // Saving runs first, so the components are completed before the report opens.
        navigator.openReport();
    }

    @Override
    public void attachView(MoveGroupContract.MoveGroupView view) {
        this.view = view;

        updateDoneButton();
        loadMoves();
        loadSession();
    }

    private void loadSession() {
        dataSource.loadSession(new MoveGroupContract.SessionLoadCallback() {
            @Override
            public void onSessionLoaded(Session session) {
                MoveGroupPresenterImpl.this.session = session;

                if (MoveGroupPresenterImpl.this.session != null) {
                    if (view != null) {
                        // Moves are clickable only when the session is not audio coaching.
                        view.setMovesClickable(!MoveGroupPresenterImpl.this.session.isAudioCoaching());
                    }

                    updateDoneButton();
                } else {
                    navigator.close();
                }
            }

            @Override
            public void onError(Exception e) {
            }
        });
    }

    private void loadMoves() {
        // Skips the request once components are loaded, for example on a second attach after
        // returning from the preview.
        if (components == null) {
            if (view != null) {
                view.showProgress();
            }

            dataSource.loadMoves(new MoveGroupContract.MovesLoadCallback() {
                @Override
                public void onMovesLoaded(List<SessionComponent> components) {
                    // Null entries and components that do not request feedback are dropped.
                    MoveGroupPresenterImpl.this.components = ListFilters.filter(components, component -> component != null && component.isRequestFeedback());

                    if (view != null) {
                        view.hideError();

                        view.showMovesList(MoveGroupPresenterImpl.this.components);
                        view.hideProgress();
                    }

                    updateDoneButton();
                }

                @Override
                public void onError(Exception e) {
                    if (view != null) {
                        // Chooses the no-network message when offline and a generic one otherwise.
                        if (!NetworkUtils.isConnected()) {
                            view.showError(R.string.error_view_title_no_network, R.string.offline_description);
                        } else {
                            view.showError(R.string.error_view_title_unexpected, R.string.error_view_description_unexpected);
                        }

                        view.hideProgress();
                    }
                }
            });
        }
    }

    private void updateDoneButton() {
        if (view != null) {
            // Both loads must have succeeded before done is enabled.
            view.setDoneEnabled(session != null && components != null);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onComponentClicked(SessionComponent component) {
        // Clicks that come before the session loads are ignored.
        if (session != null) {
            navigator.openPreview(component, session);
        }
    }
}
