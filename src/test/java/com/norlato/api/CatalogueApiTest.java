/*
 * Walks the catalogue endpoints and the few that change user state, each against a fresh seeded
 * backend, checking counts and cross-references rather than whole payloads. Several tests assert
 * that two endpoints agree: a room's template ids with its templates, a shell with its template,
 * enrolment with the active program, a submitted session with the challenge count and
 * achievements, and the favourites room with added and removed favourites.
 */
package com.norlato.api;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.BlogPost;
import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.domain.playlists.MusicSourceType;
import com.norlato.api.domain.playlists.StationPlaylist;
import com.norlato.api.domain.promotion.Promotion;
import com.norlato.api.domain.rooms.Room;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionDescriptor;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.api.domain.session.shell.SessionShell;
import com.norlato.api.domain.user.Achievement;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Programs, rooms, templates, shells, categories, blog, playlists, config, challenge, achievements, favorites. */
public class CatalogueApiTest extends BackendTestBase {

    @Test
    public void programsAreListedAndEnrolmentIsTheActiveProgram() throws Exception {
        LoginResponse login = signInDemo();
        ProgramApi api = ProgramApi.getInstance();

        // The seed has two programs and the demo user starts in none, so getUserPrograms answers
        // null rather than an empty list.
        assertEquals(2, api.getPrograms(login, DISTINCT_ID).size());
        assertNull(api.getUserPrograms(login, DISTINCT_ID));
        // Enrols in Starter by its id; the program that CommerceApiTest uses is refused without a
        // pass.
        api.enrollProgram(login, DISTINCT_ID, "5090a503169cb8e9a2000002");
        assertEquals("Starter", api.getActiveProgram(login, DISTINCT_ID).getProgram().getName());
    }

    @Test
    public void roomsTemplatesAndShellsAgreeOnTheirWorkouts() throws Exception {
        LoginResponse login = signInDemo();

        List<Room> rooms = RoomsApi.getInstance().getRooms(login, DISTINCT_ID);
        // Four rooms are seeded; index 3 is the favourites room, which the favourites test relies
        // on.
        assertEquals(4, rooms.size());
        List<SessionDescriptor> strength = RoomsApi.getInstance().getRoomTemplates(login, DISTINCT_ID, rooms.get(0).getId());
        // Each template id listed on the room yields exactly one descriptor.
        assertEquals(Arrays.asList(rooms.get(0).getTemplateIds()).size(), strength.size());
        // For the demo user without a pass, the first strength template is unlocked and the second
        // is locked.
        assertTrue(strength.get(0).isUnlocked());
        assertFalse(strength.get(1).isUnlocked());

        SessionDescriptor template = TemplatesApi.getInstance().getTemplate(login, DISTINCT_ID, "t-quick-strength");
        List<SessionShell> shells = SessionShellsApi.getInstance().getSessionShells(login, DISTINCT_ID);
        // Reads the first shell again by its id; it must point at the quick-strength template.
        SessionShell shell = SessionShellsApi.getInstance().getSessionShell(login, DISTINCT_ID, shells.get(0).getId());
        assertEquals("t-quick-strength", shell.getTemplateId());
        // Shell and template durations must match within 0.001.
        assertEquals(template.getDuration(), shell.getDuration(), 0.001f);
        // The template and its shell must have the same number of components, so the shell carries
        // every template component.
        assertEquals(SessionComponentApi.getInstance().getTemplateComponents(login, DISTINCT_ID, "t-quick-strength").size(),
                SessionComponentApi.getInstance().getShellComponents(login, DISTINCT_ID, shell.getId()).size());
    }

    @Test
    public void categoriesBlogPlaylistsAndConfigAreServed() throws Exception {
        LoginResponse login = signInDemo();

        // The first category must be Strength, so the order is set by the server.
        assertEquals("Strength", CategoryApi.getInstance().getCategories(login, DISTINCT_ID).get(0).getTitle());
        BlogPost post = FeedApi.getInstance().getFeedItems(login, DISTINCT_ID).get(0);
        assertNotNull(post.getPublishedDate());
        // The published date must parse into a real Date earlier than now.
        assertTrue(post.getPublishedDate().before(new Date()));
        StationPlaylist playlist = PlaylistApi.getInstance().getPlaylists(login, DISTINCT_ID).get(1);
        // Index 1 must be the playlist whose source type is FEED_FM.
        assertEquals(MusicSourceType.FEED_FM, playlist.getType());
        AppConfig config = ConfigApi.getInstance().getConfig(login, DISTINCT_ID);
        assertTrue(config.getNorlaToConfig().isBlogEnabled());
        assertTrue(config.getNorlaToConfig().getSession().isFitTest());
        // A second config fetch must name the same session id as the first.
        assertEquals(config.getNorlaToConfig().getSession().getId(), ConfigApi.getInstance().getConfig(login, DISTINCT_ID).getNorlaToConfig().getSession().getId());
    }

    @Test
    public void completedSessionsCountForChallengeAndEarnBadge() throws Exception {
        LoginResponse login = signInDemo();
        Promotion before = GroupChallengeApi.getInstance().getCurrentGroupChallenge(login, DISTINCT_ID);
        // The challenge starts with no completions on a new backend.
        assertEquals(0, before.getCompletedSessionsCount());

        // Starts a session from the challenge's own template, completes it and submits it; this
        // one submission must both count for the challenge and earn the first badge.
        Session session = TemplatesApi.getInstance().startTemplateSession(login, DISTINCT_ID, before.getTemplateId());
        session.setCompleteDate(new Date());
        SessionsApi.getInstance().submitSession(login, DISTINCT_ID, new SessionResult(session));

        assertEquals(1, GroupChallengeApi.getInstance().getCurrentGroupChallenge(login, DISTINCT_ID).getCompletedSessionsCount());
        List<Achievement> achievements = AchievementApi.getInstance().getAchievements(login, DISTINCT_ID);
        assertEquals(1, achievements.size());
        assertEquals("First Workout", achievements.get(0).getAchievement().getName());
    }

    @Test
    public void favoritesAreAddedListedInTheFavoritesRoomAndRemoved() throws Exception {
        LoginResponse login = signInDemo();
        FavoritesApi api = FavoritesApi.getInstance();

        // addFavorite returns the created favourite, and getFavorite reads it back by template id.
        assertNotNull(api.addFavorite(login, DISTINCT_ID, "t-core"));
        assertNotNull(api.getFavorite(login, DISTINCT_ID, "t-core"));
        Room favorites = RoomsApi.getInstance().getRooms(login, DISTINCT_ID).get(3);
        assertTrue(favorites.isFavorites());
        // The favourites room must list exactly the favourite template ids.
        assertEquals(Arrays.asList("t-core"), Arrays.asList(favorites.getTemplateIds()));

        api.removeFavorite(login, DISTINCT_ID, "t-core");
        // After removal the room is still there but its id list is empty.
        assertEquals(0, RoomsApi.getInstance().getRooms(login, DISTINCT_ID).get(3).getTemplateIds().length);
    }
}
