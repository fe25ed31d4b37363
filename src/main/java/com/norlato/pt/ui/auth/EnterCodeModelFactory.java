/*
 * A Parcelable contract for creating an MfaLoginModel, so implementations can travel in a Bundle
 * or Intent.
 */
package com.norlato.pt.ui.auth;

import android.os.Parcelable;

import com.norlato.pt.ui.utils.login.mfa.MfaLoginModel;

public interface EnterCodeModelFactory extends Parcelable {

    MfaLoginModel createMfaModel();
}
