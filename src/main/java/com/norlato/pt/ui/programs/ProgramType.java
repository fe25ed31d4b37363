/*
 * Maps a program id string to the drawable resources used to display that program, including a
 * gender-specific background chosen from a map held by each constant. fromId is the entry point:
 * it scans the constants for an exact id match and returns the constant, whose getters then supply
 * the resources.
 */
package com.norlato.pt.ui.programs;

import com.norlato.api.domain.user.Gender;
import com.norlato.pt.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * ProgramType operates as an enumeration of static program types which provide a way to handle related display properties.
 */
public enum ProgramType {
    /**
     * fromId matches each id string exactly; the second and third arguments fill the gender map,
     * and the last is the resource that getBackground returns.
     */
    DAILY_DOSE("517f138454550752fe000005", R.drawable.daily_dose_male, R.drawable.daily_dose_female,
               R.drawable.ic_daily_dose, R.drawable.gradient_daily_dose, R.drawable.daily_dose),
    GET_MOVING("5090a503169cb8e9a2000002", R.drawable.get_moving_male, R.drawable.get_moving_female,
               R.drawable.ic_get_moving, R.drawable.gradient_get_moving, R.drawable.get_moving),
    GET_STRONG("5101b0005455075ddf000003", R.drawable.get_strong_male, R.drawable.get_strong_female,
               R.drawable.ic_get_strong, R.drawable.gradient_get_strong, R.drawable.get_strong),
    GET_LEAN("5101b0265455075ddf000004", R.drawable.get_lean_male, R.drawable.get_lean_female, R.drawable.ic_get_lean,
             R.drawable.gradient_get_lean_xml, R.drawable.get_lean);

    private final String                     id;
    private final int                        bigIconRes;
    private final int                        background;
    /**
     * Each constant fills its own map in the constructor with exactly two entries, MALE and
     * FEMALE.
     */
    private final Map<Gender, Integer>       backgroundMap        = new HashMap<>();
    private final int                        backgroundGradient;

    ProgramType(String id, int maleBackgroundRes, int femaleBackgroundRes, int bigIconRes, int backgroundGradient,
                int background) {
        this.id = id;
        this.bigIconRes = bigIconRes;
        this.backgroundGradient = backgroundGradient;
        backgroundMap.put(Gender.MALE, maleBackgroundRes);
        backgroundMap.put(Gender.FEMALE, femaleBackgroundRes);
        this.background = background;
    }

    public int getBackgroundRes(Gender forGender) {
        // A gender with no entry, including null, gets the male or female background at random;
        // since each call makes a new Random, repeated calls for such a gender can return
        // different resources.
        return backgroundMap.containsKey(forGender) ? backgroundMap.get(forGender) :
               new Random().nextBoolean() ? backgroundMap.get(Gender.MALE) : backgroundMap.get(Gender.FEMALE);
    }

    public int getBackground() {
        return background;
    }

    public static ProgramType fromId(String id) {
        if (id != null) {
            for (ProgramType type : ProgramType.values()) {
                if (id.equals(type.id)) {
                    return type;
                }
            }
        }

        // A null id or an id with no match returns null, so callers must check the result before
        // calling its getters.
        return null;
    }
}
