/*
 * Checks how ImageUrls appends resize and image-size query parameters, and what it returns for a
 * zero size or a null URL.
 */
package com.norlato.api.b;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageUrlsTest {

    @Test
    public void resizeAppendsEncodedEffectParameter() {
        // The comma in the effect value is percent-encoded as %2C.
        assertEquals("https://assets.example/a/1?~effect=resize%2C200x100",
                ImageUrls.resizeUrl("https://assets.example/a/1", 200, 100));
    }

    @Test
    public void imageSizeKeepsExistingQueryAndDropsFragment() {
        // An existing query is kept and extended with '&', '^' is encoded as %5E, and the fragment
        // is dropped.
        assertEquals("https://assets.example/a/1?v=2&~image_size=30x40%5E",
                ImageUrls.imageSizeUrl("https://assets.example/a/1?v=2#top", 30, 40));
    }

    @Test
    public void nonPositiveSizeReturnsUrlUnchanged() {
        // A zero width returns the input untouched, fragment included.
        assertEquals("https://assets.example/a/1#top", ImageUrls.resizeUrl("https://assets.example/a/1#top", 0, 100));
    }

    @Test
    public void emptyUrlGivesEmptyString() {
        // A null URL yields an empty string rather than null.
        assertEquals("", ImageUrls.imageSizeUrl(null, 30, 40));
    }
}
