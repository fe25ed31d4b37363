/*
 * Checks the text form of ObjectId: 24 lowercase hex digits made of a seconds timestamp, a machine
 * part, a process part and a counter, in that order.
 */
package com.norlato.api;

import com.norlato.core.utils.ObjectId;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Ids sent with analytics events, sessions and installations use the BSON ObjectId layout.
 */
public class ObjectIdTest {

    @Test
    public void idIs24HexDigitsStartingWithEpochSeconds() {
        long before = System.currentTimeMillis() / 1000;
        String id = new ObjectId().toString();
        long after = System.currentTimeMillis() / 1000;

        assertTrue(id, id.matches("[0-9a-f]{24}"));
        // The first 8 hex digits are the creation time in seconds, which must lie between the
        // clock reads taken before and after.
        long seconds = Long.parseLong(id.substring(0, 8), 16);
        assertTrue(seconds >= before && seconds <= after);
    }

    @Test
    public void machineAndProcessPartsComeFromInitialize() {
        ObjectId.initialize("android-id", 0x1234);
        String id = new ObjectId().toString();

        // The machine part is the low 24 bits of the string's hashCode as 6 hex digits; the
        // process part is the number given, so 0x1234 prints as 1234.
        assertEquals(String.format("%06x", "android-id".hashCode() & 0xffffff), id.substring(8, 14));
        assertEquals("1234", id.substring(14, 18));
    }

    @Test
    public void consecutiveIdsDifferInTheCounter() {
        String first = new ObjectId().toString();
        String second = new ObjectId().toString();

        // The counter is the last 6 hex digits and grows by one per id; the mask makes ffffff
        // followed by 000000 pass as well.
        assertEquals((Integer.parseInt(first.substring(18), 16) + 1) & 0xffffff, Integer.parseInt(second.substring(18), 16));
    }
}
