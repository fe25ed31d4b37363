// Stand-in for Play services' credentials API (Smart Lock): the calls made through a connected GoogleApiClient.
package com.google.android.gms.auth.api.credentials;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface CredentialsApi {
    /** Answers the credential saved for the app, or a status without one. */
    PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request);

    /** Keeps the credential on the device for the app. */
    PendingResult<Status> save(GoogleApiClient client, Credential credential);

    /** Removes the app's saved credential with the same id. */
    PendingResult<Status> delete(GoogleApiClient client, Credential credential);
}
