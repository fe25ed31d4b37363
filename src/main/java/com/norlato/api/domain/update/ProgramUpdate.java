/*
 * Update whose object deserializes as a UserProgram, chosen for UserProgram.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.program.UserProgram;

public final class ProgramUpdate extends Update<UserProgram> {
}
