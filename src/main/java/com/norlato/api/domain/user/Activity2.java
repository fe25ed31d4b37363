/*
 * Read-only holder for one activity entry, exposing its title, publish time, text (the content
 * field) and actor and object avatars; the class declares no constructor arguments or setters.
 */
package com.norlato.api.domain.user;

import java.util.Date;

public final class Activity2 {
    private String id;

    private String title;

    private String content;

    private Date published;

    private Avatar actor;

    private Avatar object;

    private String verb;

    public String getTitle() {
        return title;
    }

    public Date getPublished() { return published; }

    /**
     * The activity text (its content).
     */
    public String getText() { return content; }

    public Avatar getActor() { return actor; }

    public Avatar getObject() { return object; }
}
