/*
 * Maps each JSON object_type name to the Update subclass that the deserializer builds. UserPass
 * maps to PurchaseUpdate, and both UserAchievement and WebViewTile carry Achievement objects.
 */
package com.norlato.api.domain.update;

import com.google.gson.annotations.SerializedName;

public enum UpdateObjectType {

    @SerializedName("Config")          CONFIG(ConfigUpdate.class),
    @SerializedName("Session")         SESSION(SessionUpdate.class),
    @SerializedName("User")            USER(UserUpdate.class),
    @SerializedName("UserPass")        USER_PASS(PurchaseUpdate.class),
    @SerializedName("Notice")          NOTICE(NoticeUpdate.class),
    @SerializedName("UserProgram")     USER_PROGRAM(ProgramUpdate.class),
    @SerializedName("UserAchievement") ACHIEVEMENT(AchievementUpdate.class),
    @SerializedName("WebViewTile")     WEB_VIEW_TILE(WebViewTileUpdate.class);

    private final Class<? extends Update> clazz;

    UpdateObjectType(Class<? extends Update> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends Update> getObjectClass() {
        return clazz;
    }

}
