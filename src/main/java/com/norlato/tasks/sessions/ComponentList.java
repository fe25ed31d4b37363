/*
 * Holds a list of session components and offers a static filter that keeps the components whose
 * type is in a given set.
 */
package com.norlato.tasks.sessions;

import com.norlato.api.domain.session.SessionComponent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class ComponentList {
    /**
     * Kept as passed, without a copy.
     */
    public final List<SessionComponent> components;

    public ComponentList(List<SessionComponent> components) {
        this.components = components;
    }

    /**
     * A null set returns the input list itself, unfiltered and uncopied; otherwise a filtered copy
     * is returned and the input is left unchanged. Example: types A, B, A filtered by {A} give a
     * new list of the two A components.
     */
    public static List<SessionComponent> filterByType(List<SessionComponent> components, EnumSet<SessionComponent.ComponentType> componentTypes) {
        if (componentTypes != null) {
            components = new ArrayList<SessionComponent>(components);
            Iterator<SessionComponent> iterator = components.iterator();
            while (iterator.hasNext()) {
                SessionComponent sessionComponent = iterator.next();
                if (!componentTypes.contains(sessionComponent.getType())) {
                    iterator.remove();
                }
            }
        }
        return components;
    }
}
