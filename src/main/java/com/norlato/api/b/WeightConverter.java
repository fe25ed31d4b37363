/*
 * Converts a Weight between grams, kilograms, pounds and stone by multiplying its value by a fixed
 * factor chosen from a nested switch on the source and target units. A request for the same unit
 * returns the original object rather than a copy; every other pair creates a new Weight in the
 * target unit. The factors rest on 453.59237 grams per pound and 14 pounds per stone, so, for
 * example, stone to grams is 14 × 453.59237 = 6350.29318.
 */
package com.norlato.api.b;

import com.norlato.api.Weight;

/**
 * Converts weight from one unit to another
 */
public class WeightConverter {

    public static Weight convert(final Weight fromWeight, final Weight.WeightUnits toUnit) {
        // Starts at 1, so a unit pair that no inner case matches keeps its value but is still
        // labelled with toUnit.
        double convertedWeight = 1;

        // fromWeight and its units must be non-null, and so must toUnit in the inner switches,
        // because switching on a null enum throws NullPointerException.
        switch (fromWeight.getUnits()) {
            case GRAMS:
                switch (toUnit) {
                    case GRAMS:
                        return fromWeight;
                    case KG:
                        convertedWeight = 0.001;
                        break;
                    case LBS:
                        // Grams to pounds is 1 / 453.59237.
                        convertedWeight = 0.002_204_622_621_848_776d;
                        break;
                    case STONE:
                        convertedWeight = 1.574_730_444_177_697_2E-4;
                        break;
                }

                break;
            case LBS:
                switch (toUnit) {
                    case GRAMS:
                        convertedWeight = 453.592_37d;
                        break;
                    case KG:
                        convertedWeight = 0.453_592_37d;
                        break;
                    case LBS:
                        return fromWeight;
                    case STONE:
                        // Pounds to stone is 1 / 14.
                        convertedWeight = 0.071_428_571_428_571_44d;
                        break;
                }

                break;
            case STONE:
                switch (toUnit) {
                    case GRAMS:
                        convertedWeight = 6_350.293_18d;
                        break;
                    case KG:
                        convertedWeight = 6.350_293_179_999_999_5d;
                        break;
                    case LBS:
                        convertedWeight = 13.999_999_999_999_998d;
                        break;
                    case STONE:
                        return fromWeight;
                }
                break;
            case KG:
                switch (toUnit) {
                    case GRAMS:
                        convertedWeight = 1_000;
                        break;
                    case KG:
                        return fromWeight;
                    case LBS:
                        convertedWeight = 2.204_622_621_848_775_7;
                        break;
                    case STONE:
                        convertedWeight = 0.157_473_044_417_769_71;
                        break;
                }
                break;
        }

        // For example, 10 stone to kilograms is 10 × 6.3502931799999995 ≈ 63.50 kg. The factors
        // are doubles, so a round trip such as kilograms to pounds and back may not return the
        // exact starting value.
        return new Weight(fromWeight.getValue() * convertedWeight, toUnit);
    }

}
