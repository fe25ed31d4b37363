/*
 * Pairs a name with a rank; the one-argument constructor sets the rank to -1.
 */
package com.norlato.music;

class SourceKey {

    private final String name;
    private final int rank;

    SourceKey(String name, int rank) {
        this.name = name;
        this.rank = rank;
    }

    SourceKey(String name) {
        this(name, -1);
    }

    public String getName() {
        return name;
    }

}
