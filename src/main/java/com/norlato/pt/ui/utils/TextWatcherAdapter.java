/*
 * Concrete no-op text watcher: all three callbacks do nothing, so a subclass overrides only the
 * hooks it needs, and a plain instance changes nothing.
 */
package com.norlato.pt.ui.utils;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * {@link TextWatcher} with empty callbacks, so subclasses override only the ones they need.
 */
public class TextWatcherAdapter implements TextWatcher {

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
