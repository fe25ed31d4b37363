/*
 * Checks how JsonHelper maps JSON onto domain types and back: date formats, hex colors, timeline
 * seconds to microseconds, enum names, nested config, error wrapping and lenient lists. The tests
 * run under Robolectric with a plain Application so that Android classes and string resources,
 * such as the bundled session limit title, work on the JVM.
 */
package com.norlato.api.a;

import android.app.Application;

import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.timeline.SessionTimeline;
import com.norlato.api.domain.session.timeline.TrackIdentifier;
import com.norlato.api.domain.user.Gender;
import com.norlato.api.domain.user.UnitSystem;
import com.norlato.api.domain.user.User;
import com.norlato.api.exception.NorlaToApiException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JsonHelperTest {

    /**
     * Both the "+0100" and the "Z" timestamps in the first test name this instant, since 05:06:07
     * at +01:00 is 04:06:07 UTC.
     */
    private static final Date MARCH_4_2020_04_06_07_UTC = new Date(1583294767000L);

    @Test
    public void sessionDatesAreReadWithOffsetOrAsUtc() throws Exception {
        // A date-only start_date is included too, and it must parse without throwing, even though
        // it is not asserted.
        Session session = JsonHelper.fromJson("{\"completed_at\":\"2020-03-04T05:06:07+0100\","
                + "\"abandoned_at\":\"2020-03-04T04:06:07Z\",\"start_date\":\"2020-03-04\"}", Session.class);

        assertEquals(MARCH_4_2020_04_06_07_UTC, session.getCompleteDate());
        assertEquals(MARCH_4_2020_04_06_07_UTC, session.getAbandonDate());
    }

    @Test
    public void datesAreWrittenWithThreeDigitMilliseconds() throws Exception {
        // Adding 5 ms must appear as ".005", so milliseconds are padded to three digits.
        String json = JsonHelper.toJson(new Date(MARCH_4_2020_04_06_07_UTC.getTime() + 5), null);

        assertTrue(json, json.contains(":07.005"));
    }

    @Test
    public void sessionColorIsReadFromHexString() throws Exception {
        Session session = JsonHelper.fromJson("{\"background_color\":\"#102030\"}", Session.class);

        // A six-digit hex color with no alpha is read as fully opaque, giving 0xFF102030.
        assertEquals(0xFF102030, session.getBackgroundColor().getColorInt());
    }

    @Test
    public void timelineCutsAreConvertedFromSecondsToMicroseconds() throws Exception {
        // Seconds become microseconds: duration 12.5 gives 12_500_000, start_time 1.5 gives the
        // cut's timestamp 1_500_000, and insert 10 gives its start 10_000_000.
        SessionTimeline timeline = JsonHelper.fromJson("{\"duration\":12.5,"
                + "\"audio_timeline\":[{\"key\":\"coaching\",\"timings\":[{\"start_time\":1.5,\"end_time\":3,\"insert\":10}]}],"
                + "\"video_timeline\":[{\"start_time\":0,\"end_time\":2,\"insert\":0},{\"start_time\":4,\"end_time\":6,\"insert\":2}]}",
                SessionTimeline.class);

        assertEquals(12_500_000L, timeline.getDuration());
        assertEquals(1_500_000L, timeline.getAudioTrack(TrackIdentifier.Coaching).get(0).getTimestamp());
        assertEquals(10_000_000L, timeline.getAudioTrack(TrackIdentifier.Coaching).get(0).getStart());
        // The second video cut gets section index 1, its position in the list.
        assertEquals(1, timeline.getVideoTimeline().get(1).getSectionIndex());
    }

    @Test
    public void userEnumsAcceptTheirSerializedNames() throws Exception {
        // Enums are matched by their serialized names, "Female" and "metric".
        User user = JsonHelper.fromJson("{\"gender\":\"Female\",\"unit_system\":\"metric\"}", User.class);

        assertEquals(Gender.FEMALE, user.getGender());
        assertEquals(UnitSystem.METRIC, user.getUnitSystemOrDefault());
    }

    @Test
    public void appConfigReadsNestedSectionsAndMissingFlagsAreFalse() throws Exception {
        // Flags absent from the JSON, such as radio, read as false; data_permissions is a sibling
        // of norlato_config, not nested inside it.
        AppConfig config = JsonHelper.fromJson("{\"norlato_config\":{\"music_enabled\":true,"
                + "\"logging_level\":\"dont_log\",\"session\":{\"id\":\"fit\"}},"
                + "\"data_permissions\":{\"call_out_config\":{\"room_id\":\"r1\"}}}", AppConfig.class);

        AppConfig.NorlaToConfig norlaToConfig = config.getNorlaToConfig();
        assertTrue(norlaToConfig.isMusicEnabled());
        assertFalse(norlaToConfig.isRadioEnabled());
        assertEquals(AppConfig.NorlaToConfig.Logging.Level.DONT_LOG, norlaToConfig.getLoggingLevel());
        assertEquals("fit", norlaToConfig.getSession().getId());
        assertEquals("r1", config.getDataPermissions().getCallOutConfig().getRoomId());
    }

    @Test
    public void sessionLimitTitleFallsBackToBundledText() throws Exception {
        // With no title in the JSON, the title comes from bundled resources through the context,
        // while the given subtitle is returned as is.
        AppConfig config = JsonHelper.fromJson("{\"norlato_config\":{\"session_limit_subtitle\":\"Go premium\"}}",
                AppConfig.class);
        Application context = RuntimeEnvironment.getApplication();

        assertEquals("You have reached your free workout limit",
                config.getNorlaToConfig().getSessionLimitTitle(context));
        assertEquals("Go premium", config.getNorlaToConfig().getSessionLimitSubtitle(context));
    }

    @Test(expected = NorlaToApiException.class)
    public void malformedJsonBecomesApiException() throws Exception {
        // Truncated JSON surfaces as NorlaToApiException rather than as a Gson exception.
        JsonHelper.fromJson("{\"id\":", Session.class);
    }

    @Test
    public void listSkipsElementsThatFailToParse() {
        // The middle element's "blue" is not a hash color, so it fails and is dropped; the rest
        // still parse, leaving "a" and "c".
        List<Session> sessions = JsonHelper.listFromJson(
                "[{\"id\":\"a\"},{\"background_color\":\"blue\"},{\"id\":\"c\"}]", Session.class);

        assertEquals(2, sessions.size());
        assertEquals("c", sessions.get(1).getId());
    }
}
