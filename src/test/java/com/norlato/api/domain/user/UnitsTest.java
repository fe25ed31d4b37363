/*
 * Checks the user unit types (Weight, Height, UnitSystem) and the separate com.norlato.api.Weight,
 * Length and FitbitUnitSystem: formatting, conversion, equality and locale defaults. Server values
 * are held in US units (inches and pounds) and converted into the user's system. Tests that change
 * the JVM locale rely on restoreLocale to undo it.
 */
package com.norlato.api.domain.user;

import android.app.Application;
import android.content.Context;

import com.norlato.api.domain.Length;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UnitsTest {

    /**
     * The default locale is captured when the test instance is created, before any test changes
     * it.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        // Runs after every test, failed ones included, so a changed locale never leaks into later
        // tests.
        Locale.setDefault(defaultLocale);
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    @Test
    public void weightIsFormattedWithOneDecimalInItsUnit() {
        // One decimal is shown with the unit's label, so 68.04 kg prints as "68.0 kg".
        assertEquals("150.0 lbs", new Weight(150f, UnitSystem.US).format(context()));
        assertEquals("68.0 kg", new Weight(68.04f, UnitSystem.METRIC).format(context()));
    }

    @Test
    public void heightIsFormattedAsFeetAndInchesOrWholeCentimetres() {
        // Inches are split into feet and truncated inches, so 70.9 gives 5 ft and 10.9, shown as
        // 10 in; centimetres are truncated too, so 177.9 gives 177.
        assertEquals("5 ft 10 in", new Height(70.9f, UnitSystem.US).format(context()));
        assertEquals("177 cm", new Height(177.9f, UnitSystem.METRIC).format(context()));
    }

    @Test
    public void unitSystemNamesFollowDeclarationOrder() {
        // Display names follow the enum's declaration order, US first and then METRIC.
        assertArrayEquals(new String[]{"Imperial", "Metric"}, UnitSystem.getDisplayNames(context()));
    }

    @Test
    public void weightConvertsBetweenPoundsAndKilograms() {
        // 150 lbs gives about 68.04 kg, and 70 kg gives about 154.32 lbs.
        assertEquals(68.04f, new Weight(150f, UnitSystem.US).convertTo(UnitSystem.METRIC).getValue(), 0.01f);
        assertEquals(154.32f, new Weight(70f, UnitSystem.METRIC).convertTo(UnitSystem.US).getValue(), 0.01f);
    }

    @Test
    public void inchesToCentimetresIsRoundedButNotTheReverse() {
        // 70 in times 2.54 is 177.8, rounded to exactly 178 cm; 178 cm divided by 2.54 is about
        // 70.08 in and stays unrounded.
        assertEquals(178f, new Height(70f, UnitSystem.US).convertTo(UnitSystem.METRIC).getValue(), 0f);
        assertEquals(70.08f, new Height(178f, UnitSystem.METRIC).convertTo(UnitSystem.US).getValue(), 0.01f);
    }

    @Test
    public void convertingToTheSameSystemReturnsTheSameObject() {
        Weight weight = new Weight(150f, UnitSystem.US);
        // Converting into the current system returns the same instance, not a copy.
        assertSame(weight, weight.convertTo(UnitSystem.US));
    }

    @Test
    public void equalityTreatsMissingSystemAsServerSystem() {
        // A null unit system counts as US, the server's system, for equality.
        assertEquals(new Height(70f, UnitSystem.US), new Height(70f, null));
    }

    @Test
    public void defaultUnitSystemFollowsLocaleCountry() {
        // US locale gives US; Germany gives METRIC.
        Locale.setDefault(Locale.US);
        assertEquals(UnitSystem.US, UnitSystem.detectDefault());
        Locale.setDefault(Locale.GERMANY);
        assertEquals(UnitSystem.METRIC, UnitSystem.detectDefault());
    }

    @Test
    public void userValuesAreReadAsServerUnitsAndShownInTheUserSystem() throws Exception {
        User user = com.norlato.api.a.JsonHelper.fromJson(
                "{\"height\":70,\"weight\":150,\"unit_system\":\"metric\"}", User.class);

        // The user's height 70 and weight 150 are read as inches and pounds and shown in metric:
        // 178 cm and about 68.04 kg.
        assertEquals(178f, Height.fromUser(user).getValue(), 0f);
        assertEquals(68.04f, Weight.fromUser(user).getValue(), 0.01f);
    }

    @Test
    public void unitWeightConvertsThroughStone() {
        // This Weight is the com.norlato.api type with its own units; 10 stone is 140 lbs and
        // about 63.503 kg.
        com.norlato.api.Weight stone = new com.norlato.api.Weight(10, com.norlato.api.Weight.WeightUnits.STONE);

        assertEquals(140.0, stone.convertTo(com.norlato.api.Weight.WeightUnits.LBS).getValue(), 1e-9);
        assertEquals(63.503, stone.convertTo(com.norlato.api.Weight.WeightUnits.KG).getValue(), 1e-3);
    }

    @Test
    public void lengthConvertsFeetToCentimetres() {
        // At 30.48 cm per foot, 6 ft is 182.88 cm, and the reverse conversion gives back exactly
        // 6.
        assertEquals(182.88, new Length(6, Length.LengthUnits.FEET).convertTo(Length.LengthUnits.CM).getValue(), 1e-9);
        assertEquals(6.0, new Length(182.88, Length.LengthUnits.CM).convertTo(Length.LengthUnits.FEET).getValue(), 1e-9);
    }

    @Test
    public void fitbitUnitSystemFollowsUnits() {
        // Feet give EN_US and stone gives EN_GB, while kilograms fall back to DEFAULT.
        assertEquals(FitbitUnitSystem.EN_US, FitbitUnitSystem.fromLengthUnits(Length.LengthUnits.FEET));
        assertEquals(FitbitUnitSystem.EN_GB, FitbitUnitSystem.fromWeightUnits(com.norlato.api.Weight.WeightUnits.STONE));
        assertEquals(FitbitUnitSystem.DEFAULT, FitbitUnitSystem.fromWeightUnits(com.norlato.api.Weight.WeightUnits.KG));
    }
}
