// Stand-in for the kankan wheel widget (a fork built on widget.adapter.AdapterSource; not served here): told when a
// wheel starts scrolling and when it has settled on an item again.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
