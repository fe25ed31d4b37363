/*
 * Update whose object deserializes as a User, chosen for User.
 */
package com.norlato.api.domain.update;

import com.norlato.api.domain.user.User;

public final class UserUpdate extends Update<User> {
}
