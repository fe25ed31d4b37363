package com.norlato.tasks.auth;

import com.norlato.tasks.CacheableTask;

/**
 * An abstract task created with the user's email
 */
public abstract class EmailBasedTask extends CacheableTask<Void> {

    protected String email;

    EmailBasedTask(String email) {
        super(Void.class);
        this.email = email;
    }

}
