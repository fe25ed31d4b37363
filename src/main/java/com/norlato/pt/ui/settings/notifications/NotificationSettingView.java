/*
 * Shows one notification setting as a title, a description and up to two check boxes, for email
 * and push, and reports their states as a pair of email then push booleans. An integer styled
 * attribute read in the constructor decides which boxes are visible once the layout is inflated,
 * and it also picks the description text. Callers register one listener per box. The toggle
 * methods flip a box without notifying that listener, so a caller can undo a change it already
 * acted on.
 */
package com.norlato.pt.ui.settings.notifications;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.norlato.pt.AppStyleables;
import com.norlato.pt.R;
import com.norlato.pt.ui.settings.common.SettingView;

/**
 * The custom view representing a single notification setting.
 */
public class NotificationSettingView extends SettingView<Pair<Boolean, Boolean>> {

	private View buttonsContainer;
	private TextView descriptionView;

	private CheckBox emailCheckBox;
	/**
	 * Kept so that toggleEmailSwitch can put it back after a silent flip.
	 */
	private CompoundButton.OnCheckedChangeListener emailListener;

	private CheckBox pushCheckBox;
	private CompoundButton.OnCheckedChangeListener pushListener;

	// Bit 0x1 shows the email channel, bit 0x10 the push channel
	private int channelFlags = 17;

	public NotificationSettingView(Context context) {
		this(context, null);
	}

	public NotificationSettingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NotificationSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray typedArray = context.obtainStyledAttributes(
				attrs,
				AppStyleables.NotificationSettingViewAttrs.NotificationSettingViewStyle,
				defStyleAttr,
				0);
		try {
			// Index 0 of the styleable array. When the attribute is absent, the default 17 (0x11)
			// keeps both the email and push bits set.
			channelFlags = typedArray.getInt(0, 17);
		} finally {
			typedArray.recycle();
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.v_notification_setting;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		buttonsContainer = findViewById(R.id.notification_setting_buttons);
		descriptionView = findViewById(R.id.notification_setting_description);

		emailCheckBox = findViewById(R.id.notification_setting_email);
		// INVISIBLE rather than GONE keeps the hidden box's space, so the other box keeps its
		// place in the layout.
		int visibility2 = (channelFlags & 1) != 0 ? View.VISIBLE : View.INVISIBLE;
		emailCheckBox.setVisibility(visibility2);
		emailCheckBox.setContentDescription(getContext().getString(R.string.accessibility_settings_email));

		pushCheckBox = findViewById(R.id.notification_setting_notification);
		int visibility1 = (channelFlags & 0x10) != 0 ? View.VISIBLE : View.INVISIBLE;
		pushCheckBox.setVisibility(visibility1);
		pushCheckBox.setContentDescription(getContext().getString(R.string.accessibility_settings_push));

		// Only the push bit picks the text. A value of 0x1 gives the email-only text, while 0x10
		// or 0x11 gives the email-and-phones text.
		if ((channelFlags & 0x10) != 0){
			descriptionView.setText(R.string.settings_notification_email_and_phones);
		} else {
			descriptionView.setText(R.string.settings_notification_email);
		}
	}

	@Override
	public Pair<Boolean, Boolean> getValue() {
		// Before inflation either box may be null, and a missing box reads as false.
		Boolean emailValue = emailCheckBox != null ? emailCheckBox.isChecked() : false;
		Boolean pushValue = pushCheckBox != null ? pushCheckBox.isChecked() : false;
		return new Pair<Boolean, Boolean>(emailValue, pushValue);
	}

	@Override
	public void setValue(Pair<Boolean, Boolean> value) {
		if (emailCheckBox != null) {
			// A null pair or a null element becomes false, which avoids unboxing a null Boolean.
			boolean emailValue = value != null && value.first != null ? value.first : false;
			emailCheckBox.setChecked(emailValue);
		}

		if (pushCheckBox != null) {
			boolean pushValue = value != null && value.second != null ? value.second : false;
			pushCheckBox.setChecked(pushValue);
		}
	}

	/**
	 * Only the buttons container is enabled or disabled. super.setEnabled is not called, so the
	 * view's own enabled flag is unchanged.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		if (buttonsContainer != null) {
			buttonsContainer.setEnabled(enabled);
		}
	}

	public void setEmailSwitchOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		emailListener = listener;

		if (emailCheckBox != null) {
			emailCheckBox.setOnCheckedChangeListener(listener);
		}
	}

	public void setPushSwitchOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		pushListener = listener;

		if (pushCheckBox != null) {
			pushCheckBox.setOnCheckedChangeListener(listener);
		}
	}

	/**
	 * The listener is cleared before toggle() so the flip is not reported, then the stored
	 * listener is restored. togglePushSwitch works the same way.
	 */
	public void toggleEmailSwitch() {
		if (emailCheckBox != null) {
			emailCheckBox.setOnCheckedChangeListener(null);
			emailCheckBox.toggle();
			emailCheckBox.setOnCheckedChangeListener(emailListener);
		}
	}

	public void togglePushSwitch() {
		if (pushCheckBox != null) {
			pushCheckBox.setOnCheckedChangeListener(null);
			pushCheckBox.toggle();
			pushCheckBox.setOnCheckedChangeListener(pushListener);
		}
	}
}
