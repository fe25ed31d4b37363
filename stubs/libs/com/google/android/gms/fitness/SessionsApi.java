// Stand-in for Google Fit (not served here): the sessions calls made through a connected GoogleApiClient.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.request.SessionInsertRequest;

public interface SessionsApi {
    PendingResult<Status> insertSession(GoogleApiClient client, SessionInsertRequest request);
}
