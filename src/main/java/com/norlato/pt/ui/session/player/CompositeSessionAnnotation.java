/*
 * Fans out session player callbacks to a set of SessionAnnotation objects. It also remembers the
 * latest session, controller, component, play state and position, so an annotation added later is
 * brought up to date on arrival. create collects every view under a container that implements
 * SessionAnnotation, plus a RepCounterAnnotation. The player then drives setSession,
 * setSessionPlayerController and the playback callbacks, and onSessionPlayerReleased detaches each
 * annotation. Every dispatch loops over a copy of the set.
 */
package com.norlato.pt.ui.session.player;

import android.view.View;
import android.view.ViewGroup;

import com.norlato.analytics.AnalyticsManager;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.logging.Logger;
import com.norlato.pt.ui.session.player.annotation.RepCounterAnnotation;
import com.norlato.pt.ui.session.player.annotation.SessionAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * SessionAnnotation implementation that combines several annotations
 */

public class CompositeSessionAnnotation implements SessionAnnotation {

    /**
     * Because this is a HashSet, adding the same annotation twice keeps one entry, and callbacks
     * reach annotations in no defined order.
     */
    private final Set<SessionAnnotation> annotations = new HashSet<>();

    private Session session;
    private PlayerController controller;
    private SessionComponent component;
    /**
     * True after onSessionComponentStarted and false after a pause or release. It decides whether
     * a newly attached annotation is told the component started or paused.
     */
    private boolean componentStarted;
    /**
     * Last position from an event or seek. It is used to seek newly added annotations to the
     * timeline sections at that point.
     */
    private long position;

    private CompositeSessionAnnotation() {
        // Use static creator methods below
    }

    @Override
    public void setSessionPlayerController(PlayerController controller) {
        this.controller = controller;

        for (SessionAnnotation annotation : snapshot()) {
            annotation.setSessionPlayerController(this.controller);
        }
    }

    @Override
    public void setSession(Session session) {
        // Passing the same session again is ignored, so annotations are not reset. A different
        // session is passed on and, if a component is known, followed by the started or paused
        // callback that matches the current state.
        if (!Objects.equals(this.session, session)) {
            this.session = session;

            for (SessionAnnotation annotation : snapshot()) {
                annotation.setSession(session);
                if (session != null && component != null) {
                    if (componentStarted) {
                        annotation.onSessionComponentStarted(component);
                    } else {
                        annotation.onSessionPaused(component);
                    }
                }
            }
        }
    }

    @Override
    public void onSessionEvent(SectionBoundary type, long position) {
        this.position = position;

        // Only the start boundary of a component section changes the remembered component; every
        // boundary still updates the position and is forwarded.
        if (type.isOfType(Section.SectionType.Component) && type.isStart()) {
            component = type.getSection().getComponent();
        }

        for (SessionAnnotation annotation : snapshot()) {
            annotation.onSessionEvent(type, position);
        }
    }

    @Override
    public void onSessionSeek(List<Section> sections, boolean seek, long position) {
        this.position = position;

        for (SessionAnnotation annotation : snapshot()) {
            annotation.onSessionSeek(sections, seek, position);
        }
    }

    @Override
    public void onSessionPaused(SessionComponent component) {
        componentStarted = false;
        this.component = component;

        for (SessionAnnotation annotation : snapshot()) {
            annotation.onSessionPaused(component);
        }
    }

    @Override
    public void onSessionPlayerReleased() {
        // Each annotation gets the release callback first and is then detached from controller and
        // session. The annotations stay in the set, and the last component and position are kept.
        for (SessionAnnotation annotation : snapshot()) {
            annotation.onSessionPlayerReleased();
            annotation.setSessionPlayerController(null);
            annotation.setSession(null);
        }
        session = null;
        controller = null;
        componentStarted = false;
    }

    @Override
    public void onSessionComponentStarted(SessionComponent component) {
        componentStarted = true;
        this.component = component;

        for (SessionAnnotation annotation : snapshot()) {
            annotation.onSessionComponentStarted(component);
        }

        // This reads session fields for analytics, so setSession must have supplied a non-null
        // session before a component starts.
        new AnalyticsManager.ViewActionEvent("Component - Presented")
                .put("session_id", session.getId())
                .put("session_name", session.getName())
                .put("template_id", session.getTemplateId())
                .put("isFitTest", session.isFitTest())
                .put("isFreestyle", session.hasTemplateId())
                .put("coaching_type", String.valueOf(session.getCoachingType()))
                .send();
    }

    /**
     * A null annotation is logged and ignored. With no session yet, the annotation is only stored
     * and receives later calls like the others. Otherwise it gets the session, the controller, the
     * started or paused component, and then a seek with the flag true to the sections at the last
     * known position, for example position 0 before any event. Adding an annotation that is
     * already present still replays this state.
     */
    public void add(SessionAnnotation annotation) {
        if (annotation != null) {
            annotations.add(annotation);
            if (session != null) {
                annotation.setSession(session);
                annotation.setSessionPlayerController(controller);
                if (component != null) {
                    if (componentStarted) {
                        annotation.onSessionComponentStarted(component);
                    } else {
                        annotation.onSessionPaused(component);
                    }
                }
                annotation.onSessionSeek(session.getSessionTimeline().getSectionsAt(position), true, position);
            }
        } else {
            Logger.log("CompositeSessionAnnotation", "add() annotation is null");
        }
    }

    private void addAll(Collection<SessionAnnotation> annots) {
        for (SessionAnnotation annotation : annots) {
            add(annotation);
        }
    }

    /**
     * Detaches the annotation even when it is not in the set; the result says whether it was
     * present.
     */
    public boolean remove(SessionAnnotation annotation) {
        if (annotation != null) {
            annotation.setSession(null);
            annotation.setSessionPlayerController(null);
        }
        return annotations.remove(annotation);
    }

    public void clear() {
        for (SessionAnnotation annotation : snapshot()) {
            remove(annotation);
        }
    }

    /**
     * Copying lets an annotation add or remove annotations inside a callback without breaking the
     * loop over the set.
     */
    private List<SessionAnnotation> snapshot() {
        return new ArrayList<>(annotations);
    }

    /**
     * At creation there is no session, so add only stores each annotation. The views are collected
     * first and the RepCounterAnnotation is added last.
     */
    public static CompositeSessionAnnotation create(ViewGroup container) {
        CompositeSessionAnnotation annotation = new CompositeSessionAnnotation();

        // Find built-in annotations
        Collection<SessionAnnotation> annots = findAnnotations(container);
        annotation.addAll(annots);

        // Rep counter annotation is instantiated at runtime
        annotation.add(new RepCounterAnnotation());

        return annotation;
    }

    /**
     * Walks the view tree depth-first. A view that is both an annotation and a ViewGroup is kept,
     * and its children are searched too.
     */
    private static Collection<SessionAnnotation> findAnnotations(ViewGroup vg) {
        List<SessionAnnotation> annotations = new ArrayList<>();
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            if (child instanceof SessionAnnotation) {
                annotations.add((SessionAnnotation) child);
            }
            if (child instanceof ViewGroup) {
                annotations.addAll(findAnnotations((ViewGroup) child));
            }
        }
        return annotations;
    }

    public static CompositeSessionAnnotation createEmpty() {
        return new CompositeSessionAnnotation();
    }
}
