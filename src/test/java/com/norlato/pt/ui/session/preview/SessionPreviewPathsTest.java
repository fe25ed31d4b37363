/*
 * Each test reaches the session preview through a different deep-link path. It reads the Session
 * held by the BaseSessionPreviewFragment and compares it with what a task made beforehand, or with
 * the template or shell named in the path. The tasks run through the app's task manager before the
 * link opens, so their sessions already exist on the backend when the preview loads.
 */
package com.norlato.pt.ui.session.preview;

import android.app.Activity;

import com.norlato.api.domain.session.Session;
import com.norlato.tasks.k.SetProgramTask;
import com.norlato.tasks.template.CreateSessionFromTemplateTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Each preview path opens SessionPreviewActivity with the matching preview and the backend's session. */
@RunWith(RobolectricTestRunner.class)
public class SessionPreviewPathsTest extends PreviewTestBase {

    /**
     * openPreview has already asserted the fragment's concrete type; this cast to
     * BaseSessionPreviewFragment fails only if that type is not one.
     */
    private Session shown(Activity activity) {
        return ((BaseSessionPreviewFragment) previewOf(activity)).getSession();
    }

    @Test
    public void newSessionIsTheNextSessionOfTheProgram() {
        // Sets the program by that id before "/sessions/new", whose session is then expected to
        // come from the template t-quick-strength.
        run(new SetProgramTask("5090a503169cb8e9a2000002"));
        Session session = shown(openPreview("/sessions/new", SessionPreviewFragment.class));
        assertEquals("t-quick-strength", session.getTemplateId());
    }

    @Test
    public void currentSessionOfATemplateShowsTheFreestylePreview() {
        // Starting a session from the template first gives "/sessions/current" a session for the
        // preview to show.
        Session started = (Session) run(new CreateSessionFromTemplateTask("t-cardio-blast"));
        Session session = shown(openPreview("/sessions/current", FreestyleSessionPreviewFragment.class));
        assertEquals(started.getId(), session.getId());
    }

    @Test
    public void sessionById() {
        Session started = (Session) run(new CreateSessionFromTemplateTask("t-quick-strength"));
        Session session = shown(openPreview("/sessions/" + started.getId(), SessionPreviewFragment.class));
        assertEquals(started.getId(), session.getId());
    }

    @Test
    public void sessionListMakesASessionFromTheShell() {
        Session session = shown(openPreview("/sessionlists/sh-cardio", SessionPreviewFragment.class));
        assertEquals("sh-cardio", session.getSessionShellId());
        // Store records are raw JSON, so String.valueOf on the JsonElement keeps the quotes, hence
        // the comparison with "\"sh-cardio\"". A count of exactly 1 shows that opening the list
        // made one session for the shell and no duplicate.
        assertEquals(1, host.backend.store().sessions.values().stream()
                .filter(s -> "\"sh-cardio\"".equals(String.valueOf(s.get("session_shell_id")))).count());
    }

    @Test
    public void templateStartsASessionOfIt() {
        Session session = shown(openPreview("/templates/t-quick-strength", FreestyleSessionPreviewFragment.class));
        assertEquals("t-quick-strength", session.getTemplateId());
    }
}
