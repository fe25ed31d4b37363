package com.norlato.core.collections;

import java.util.ArrayList;
import java.util.List;

public final class ListFilters {
    public interface Predicate<T> {
        boolean test(T t);
    }

    /**
     * Returns a new list with the items that satisfy the predicate, in their original order.
     */
    public static <T> List<T> filter(List<T> items, Predicate<T> predicate) {
        // This always returns a new list and leaves the input untouched. An empty input gives an
        // empty list, and null items are passed to the predicate.
        List<T> result = new ArrayList<T>();

        for (T item: items) {
            if (predicate.test(item)) {
                result.add(item);
            }
        }

        return result;
    }
}
