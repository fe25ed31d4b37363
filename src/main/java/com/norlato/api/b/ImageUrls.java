/*
 * Adds resize hints to image URLs as extra query parameters: resizeUrl appends ~effect=resize,WxH
 * and imageSizeUrl appends ~image_size=WxH^. Both pass through appendQueryParam and
 * withQueryParams, which rebuild the URL from its scheme, authority, path and existing query and
 * then append the new pair with Android's Uri.Builder. A width or height that is not positive
 * returns the URL untouched, while a null or empty URL gives an empty string.
 */
package com.norlato.api.b;

import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Appends image size and effect query parameters to image urls
 */
public class ImageUrls {

    public static String resizeUrl(final String url,
                                   final int newWidth,
                                   final int newHeight) {

        // Both sizes must be positive; a width of 0, for example, returns the input URL unchanged,
        // even when that URL is null.
        return (newWidth <= 0 || newHeight <= 0) ? url :
                  appendQueryParam(
                          url,
                          "~effect",
                          String.format(
                                  Locale.US,
                                  "resize,%sx%s", //NON-NLS
                                  newWidth,
                                  newHeight));
    }

    public static String imageSizeUrl(final String url,
                                      final int newWidth,
                                      final int newHeight) {

        // The ^ is appended after formatting, so 300 by 200 gives the value 300x200^, which
        // appendQueryParameter then percent-encodes.
        return (newWidth <= 0 || newHeight <= 0) ? url :
                appendQueryParam(
                        url,
                        "~image_size",
                        String.format(
                                Locale.US,
                                "%sx%s", //NON-NLS
                                newWidth,
                                newHeight).concat("^"));//NON-NLS
    }

    /**
     * Wraps a single pair in a map so that both public methods share withQueryParams.
     */
    private static String appendQueryParam(final String url,
                                          final String key,
                                          final String value) {

        final Map<String, String> queryParams = new HashMap<>();
        queryParams.put(key, value);
        return withQueryParams(url, queryParams);
    }

    private static String withQueryParams(final String url, final Map<String, String> queryParams) {
        // Stays empty for a null or empty URL, so this path returns "" where the size check above
        // returns the input as it is.
        String resized = "";
        if (!TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            final Uri.Builder ub = new Uri.Builder();
            // Only scheme, authority, path and query are copied, so any fragment in the input is
            // missing from the result; the encoded forms are copied so existing escapes are not
            // encoded a second time.
            ub.scheme(uri.getScheme()).encodedAuthority(uri.getEncodedAuthority()).encodedPath(uri.getEncodedPath()).encodedQuery(
                    uri.getEncodedQuery());

            // Pairs are appended after the existing query, so a key that is already present is
            // added again rather than replaced.
            for (final Map.Entry<String, String> queryParam : queryParams.entrySet()) {
                ub.appendQueryParameter(queryParam.getKey(), queryParam.getValue());
            }
            resized = ub.build().toString();
        }
        return resized;
    }

}
