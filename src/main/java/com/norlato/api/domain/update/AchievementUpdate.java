/*
 * Update whose object deserializes as an Achievement, chosen for UserAchievement.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.user.Achievement;

public final class AchievementUpdate extends Update<Achievement> {
}
