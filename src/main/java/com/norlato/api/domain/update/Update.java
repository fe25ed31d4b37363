/*
 * Base for server updates carrying an object type, title, publish date, content and a typed
 * object. The nested deserializer reads object_type first, then has Gson build the matching
 * subclass from the same JSON, so each subclass fixes the object's type.
 */
package com.norlato.api.domain.update;

import com.norlato.api.a.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Date;

public abstract class Update<T> {

    @SerializedName("object_type")
    private UpdateObjectType objectType;

    private String title;

    private Date published;

    private String content;

    private T object;

    public T getObject() {
        return object;
    }

    protected void setObject(T object) {
        this.object = object;
    }

    public UpdateObjectType getObjectType() {
        return objectType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public static class UpdateDeserializer implements JsonDeserializer {

        @Override
        public Object deserialize(JsonElement je, Type type, JsonDeserializationContext jdc) {
            return parseUpdate(je, type, jdc);
        }

        public Update parseUpdate(JsonElement je, Type type, JsonDeserializationContext jdc) {

            Gson gson = JsonHelper.createGson();

            JsonElement jelem = je.getAsJsonObject().get("object_type");
            // Gson returns null for an enum name that matches no SerializedName, and also when
            // object_type is absent.
            UpdateObjectType objectType = gson.fromJson(jelem, UpdateObjectType.class);

            if (objectType == null) {
                throw new JsonSyntaxException("Unable to parse Update: unknown object_type = " + jelem);
            }

            // The whole element is parsed again as the chosen subclass, so its own fields are
            // filled too.
            return gson.fromJson(je, objectType.getObjectClass());

        }
    }
}
