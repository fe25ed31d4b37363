/*
 * Checks ApiError parsing: how ApiErrorDeserializer reads "errors" as an object or an array, what
 * missing keys become, and how details, data, fields and notices are read through JsonHelper.
 */
package com.norlato.api.domain;

import com.norlato.api.a.JsonHelper;
import com.norlato.api.domain.notice.NoticeStyle;
import com.google.gson.GsonBuilder;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ApiErrorTest {

    private static ApiError parse(String json) {
        // The same registration HttpApiTransport uses for error bodies.
        return new GsonBuilder()
                .registerTypeAdapter(ApiError.class, new ApiError.ApiErrorDeserializer())
                .create().fromJson(json, ApiError.class);
    }

    @Test
    public void errorsObjectGivesFieldErrorsJoinedPerField() {
        // Array values are joined with ", " per field, plain strings are kept, and getErrors lists
        // these joined values in field order.
        ApiError error = parse("{\"message\":\"Invalid\",\"errors\":{\"email\":[\"is taken\",\"is short\"],\"name\":\"blank\"}}");

        assertEquals("Invalid", error.getMessage());
        assertEquals("is taken, is short", error.getFieldErrors().get("email"));
        assertEquals(Arrays.asList("is taken, is short", "blank"), error.getErrors());
    }

    @Test
    public void errorsArrayGivesErrorListAndNoFieldErrors() {
        // An "errors" array becomes the error list and leaves the field error map empty.
        ApiError error = parse("{\"errors\":[\"bad token\"]}");

        assertEquals(Arrays.asList("bad token"), error.getErrors());
        assertTrue(error.getFieldErrors().isEmpty());
    }

    @Test
    public void missingKeysGiveEmptyValues() {
        // Missing keys give a null message but empty, non-null collections, so callers can iterate
        // without null checks.
        ApiError error = parse("{}");

        assertNull(error.getMessage());
        assertTrue(error.getErrors().isEmpty());
        assertTrue(error.getFields().isEmpty());
        assertTrue(error.getDetails().isEmpty());
        assertTrue(error.getData().isEmpty());
        assertTrue(error.getNotices().isEmpty());
    }

    @Test
    public void detailsDataAndNoticesAreReadThroughJsonHelper() throws Exception {
        // Notice style "toast" maps to TOAST, and the "urls" entries become the notice's actions.
        ApiError error = JsonHelper.fromJson("{\"details\":{\"resource\":\"Session\",\"code\":\"limit_reached\"},"
                + "\"data\":{\"message\":\"Unknown email\"},\"fields\":{\"profile_pic_url\":\"too big\"},"
                + "\"notices\":[{\"title\":\"Hi\",\"style\":\"toast\",\"tracking_id\":\"t1\",\"urls\":[{\"title\":\"Go\",\"url\":\"x://y\"}]}]}",
                ApiError.class);

        assertEquals("limit_reached", error.getDetails().get("code"));
        assertEquals("Unknown email", error.getData().get("message"));
        assertEquals("too big", error.getFields().get("profile_pic_url"));
        assertEquals(NoticeStyle.TOAST, error.getNotices().get(0).getStyle());
        assertEquals("t1", error.getNotices().get(0).getTrackingId());
        assertEquals("x://y", error.getNotices().get(0).getActions().get(0).getUrl());
    }
}
