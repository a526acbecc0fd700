/*
 * Checks that TADWeight, built from a weight frame's sign, stability, gross or net, number and
 * unit, formats the number with its own decimals and the unit in lower case and converts to grams,
 * and that an unreadable number or unknown unit marks it invalid.
 */
package com.elveria.tsscale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TADWeightTest {

    @Test
    public void readingIsParsedAndFormattedWithItsSignDecimalsAndUnit() {
        TADWeight positive = new TADWeight("+", "ST", "GS", "001.250", "kg");
        assertEquals(" 1.250kg", positive.getWeightString());
        assertTrue(positive.isStable());
        assertFalse(positive.isTared());
        assertEquals(1250.0, positive.getWeightInGram(), 1e-9);

        // The "-" sign and "NT" give a negative tared weight; "0010.50" keeps its two decimals and
        // "LB" becomes "lb".
        TADWeight negative = new TADWeight("-", "US", "NT", "0010.50", "LB");
        assertEquals("-10.50lb", negative.getWeightString());
        assertFalse(negative.isStable());
        assertTrue(negative.isTared());
        assertEquals(-10.5 * TADWeight.POUND, negative.getWeightInGram(), 1e-9);

        TADWeight whole = new TADWeight("+", "ST", "GS", "0000012", "g");
        assertEquals(" 12g", whole.getWeightString());
        // the read thread cuts a two-character unit field
        assertEquals(" 12g", new TADWeight("+", "ST", "GS", "0000012", "g ").getWeightString());
    }

    @Test
    public void unknownNumberOrUnitIsInvalidAndShownRaw() {
        TADWeight weight = new TADWeight("+", "ST", "GS", "--OL---", "kg");
        assertFalse(weight.isValidWeight());
        assertEquals("--OL---", weight.getWeightString());

        // An unknown unit makes the weight invalid, and only the raw number is shown.
        TADWeight unknownUnit = new TADWeight("+", "ST", "GS", "001.250", "t ");
        assertFalse(unknownUnit.isValidWeight());
        assertEquals("001.250", unknownUnit.getWeightString());
    }
}
