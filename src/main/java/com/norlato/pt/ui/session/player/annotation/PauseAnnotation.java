/*
 * A pause screen that fades in when the session pauses and fades out when a component starts or a
 * Component section begins or ends. A tap anywhere logs an analytics event and resumes playback
 * through the controller. Horizontal swipes seek: a left swipe fast-forwards and a right swipe
 * rewinds. The inflated layout can be overridden by a styled attribute, and a leave button is
 * wired only when the app config turns it on. The controller and session arrive through the
 * SessionAnnotation setters, and taps and swipes do nothing while the controller is null.
 */
package com.norlato.pt.ui.session.player.annotation;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlato.analytics.AnalyticsManager.ViewActionEvent;
import com.norlato.api.domain.AppConfig;
import com.norlato.api.domain.session.Session;
import com.norlato.api.domain.session.SessionComponent;
import com.norlato.api.domain.session.timeline.Section;
import com.norlato.api.domain.session.timeline.SectionBoundary;
import com.norlato.core.ui.ViewAnimations;
import com.norlato.player.Action;
import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;
import com.norlato.pt.ui.session.player.PlayerController;
import com.norlato.pt.ui.utils.SwipeGestureListener;
import com.norlato.state.AppConfigManager;

import java.util.List;

public class PauseAnnotation extends FrameLayout implements SessionAnnotation {

	// Controller
	private PlayerController controller;

	/**
	 * Created in the constructor and fed from onTouchEvent, so swipes are recognised before the
	 * click handling.
	 */
	private GestureDetectorCompat gestureDetector;

	// State
	private Session session; 

	public PauseAnnotation(Context context) {
		// The shorter constructors chain to the three-argument one, so inflation and gesture setup
		// run exactly once.
		this(context, null);
	}

	public PauseAnnotation(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PauseAnnotation(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Load attributes
		final TypedArray a = context.obtainStyledAttributes(attrs, AppStyleables.NotificationSettingViewAttrs.PauseAnnotation, defStyleAttr, 0);

		// Index 0 of the styleable array may name a replacement layout; when it is absent, the
		// default pause layout is inflated.
		inflate(getContext(), a.getResourceId(0, R.layout.v_session_annotation_pause), this);

		// The TypedArray is recycled right after the single lookup, before anything else uses the
		// context.
		a.recycle();

		gestureDetector = new GestureDetectorCompat(getContext(), new SwipeGestureListener() {
			@Override
			public boolean onDirection(Direction direction) {
				// Returns true for LEFT, RIGHT and DOWN so the swipe counts as handled; DOWN is
				// consumed with no action, and any other direction returns false.
				boolean result = false;
				switch (direction) {
					case LEFT: {
						result = true;
						if (controller != null) {
							controller.fastForward(false);
						}
						break;
					}
					case RIGHT: {
						result = true;
						if (controller != null) {
							controller.rewind(false);
						}
						break;
					}
					case DOWN: {
						result = true;
						break;
					}
					default: {
						break;
					}
				}
				return result;
			}
		});
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Attach listener to whole view
		setOnClickListener(clickListener);

		// The config is read once at inflation time, so a later config change does not show or
		// hide the button.
		AppConfig.NorlaToConfig config = AppConfigManager.getInstance().getConfig();
		TextView leaveButton = findViewById(R.id.session_leave_button);

		// check whether feature flag is enabled
		if(leaveButton != null && config != null) {
			if(config.isLeaveButtonEnabled()) {
				leaveButton.setVisibility(VISIBLE);
				leaveButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (controller != null) {
							// Logged only when a controller is set, reading the session passed in
							// through setSession.
							new ViewActionEvent("Component - Leave - Tapped")
									.put("session_id", session.getId())
									.put("session_name", session.getName())
									.put("template_id", session.getTemplateId())
									.put("isFitTest", session.isFitTest())
									.put("isFreestyle", session.hasTemplateId())
									.put("coaching_type", String.valueOf(session.getCoachingType())).send();
							controller.onAction(Action.LEAVE_SESSION);
						}
					}
				});

			}
		}
	}

	// ----------------------------------------------------------------------
	// -- SessionAnnotation
	// ----------------------------------------------------------------------

	@Override
	public void setSessionPlayerController(PlayerController controller) {
		this.controller = controller;
	}

	@Override
	public void setSession(Session session) {
		this.session = session;
	}

	@Override
	public void onSessionComponentStarted(SessionComponent component) {
		hide();
	}

	@Override
	public void onSessionPaused(SessionComponent component) {
		show();
	}

	@Override
	public void onSessionEvent(SectionBoundary sectionBoundary, long millis) {
		// Both the start and the end of a Component section hide the screen; only onSessionPaused
		// shows it.
		if (sectionBoundary.isOfType(Section.SectionType.Component) && sectionBoundary.isStart()) {
			// Puts the shared click listener back on the whole view at each component start.
			setOnClickListener(clickListener);
			hide();
		} else if (sectionBoundary.isOfType(Section.SectionType.Component) && sectionBoundary.isEnd()) {
			hide();
		}
	}

	@Override
	public void onSessionSeek(List<Section> sections, boolean scheduled, long newPosition) {
		// Nothing here
	}

	@Override
	public void onSessionPlayerReleased() {
		// Nothing here
	}

	// ----------------------------------------------------------------------
	// -- Support methods
    // ----------------------------------------------------------------------

    /**
     * Show the visual with a smooth animation.
     */
    private void show() {
        // Fades the whole pause screen in, including the leave button when it is shown.
        ViewAnimations.fadeIn(this);
    }

    /**
     * Hide the visual with a smooth animation.
     */
    private void hide() {
        ViewAnimations.fadeOut(this);
    }

	// ----------------------------------------------------------------------
	// -- Interface methods
	// ----------------------------------------------------------------------

	private final OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			// With no controller, the tap is dropped without logging; otherwise the event is sent
			// before play is requested.
			if (controller != null) {
				new ViewActionEvent("Component - Play - Tapped")
						.put("session_id", session.getId())
						.put("session_name", session.getName())
						.put("template_id", session.getTemplateId())
						.put("isFitTest", session.isFitTest())
						.put("isFreestyle", session.hasTemplateId())
						.put("coaching_type", String.valueOf(session.getCoachingType())).send();
				controller.play();
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees each touch first; only when it does not consume the event does
		// the FrameLayout's default handling run, which delivers the click.
		return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
	}

}
