/*
 * Update whose object deserializes as an Achievement, chosen for WebViewTile.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.user.Achievement;

public final class WebViewTileUpdate extends Update<Achievement> {
}
