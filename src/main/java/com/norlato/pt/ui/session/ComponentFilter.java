package com.norlato.pt.ui.session;

import android.os.Parcelable;

import com.norlato.api.domain.session.SessionComponent;
import com.norlato.core.collections.ListFilters;

/**
 * Filters session components.
 */
public interface ComponentFilter extends Parcelable, ListFilters.Predicate<SessionComponent> {

}
