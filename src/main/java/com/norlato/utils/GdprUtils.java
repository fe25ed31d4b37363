/*
 * Works out which GDPR notification categories still need the user's consent. Only a fixed set of
 * categories, filled once in a static block, is checked against the status attributes.
 */
package com.norlato.utils;

import com.norlato.api.domain.user.GdprCategory;
import com.norlato.api.domain.user.GdprData;
import com.norlato.api.domain.user.GdprStatus;
import com.norlato.api.domain.user.GdprStatusAttributes;

import java.util.HashSet;
import java.util.Set;

public class GdprUtils
{
	// Build the set of categories of interest
	private static Set<GdprCategory> categories = new HashSet<>();
	static
	{
		// Only these two categories are ever reported; a category missing here is never checked,
		// whatever the attributes say.
		categories.add(GdprCategory.CONSENT_REAFFIRMATION);
		categories.add(GdprCategory.SETTINGS_CHECKUP);
	}

	// Compile category set of pending GDPR notifications
	public static Set<GdprCategory> getPendingCategories(GdprData gdpr)
	{
		Set<GdprCategory> pending = new HashSet<>();
		// Any null along data, status or attributes yields an empty set rather than null. For
		// example, attributes requiring only SETTINGS_CHECKUP give {SETTINGS_CHECKUP}.
		if (gdpr != null)
		{
			GdprStatus gdprStatus = gdpr.getGdprStatus();
			if (gdprStatus != null)
			{
				GdprStatusAttributes attributes = gdprStatus.getAttributes();
				if (attributes != null)
				{
					for (GdprCategory category : categories)
					{
						if (attributes.requiresConsent(category))
						{
							pending.add(category);
						}
					}
				}
			}
		}

		return pending;
	}
}
