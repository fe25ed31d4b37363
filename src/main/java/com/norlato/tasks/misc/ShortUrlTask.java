/*
 * Asks the short-URL API to shorten one long URL for the logged-in user, returning the API's
 * string result. canExecute requires a login, then execute reads the current auth session and
 * distinct id and passes both with the URL to the API.
 */
package com.norlato.tasks.misc;

import com.norlato.api.domain.auth.LoginResponse;
import com.norlato.api.exception.NorlaToApiException;
import com.norlato.api.exception.NetworkException;
import com.norlato.api.ShortUrlApi;
import com.norlato.state.ApplicationState;
import com.norlato.state.DistinctIdStorage;
import com.norlato.tasks.CacheableTask;

public class ShortUrlTask extends CacheableTask
{
	private final String longUrl;

	public ShortUrlTask(String longUrl)
	{
		super(String.class, false);
		this.longUrl = longUrl;
	}

	@Override
	protected boolean canExecute()
	{
		return ApplicationState.getInstance().isLoggedIn();
	}

	@Override
	protected Object execute() throws NorlaToApiException, NetworkException
	{
		return fetchShortUrl();
	}

	protected String fetchShortUrl() throws NorlaToApiException, NetworkException
	{
		// Session and distinct id are read when the task runs, not when it is built, so they
		// reflect the state current at execution.
		LoginResponse loginResponse = ApplicationState.getInstance().getAuthSession();
		String distinctId = DistinctIdStorage.getInstance().getDistinctId();
		return ShortUrlApi.getInstance().shortenUrl(loginResponse, distinctId, longUrl);
	}

	@Override
	protected String getName()
	{
		return String.format("GetShortUrlTask[longUrl=%s]", longUrl);
	}
}
