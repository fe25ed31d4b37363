// Stand-in for Play services' credentials API (Smart Lock): the answer to a credential request.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.Result;

public interface CredentialRequestResult extends Result {
    /** The credential found, or null when the status is not a success. */
    Credential getCredential();
}
