package com.norlato.utils;

import com.norlato.api.Weight;
import com.norlato.api.domain.Length;
import com.norlato.core.AppLocale;

import java.util.Locale;

public class UnitsUtils
{
	/**
	 * Get Weight unit by user's current locale.
	 *
	 * @return Weight units to use, based on user's locale
	 */
	public static Weight.WeightUnits getWeightUnits()
	{
		Locale locale = AppLocale.getSystemLocale();

		// Locale.equals compares language and country, so only en_US matches; Locale("es", "US")
		// falls through to KG.
		if (locale.equals(Locale.US))
		{
			return Weight.WeightUnits.LBS;
		}
		else if (locale.equals(Locale.UK))
		{
			// Only en_GB gets stone. Lengths for that locale still use CM.
			return Weight.WeightUnits.STONE;
		}
		else
		{
			return Weight.WeightUnits.KG;
		}
	}

	/**
	 * Get Length unit by user's current locale.
	 *
	 * @return Length units to use, based on user's locale
	 */
	public static Length.LengthUnits getLengthUnits()
	{
		Locale locale = AppLocale.getSystemLocale();

		return locale.equals(Locale.US) ? Length.LengthUnits.FEET : Length.LengthUnits.CM;
	}
}
