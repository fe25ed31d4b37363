/*
 * Read-only enrollment record parsed by Gson. current and completed stay false when their keys are
 * absent, and program stays null if the JSON omits it.
 */
package com.norlato.api.domain.program;

/**
 * A user's enrollment in a program: the program and whether it is the user's current one and
 * whether it is completed.
 */
public final class UserProgram {

    private Program program;

    private boolean current;

    private boolean completed;

    public Program getProgram() {
        return program;
    }

    public boolean isCurrent() {
        return current;
    }

    public boolean isCompleted() {
        return completed;
    }
}
