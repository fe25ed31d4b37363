/*
 * Holds the User returned by a login; EmailLoginService leaves it null.
 */
package com.norlato.pt.ui.utils.login;

import com.norlato.api.domain.user.User;

class LoginResult2 {
    User user;
}
