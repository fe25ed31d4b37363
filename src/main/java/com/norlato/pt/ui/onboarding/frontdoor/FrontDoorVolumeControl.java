/*
 * A banner with a seek bar bound to the music stream volume and a dismiss button. After inflation
 * it gets the AudioManager, matches the bar to the stream's maximum and current level, and writes
 * each bar change back to the stream. show slides the banner down from above when MusicVolume
 * reports 0.2 or less; scheduleHide and hideAfter slide it back up once the volume rises or the
 * user dismisses it. The hiding, touching and dismissed flags keep these animations from
 * overlapping and keep a dismissed banner away.
 */
package com.norlato.pt.ui.onboarding.frontdoor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.norlato.music.MusicVolume;
import com.norlato.pt.NorlaToApplication;
import com.norlato.pt.R;

/**
 * A view that lets the user adjust the media volume.
 */
public class FrontDoorVolumeControl extends LinearLayout {
    private SeekBar seekBar;

    /**
     * True from the moment a hide is scheduled until its slide-up ends; show and hideAfter both do
     * nothing while it is set.
     */
    boolean hiding;
    /**
     * Set between ACTION_DOWN and ACTION_UP, so volume changes during a drag do not start a hide.
     */
    boolean touching;
    /**
     * Never cleared once the dismiss button sets it, so show has no effect for the rest of this
     * view's life.
     */
    boolean dismissed;

    AudioManager audioManager;

    public FrontDoorVolumeControl(Context context) {
        super(context);
        initView();
    }

    public FrontDoorVolumeControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FrontDoorVolumeControl(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.v_volume_control, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        seekBar = findViewById(R.id.volume_control_seekbar);

        // A failure here leaves audioManager null, which turns off the seek bar wiring and
        // syncVolume.
        try {
            audioManager = (AudioManager) NorlaToApplication.getInstance().getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) { }

        if (seekBar != null && audioManager != null) {
            syncVolume();

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // One bar step is one stream volume step, because syncVolume sets the bar's
                    // max to the stream maximum; flag 0 shows no system volume UI.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                    // Changes that are not touch drags, such as setProgress from syncVolume, land
                    // here too and can start a hide once the volume is high enough.
                    if (!touching) {
                        scheduleHide();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }
            });

            seekBar.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            touching = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            touching = false;
                            scheduleHide();
                            break;
                    }

                    // Returning false lets the seek bar still handle the touch and move its thumb.
                    return false;
                }
            });
        }

        View btnDismiss = findViewById(R.id.volume_control_dismiss_button);
        if (btnDismiss != null) {
            btnDismiss.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissed = true;
                    hideAfter(0);
                }
            });
        }
    }

    /**
     * Sets max before progress so that the current level is not clamped by the old max. With a
     * stream maximum of 15 and volume 3, the bar shows 3 of 15.
     */
    public void syncVolume() {
        if (seekBar != null && audioManager != null) {
            seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    }

    /**
     * Show the view if the media volume is sufficiently low.
     */
    public void show() {
        // The banner starts one height above its place and slides down, becoming visible when the
        // animation starts.
        if (!dismissed && !hiding && MusicVolume.getVolume() <= 0.2f && getVisibility() != View.VISIBLE) {
            setTranslationY(-getHeight());

            animate()
                    .translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Hide the view after 1 second if the media volume is high enough.
     */
    public void scheduleHide() {
        // Uses the same 0.2 threshold as show, so a volume of exactly 0.2 keeps the banner up.
        if (MusicVolume.getVolume() > 0.2f) {
            hideAfter(1000);
        }
    }

    /**
     * Does nothing while already hiding or when not visible, so repeated scheduleHide calls start
     * at most one hide. The delay runs before the slide-up. At the end INVISIBLE keeps the view's
     * layout space, and clearing hiding lets show run again.
     */
    void hideAfter(long delay) {
        if (!hiding && getVisibility() == View.VISIBLE) {
            hiding = true;

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    animate()
                            .translationY(-getHeight())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    setVisibility(View.INVISIBLE);
                                    hiding = false;
                                }
                            });
                }
            }, delay);
        }
    }
}
