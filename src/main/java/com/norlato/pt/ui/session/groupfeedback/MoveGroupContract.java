/*
 * Defines the parts of the group feedback screen: a data source that loads moves and the session
 * asynchronously through callbacks and saves rated moves, a presenter driven by the view lifecycle
 * and by clicks, a navigator for leaving the screen, and a passive view that the presenter
 * updates.
 */
package com.norlato.pt.ui.session.groupfeedback;

import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;

import java.util.Collection;
import java.util.List;

interface MoveGroupContract {
    interface MoveGroupDataSource {
        void loadMoves(MovesLoadCallback callback);
        void loadSession(SessionLoadCallback callback);
        /**
         * Saves the components with their chosen difficulties against the loaded session.
         */
        void saveMoves(Collection<SessionComponent> components, Session session);
    }

    interface MovesLoadCallback {
        void onMovesLoaded(List<SessionComponent> components);
        void onError(Exception e);
    }

    interface SessionLoadCallback {
        void onSessionLoaded(Session session);
        void onError(Exception e);
    }

    interface MoveGroupPresenter {
        void attachView(MoveGroupView view);
        void detachView();

        void onComponentClicked(SessionComponent component);
        void onDoneClicked();
    }

    interface MoveGroupNavigator {
        void openReport();
        void openPreview(SessionComponent component, Session session);
        void close();
    }

    interface MoveGroupView {
        void showMovesList(Collection<SessionComponent> components);
        void setMovesClickable(boolean clickable);

        void setDoneEnabled(boolean enabled);

        void showProgress();
        void hideProgress();

        /**
         * Both arguments are string resource ids.
         */
        void showError(int title, int message);
        void hideError();
    }
}
