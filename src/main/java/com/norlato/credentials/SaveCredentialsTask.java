/*
 * Saves an account id and password through the Google Play services Credentials API. The
 * constructor asks the GoogleApiTask base for that API alone, and buildRequest builds a Credential
 * from the two stored strings and returns the pending save result typed as Status.
 */
package com.norlato.credentials;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

final class SaveCredentialsTask extends GoogleApiTask<Status> {

	private final String accountId;
	private final String password;

	SaveCredentialsTask(String accountId, String password) {
		super(Status.class, Collections.singletonList(Auth.CREDENTIALS_API), Collections.emptyList());
		this.accountId = accountId;
		this.password = password;
	}

	@Override
	protected PendingResult<Status> buildRequest(GoogleApiClient client) {
		Credential credential = new Credential.Builder(accountId)
				.setPassword(password)
				.build();
		return Auth.CredentialsApi.save(client, credential);
	}

	@Override
	protected String getName() {
		return "SaveGoogleCredentialsTask";
	}
}
