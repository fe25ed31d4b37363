// Stand-in for Google Fit (not served here): the configuration calls made through a connected GoogleApiClient.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface ConfigApi {
    /** Revokes the app's Google Fit access. */
    PendingResult<Status> disableFit(GoogleApiClient client);
}
