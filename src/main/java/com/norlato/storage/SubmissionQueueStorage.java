/*
 * Persists a per-profile queue of ApiEntity objects as one JSON array in SecureStorage, under the
 * key prefix + profileId, and reads it back. Each array element wraps an entry as an object with
 * entryType, a key of entryTypes, and entry, the Gson tree of the object. The Date serializer used
 * for saving pairs with the deserializer used for loading so dates round-trip. Both directions log
 * and skip single bad entries instead of failing the whole list.
 */
package com.norlato.storage;

import android.text.TextUtils;

import com.norlato.api.a.DateDeserializer;
import com.norlato.api.a.DateSerializer;
import com.norlato.api.domain.ApiEntity;
import com.norlato.api.domain.purchase.PurchaseResult;
import com.norlato.api.domain.session.SessionComponentResult;
import com.norlato.api.domain.session.SessionResult;
import com.norlato.core.logging.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tools for save and load submission entries
 */
public final class SubmissionQueueStorage {
    /**
     * Save list of submission entries to the secure storage
     */
    public static void saveEntries(String profileId, List<ApiEntity> entries) {
        // A null profile writes nothing, leaving any stored queue as it was.
        if (profileId == null) {
            Logger.warning(TAG, "Unable to save submission entries: incorrect user");
            return;
        }

        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateSerializer());
            Gson gson = gsonBuilder.create();

            JsonArray array = new JsonArray();
            for (ApiEntity apiEntity: entries) {
                String entryType = null;
                try {
                    // Matching uses the exact runtime class, so a subclass of a mapped type is not
                    // recognized; the mapped classes are distinct, so at most one key matches.
                    for (Map.Entry<String, Class<? extends ApiEntity>> entry : entryTypes.entrySet()) {
                        if (apiEntity.getClass().equals(entry.getValue())) {
                            entryType = entry.getKey();
                        }
                    }
                    if (entryType == null) {
                        Logger.debug(TAG, "Unable to save submission entry: unknown entryClass %s", apiEntity.getClass());
                        // Unknown entries are skipped, so the saved array can be shorter than the
                        // input list.
                        continue;
                    }

                    JsonObject object = new JsonObject();
                    object.addProperty("entryType", entryType);
                    object.add("entry", gson.toJsonTree(apiEntity));

                    array.add(object);
                } catch (Exception e) {
                    Logger.error(TAG, "Unable to save submission entry", e);
                }
            }
            // Replaces the whole stored queue; an empty list writes an empty array rather than
            // deleting the entry. A null list fails in the loop above, so nothing is written.
            SecureStorage.getInstance().saveEntry(prefix + profileId, array.toString());
        } catch (Exception e) {
            Logger.error(TAG, "Unable to save submission entries", e);
        }
    }

    /**
     * Load list of submission entries from the secure storage
     */
    public static List<ApiEntity> loadEntries(String profileId) {
        if (profileId == null) {
            Logger.warning(TAG, "Unable to load submission entries: incorrect user");
            // This and the empty-json case return an immutable list, unlike the ArrayList returned
            // otherwise, so callers must not add to the result.
            return Collections.emptyList();
        }

        // loadEntry returns null when loading fails, which the next check treats as an empty
        // queue.
        String json = SecureStorage.getInstance().loadEntry(prefix + profileId);

        if (TextUtils.isEmpty(json)) {
            return Collections.emptyList();
        }

        List<ApiEntity> result = new ArrayList<>();
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(Date.class, new DateDeserializer());
            Gson gson = gsonBuilder.create();

            JsonParser parser = new JsonParser();
            JsonElement rootElement = parser.parse(json);
            // A root that is not an array yields an empty result without any log.
            if (rootElement.isJsonArray()) {
                JsonArray array = rootElement.getAsJsonArray();
                for (JsonElement element: array) {
                    try {
                        JsonObject object = element.getAsJsonObject();
                        // An element missing entryType or entry throws here or just below and is
                        // logged and skipped by the inner catch.
                        String entryTypeName = object.get("entryType").getAsString();
                        Class<? extends ApiEntity> entryType = entryTypes.get(entryTypeName);
                        if (entryType != null) {
                            ApiEntity entry = gson.fromJson(object.get("entry").getAsJsonObject(), entryType);
                            result.add(entry);
                        } else {
                            Logger.debug(TAG, "Unable to load submission entry: unknown entryType %s", entryTypeName);
                        }
                    } catch (Exception e) {
                        Logger.error(TAG, "Unable to load submission entry", e);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "Unable to load submission entries", e);
        }

        return result;
    }

    /**
     * These string keys are what gets persisted; renaming one makes stored entries of that type
     * load as unknown and be skipped.
     */
    private static final Map<String, Class<? extends ApiEntity>> entryTypes = new HashMap<>();
    static {
        entryTypes.put("SessionResult", SessionResult.class);
        entryTypes.put("SessionComponentResult", SessionComponentResult.class);
        entryTypes.put("PurchaseResult", PurchaseResult.class);
    }
    private static final String TAG = "SubmissionQueueStorage";
    private static final String prefix = "SubmissionQueue_";
}
