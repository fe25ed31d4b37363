/*
 * Checks Color parsing and formatting, and that Color and Notice survive a Parcel round trip.
 * roundTrip writes a value, rewinds and reads a copy through the type's CREATOR.
 */
package com.norlato.api.domain;

import android.app.Application;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlato.api.a.JsonHelper;
import com.norlato.api.domain.notice.Notice;
import com.norlato.api.domain.notice.NoticeStyle;
import com.google.gson.JsonSyntaxException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParcelAndColorTest {

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The position must be reset to 0 after writing; otherwise createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        // The copy is fully built before the parcel is recycled back to the pool.
        parcel.recycle();
        return copy;
    }

    @Test
    public void colorWithAlphaKeepsItsAlpha() {
        // An eight-digit hex color keeps its own alpha, here 0x80.
        assertEquals(0x80102030, Color.parse("#80102030").getColorInt());
    }

    @Test(expected = JsonSyntaxException.class)
    public void colorWithoutHashIsRejected() {
        // A color without a leading '#' throws JsonSyntaxException.
        Color.parse("102030");
    }

    @Test
    public void colorIsWrittenBackInItsJsonForm() {
        // An opaque color is written back as "#RRGGBB", without alpha, and compares equal by value
        // after a parcel round trip.
        assertEquals("#102030", new Color(0xFF102030).format());
        assertEquals(new Color(0xFF102030), roundTrip(new Color(0xFF102030), Color.CREATOR));
    }

    @Test
    public void noticeSurvivesParcelWithStyleAndActions() throws Exception {
        // Style "image" maps to IMAGE and must survive the parcel together with title, content URL
        // and actions.
        Notice notice = JsonHelper.fromJson("{\"title\":\"T\",\"content_url\":\"u\",\"style\":\"image\","
                + "\"urls\":[{\"title\":\"Go\",\"url\":\"x://y\"}]}", Notice.class);

        Notice copy = roundTrip(notice, Notice.CREATOR);

        assertEquals("T", copy.getTitle());
        assertEquals("u", copy.getContentUrl());
        assertEquals(NoticeStyle.IMAGE, copy.getStyle());
        assertEquals("x://y", copy.getActions().get(0).getUrl());
    }
}
