/*
 * Persists a single distinct id string in its own preferences file. ensureDistinctId creates an
 * ObjectId-based id only when none is stored and announces it with a local broadcast.
 * setDistinctId overwrites the id without broadcasting; ApplicationState.setUser uses it to adopt
 * the user's id.
 */
package com.norlato.state;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.norlato.core.CoreApplication;
import com.norlato.core.broadcast.BroadcastHelper;
import com.norlato.core.utils.ObjectId;

public final class DistinctIdStorage {

    private static final SharedPreferences prefs = CoreApplication.getInstance().getSharedPreferences("norlato-distinct_id", Context.MODE_PRIVATE);

    public static DistinctIdStorage getInstance() {
        return InstanceHolder.instance;
    }

    private DistinctIdStorage() {

    }

    public void ensureDistinctId() {
        // getDistinctId is null only when no id has ever been stored.
        if (getDistinctId() == null) {
            // Generate a new Distinct ID
            setDistinctId(new ObjectId().toString());

            // Broadcast that a new ID has been generated
            BroadcastHelper.sendLocalBroadcast(new Intent("DistinctIdStorage.ACTION_DISTINCT_ID_GENERATED"));
        }
    }

    public String getDistinctId() {
        return prefs.getString("DISTINCT_ID", null);
    }

    public void setDistinctId(String distinctId) {
        // apply() writes to disk in the background, but the new value is visible to getDistinctId
        // at once.
        prefs.edit().putString("DISTINCT_ID", distinctId).apply();
    }

    private static class InstanceHolder {
        public static DistinctIdStorage instance = new DistinctIdStorage();
    }
}
