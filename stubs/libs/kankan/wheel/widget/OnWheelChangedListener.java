// Stand-in for the kankan wheel widget (not served here), the fork whose adapters are widget.adapter.AdapterSource:
// told when a wheel's current item changes.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
    /**
     * @param wheel    the wheel whose current item changed
     * @param oldValue the previous current item
     * @param newValue the new current item
     */
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
