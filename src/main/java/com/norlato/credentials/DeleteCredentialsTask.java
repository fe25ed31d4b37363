/*
 * Deletes one saved Smart Lock password credential as a GoogleApiTask. The base class connects a
 * client with only the Credentials API and no extra scopes, calls buildRequest, waits up to 30
 * seconds for the Status and disconnects. The credential to delete is rebuilt from the stored
 * account ID and password, with no account type set.
 */
package com.norlato.credentials;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

/** Deletes Google Smartlock credentials */
final class DeleteCredentialsTask extends GoogleApiTask<Status>
{
    private final String accountId;
    private final String password;

    /**
     * @param accountId  the accountId of the credential to delete
     * @param password  the password of the credential to delete
     */
    DeleteCredentialsTask(final String accountId, final String password)
    {
        // The Status class is passed so that the task base can type the result it returns.
        super(Status.class, Collections.singletonList(Auth.CREDENTIALS_API), Collections.<Scope>emptyList());
        this.accountId = accountId;
        this.password = password;
    }

    @Override protected PendingResult<Status> buildRequest(final GoogleApiClient client)
    {
        Credential credential = new Credential.Builder(accountId).setPassword(password).build();
        return Auth.CredentialsApi.delete(client, credential);
    }

    @Override protected String getName()
    {
        return "DeleteCredentialsTask";
    }
}
