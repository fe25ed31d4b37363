/*
 * Update whose object deserializes as an AppConfig, chosen for Config.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.AppConfig;

public final class ConfigUpdate extends Update<AppConfig> {
}
