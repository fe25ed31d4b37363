/*
 * Builds 12-byte ids from the current second, a machine part, a process part and a counter, and
 * prints them as hex. Static state shared by all instances supplies the machine and process parts,
 * which initialize may replace. Each constructor call copies the current values, so later changes
 * never alter existing ids.
 */
package com.norlato.core.utils;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * A 12-byte identifier in the layout of a BSON ObjectId, written as 24 lower-case hex digits:
 * </p>
 *
 * <ul>
 * <li>4 bytes: seconds since the epoch, big-endian;</li>
 * <li>3 bytes: machine identifier, taken from the Android ID;</li>
 * <li>2 bytes: process identifier;</li>
 * <li>3 bytes: a counter that starts at a random value.</li>
 * </ul>
 *
 * <p>
 * Call {@link #initialize(String, int)} once at start-up; until then the machine and process parts
 * are random.
 * </p>
 */
public final class ObjectId
{
    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
    private static final SecureRandom random = new SecureRandom();
    /**
     * The random start makes counters of separate processes unlikely to line up. getAndIncrement
     * gives each id its own value across threads.
     */
    private static final AtomicInteger counter = new AtomicInteger( random.nextInt() );

    /**
     * volatile, so values written by initialize on one thread are seen by constructors on others.
     * It is masked to the 24 bits the layout stores.
     */
    private static volatile int machineIdentifier = random.nextInt() & 0x00ffffff;
    private static volatile short processIdentifier = ( short ) random.nextInt();

    private final int timestamp;
    private final int machine;
    private final short process;
    private final int count;

    /**
     * Creates a new id for the current time.
     */
    public ObjectId()
    {
        this.timestamp = ( int ) ( System.currentTimeMillis() / 1000 );
        this.machine = machineIdentifier;
        this.process = processIdentifier;
        // Only the low 24 bits are kept, so the count wraps after 16,777,216 ids. The counter's
        // own int overflow does not matter once the value is masked.
        this.count = counter.getAndIncrement() & 0x00ffffff;
    }

    /**
     * Sets the machine and process parts of the ids made from now on.
     *
     * @param androidId the device's Android ID; its hash gives the machine part.
     * @param pid the process id.
     */
    public static void initialize( String androidId, int pid )
    {
        if ( androidId != null )
        {
            // Takes the low 24 bits of the string hash. A null ID keeps the current random machine
            // part.
            machineIdentifier = androidId.hashCode() & 0x00ffffff;
        }
        // The cast keeps the low 16 bits: pid 70000 becomes 4464.
        processIdentifier = ( short ) pid;
    }

    /**
     * @return the 12 bytes of this id.
     */
    public byte[] toByteArray()
    {
        return new byte[]{
                ( byte ) ( timestamp >> 24 ),
                ( byte ) ( timestamp >> 16 ),
                ( byte ) ( timestamp >> 8 ),
                ( byte ) timestamp,
                ( byte ) ( machine >> 16 ),
                ( byte ) ( machine >> 8 ),
                ( byte ) machine,
                ( byte ) ( process >> 8 ),
                ( byte ) process,
                ( byte ) ( count >> 16 ),
                ( byte ) ( count >> 8 ),
                ( byte ) count
        };
    }

    /**
     * @return the id as 24 lower-case hex digits.
     */
    @Override
    public String toString()
    {
        byte[] bytes = toByteArray();
        char[] chars = new char[bytes.length * 2];
        for ( int i = 0; i < bytes.length; i++ )
        {
            // Bytes are signed, so masking after the shift is needed. Byte 0xAB is -85, -85 >> 4
            // is -6, and -6 & 0x0f is 10, giving 'a'; the low half, 0xB, gives 'b'.
            chars[i * 2] = HEX_DIGITS[( bytes[i] >> 4 ) & 0x0f];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0x0f];
        }
        return new String( chars );
    }

    @Override
    public boolean equals( Object o )
    {
        if ( this == o )
        {
            return true;
        }
        if ( !( o instanceof ObjectId ) )
        {
            return false;
        }
        ObjectId other = ( ObjectId ) o;
        // Compares the same four fields that toByteArray writes. hashCode combines the same
        // fields, so the two stay consistent.
        return timestamp == other.timestamp && machine == other.machine && process == other.process
               && count == other.count;
    }

    @Override
    public int hashCode()
    {
        int result = timestamp;
        result = 31 * result + machine;
        result = 31 * result + process;
        result = 31 * result + count;
        return result;
    }
}
