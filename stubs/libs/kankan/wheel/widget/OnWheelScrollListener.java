// Stand-in for the kankan wheel widget (not served here), the fork whose adapters are widget.adapter.AdapterSource:
// told when a wheel starts scrolling and when it has settled on an item again.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
