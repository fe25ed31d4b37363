/*
 * Exercises the session life cycle against a fresh seeded backend, from creating a session out of
 * a shell or template through component results and submission to reading it back, paging history
 * and finding the current session. Other tests cover reading a session shared by its token and
 * duplicating it for another user, the assessment and enrolment steps needed before a program
 * session exists, and the timeline built from a session's components, whose clips, sections and
 * media are compared with what the server holds.
 */
package com.norlato.api;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.SessionComponentResult;
import com.norlato.api.domain.session.SessionLoadResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SessionMedia;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.api.domain.session.timeline.api.TimelineClip;
import com.norlato.api.domain.update.UpdateObjectType;
import com.norlato.api.domain.user.FitnessPreferences;
import com.norlato.api.exception.NotFoundException;

import org.junit.Test;

import java.util.Date;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Sessions: creation, components and results, submission, history, current, program, shared, timeline, updates. */
public class SessionsApiTest extends BackendTestBase {

    @Test
    public void sessionFromShellIsPlayedAndSubmitted() throws Exception {
        LoginResponse login = signInDemo();
        Session session = SessionShellsApi.getInstance().createSession(login, DISTINCT_ID, "sh-quick-strength").session;
        List<SessionComponent> components = SessionComponentApi.getInstance().getSessionComponents(login, DISTINCT_ID, session.getId());
        // The quick-strength shell has five components.
        assertEquals(5, components.size());

        SessionComponent first = components.get(0);
        first.setResultReps(9);
        first.setPerformDate(new Date());
        // Only the first component gets a result, 9 reps, before the session as a whole is
        // submitted.
        SessionComponentApi.getInstance().submitResult(login, DISTINCT_ID, new SessionComponentResult(session, first));
        session.setCompleteDate(new Date());
        session.setRating(4);
        SessionsApi.getInstance().submitSession(login, DISTINCT_ID, new SessionResult(session));

        Session read = SessionsApi.getInstance().getSession(login, DISTINCT_ID, session.getId());
        assertTrue(read.isCompleted());
        assertEquals(Integer.valueOf(4), read.getRating());
        assertEquals(Integer.valueOf(9), read.getComponents().get(0).getResultReps());
        // The submitted, completed session counts once in the user's completed total.
        assertEquals(1, UserApi2.getInstance().getUser(login, DISTINCT_ID).getCompletedSessionsCount());
        UpdatesApi.UpdatesResponse updates = UpdatesApi.getInstance().getUpdates(login, DISTINCT_ID, 1);
        assertEquals(UpdateObjectType.SESSION, updates.updates.get(0).getObjectType());
        // The updates answer also reports progress, which must be 30 after this single session.
        assertEquals(30f, updates.progress, 0f);
        assertTrue(UpdatesApi.getInstance().getUpdates(login, DISTINCT_ID, 2).updates.isEmpty());
    }

    @Test
    public void historyIsPagedNewestFirstAndCurrentIsTheLastOpenSession() throws Exception {
        LoginResponse login = signInDemo();
        TemplatesApi templates = TemplatesApi.getInstance();
        // Three sessions are started in order and none is completed.
        String first = templates.startTemplateSession(login, DISTINCT_ID, "t-quick-strength").getId();
        String second = templates.startTemplateSession(login, DISTINCT_ID, "t-cardio-blast").getId();
        String third = templates.startTemplateSession(login, DISTINCT_ID, "t-quick-strength").getId();

        // A null cursor starts from the newest; with page size 2 the first page is third, then
        // second.
        List<Session> page = SessionsApi.getInstance().getUserSessions(login, DISTINCT_ID, null, 2);
        assertEquals(third, page.get(0).getId());
        assertEquals(second, page.get(1).getId());
        // Passing the last id seen as the cursor returns what is older than it, so only first
        // remains.
        page = SessionsApi.getInstance().getUserSessions(login, DISTINCT_ID, second, 2);
        assertEquals(1, page.size());
        assertEquals(first, page.get(0).getId());
        // The current session is the newest started one, even though none is completed.
        assertEquals(third, SessionsApi.getInstance().getCurrentSession(login, DISTINCT_ID).getId());
    }

    @Test
    public void sharedSessionIsReadWithItsTokenAndDuplicated() throws Exception {
        LoginResponse owner = signInDemo();
        Session session = TemplatesApi.getInstance().startTemplateSession(owner, DISTINCT_ID, "t-cardio-blast");
        // The share token is read from the backend replacement's stored record of the session.
        String token = server.store().sessions.get(session.getId()).get("token").getAsString();
        // A second seeded account acts as the other user, who reads the owner's session.
        LoginResponse other = signIn("new@workout-app.example", "workout2");

        Session shared = SessionsApi.getInstance().getSharedSession(other, DISTINCT_ID, session.getId(), token);
        assertEquals("Cardio Blast", shared.getName());
        assertEquals(5, SessionComponentApi.getInstance().getSessionComponentsByToken(other, DISTINCT_ID, session.getId(), token).size());
        try {
            // A wrong token is answered as not found, the same as a missing session.
            SessionsApi.getInstance().getSharedSession(other, DISTINCT_ID, session.getId(), "wrong-token");
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof NotFoundException);
        }

        // Duplicating takes the owner's user id and yields a new session owned by the caller with
        // the same template.
        Session copy = SessionsApi.getInstance().duplicateSession(other, DISTINCT_ID, session.getId(), owner.getUserId());
        assertNotEquals(session.getId(), copy.getId());
        assertEquals(other.getUserId(), copy.getUserId());
        assertEquals(session.getTemplateId(), copy.getTemplateId());
    }

    @Test
    public void programSessionNeedsAssessmentThenProgramThenIsKept() throws Exception {
        // This account starts without an assessment, which the program session lookup reports
        // first.
        LoginResponse login = signIn("new@workout-app.example", "workout2");
        SessionsApi api = SessionsApi.getInstance();

        // The missing preconditions come back as exceptions inside the load result, in order:
        // assessment first, then program.
        assertTrue(api.getCurrentProgramSession(login, DISTINCT_ID).exception instanceof SessionsApi.NeedsAssessmentException);
        FitnessPreferences preferences = new FitnessPreferences();
        preferences.setFitnessLevel(1);
        UserApi2.getInstance().submitAssessment(login, DISTINCT_ID, preferences);
        assertTrue(api.getCurrentProgramSession(login, DISTINCT_ID).exception instanceof SessionsApi.ProgramNotFoundException);

        ProgramApi.getInstance().enrollProgram(login, DISTINCT_ID, "5090a503169cb8e9a2000002");
        // After enrolment loadSession creates the program's session, and the current program
        // lookup then returns that same session rather than a new one.
        SessionLoadResult result = api.loadSession(login, DISTINCT_ID);
        assertEquals("t-quick-strength", result.session.getTemplateId());
        assertEquals(result.session.getId(), api.getCurrentProgramSession(login, DISTINCT_ID).session.getId());
    }

    @Test
    public void timelineCutsAndSectionsFollowTheClips() throws Exception {
        LoginResponse login = signInDemo();
        Session session = TemplatesApi.getInstance().startTemplateSession(login, DISTINCT_ID, "t-quick-strength");
        List<SessionComponent> components = SessionComponentApi.getInstance().getSessionComponents(login, DISTINCT_ID, session.getId());
        SessionTimeline timeline = TimelineApi.getInstance().getTimeline(login, DISTINCT_ID, session.getId(), null);
        // The timeline needs the session's components before its clips and sections can be read.
        timeline.initialize(components);

        long end = 0;
        // Clips must follow one another from 0 with no gaps, and none may be longer than its
        // media; mediaDurationMs is multiplied by 1000 because clip times are microseconds.
        for (TimelineClip clip : timeline.getVideoTimeline()) {
            assertEquals(end, clip.getStart());
            assertTrue(clip.getLength() <= server.mediaDurationMs(clip.getMediaId()) * 1000);
            end = clip.getStart() + clip.getLength();
        }
        // The last clip's end is the whole timeline duration.
        assertEquals(timeline.getDuration(), end);

        long start = 0;
        long firstMove = 0;
        int reps = 0;
        // Component sections must also tile the timeline from 0. A preview timer marks where the
        // first move starts, and the n-th rep of the first component starts n squat lengths after
        // it: with the timer ending at 5 000 000 and a 2000 ms squat, rep 1 starts at 7 000 000
        // and rep 2 at 9 000 000.
        for (Section section : timeline.getSections()) {
            if (section.getType() == Section.SectionType.Component) {
                assertEquals(start, section.getStartTimeUs());
                start = section.getEndTimeUs();
            } else if (section.getType() == Section.SectionType.PreviewTimer) {
                firstMove = section.getEndTimeUs();
            } else if (section.getType() == Section.SectionType.Rep && section.getComponentId().equals(components.get(0).getId())) {
                reps++;
                assertEquals(firstMove + reps * server.mediaDurationMs("squat") * 1000, section.getStartTimeUs());
            }
        }
        assertEquals(timeline.getDuration(), start);
        // The first component has as many rep sections as its prescribed reps.
        assertEquals(components.get(0).getPrescribedReps(), reps);

        for (SessionMedia media : timeline.getMedia()) {
            // Each media url's headers must carry the media id as X-Object-Id and a Content-MD5,
            // fetched through AssetApi with the video/mp4 type.
            Map<String, String> headers = AssetApi.getInstance().getAssetHeaders(DISTINCT_ID, media.getUrl(), "video/mp4");
            assertEquals(media.getMediaId(), headers.get("X-Object-Id"));
            assertNotNull(headers.get("Content-MD5"));
        }
    }
}
