/*
 * Holds either a value, which may be null, or an error, and is built only through its two
 * factories.
 */
package com.norlato.core.utils;

/**
 * A value that may be absent, or an error in its place. Lets a stream carry "no value" and
 * failures as items, which RxJava does not allow for {@code null}.
 *
 * @param <T> the type of the value.
 */
public final class Optional<T>
{
    private final T value;
    /**
     * Null unless created by ofError. Both an absent value and an error leave the value null, so
     * callers must check this field to tell them apart.
     */
    private final Throwable error;

    private Optional( T value, Throwable error )
    {
        this.value = value;
        this.error = error;
    }

    /**
     * @return an optional holding the value, which may be {@code null}.
     */
    public static <T> Optional<T> ofNullable( T value )
    {
        return new Optional<>( value, null );
    }

    /**
     * @return an optional with no value, holding the error that took its place.
     */
    public static <T> Optional<T> ofError( Throwable error )
    {
        // ofError(null) gives the same state as ofNullable(null).
        return new Optional<>( null, error );
    }

    /**
     * @return the value, or {@code null} when absent.
     */
    public T getValue()
    {
        return value;
    }

    /**
     * @return the error, or {@code null} when there is none.
     */
    public Throwable getError()
    {
        return error;
    }
}
