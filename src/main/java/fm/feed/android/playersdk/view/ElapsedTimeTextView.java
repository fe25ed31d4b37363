/*
 * Shows how far the current play has progressed, as text fed by the player's navigation callbacks.
 * Each constructor reads an optional placeholder string from layout attributes and shows it at
 * once. Attaching to a window registers the view with the shared Player and detaching unregisters
 * it, so callbacks arrive only while the view is attached. Progress updates replace the text with
 * a formatted elapsed time and a spoken form for accessibility, while a track change puts the
 * placeholder back until the next progress update. In the layout editor no player is fetched and
 * no listener is registered.
 */
package fm.feed.android.playersdk.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import fm.feed.android.playersdk.NavListener;
import fm.feed.android.playersdk.Player;
import fm.feed.android.playersdk.R;
import fm.feed.android.playersdk.model.Play;
import fm.feed.android.playersdk.model.Station;
import fm.feed.android.playersdk.util.TimeUtils;

public class ElapsedTimeTextView extends TextView implements NavListener {

    private static final String TAG = ElapsedTimeTextView.class.getSimpleName();
    private Player player;

    /**
     * Placeholder shown before any progress arrives for a track; it stays empty unless set by the
     * layout attribute or by the setter.
     */
    private String noTimeText = "";

    public ElapsedTimeTextView(Context context) {
        super(context);
        readAttributes(null);
    }

    public ElapsedTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public ElapsedTimeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs,
                R.styleable.FeedFmEmptyTimeTextView);

        String str;
        str = array.getString(R.styleable.FeedFmEmptyTimeTextView_textForNoTime);
        if (str != null) {
            setTextForNoTime(str);
        }

        array.recycle();
        updateText();

        // The player stays null in edit mode, which is why the attach and detach hooks repeat the
        // same check before touching it.
        if (!isInEditMode()) {
            player = Player.getInstance();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            player.registerNavListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (!isInEditMode()) {
            player.unregisterNavListener(this);
        }
    }

    public void setTextForNoTime(String text) {
        noTimeText = text;
        updateText();
    }

    public String getTextForNoTime() {
        return noTimeText;
    }

    private void updateText() {
        setText(noTimeText);
    }

    @Override
    public void onStationChanged(Station newStation) {}

    @Override
    public void onTrackChanged(Play newPlay) {
        updateText();
    }

    @Override
    public void onEndOfPlaylist() {}

    @Override
    public void onSkipFailed() {}

    @Override
    public void onBufferUpdate(Play play, int percent) {}

    @Override
    public void onProgressUpdate(Play play, int elapsed, int duration) {
        setText(TimeUtils.toProgressFormat(elapsed));
        setContentDescription(TimeUtils.toProgressAccessibilityFormat(elapsed));
    }
}
