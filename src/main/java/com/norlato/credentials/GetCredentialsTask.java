/*
 * Requests the user's saved Smart Lock credentials through the GoogleApiTask flow, which connects
 * a Credentials API client, awaits the CredentialRequestResult for up to 30 seconds and
 * disconnects.
 */
package com.norlato.credentials;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.CredentialRequest;
import com.google.android.gms.auth.api.credentials.CredentialRequestResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;

import java.util.Collections;

/** Gets Google Smartlock credentials */
final class GetCredentialsTask extends GoogleApiTask<CredentialRequestResult>
{
    GetCredentialsTask()
    {
        super(CredentialRequestResult.class, Collections.singletonList(Auth.CREDENTIALS_API), Collections.<Scope>emptyList());
    }

    @Override protected PendingResult<CredentialRequestResult> buildRequest(final GoogleApiClient client)
    {
        // Only password sign-in is enabled; no other account types are added to the request.
        CredentialRequest request = new CredentialRequest.Builder().setPasswordLoginSupported(true).build();
        return Auth.CredentialsApi.request(client, request);
    }

    @Override protected String getName()
    {
        // This is the name reported to the task base class, not the class name.
        return "GetGoogleCredentialsTask";
    }
}
