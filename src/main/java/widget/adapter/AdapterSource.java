package widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * A data source that provides item views and notifies registered data set observers.
 *
 * @see ObservableAdapter
 */
public interface AdapterSource {

    /**
     * Get the amount of data items to display.
     *
     * @return amount of items to be displayed.
     */
    public int getCount();

    /**
     * Get a ready to use view for the given position.
     * @param position The position to request a view for
     * @param convertView The recycled view to populate
     * @param footer The parent view that the view will be attached to
     */
    public View getView(final int position, final View convertView, final ViewGroup footer);

    /**
     * Creates an additional view, or returns null if there is none.
     * @param convertView The recycled view to populate
     * @param footer The parent view that the convertView will be attached to
     * @return the created view
     */
    public View createView(final View convertView, final ViewGroup footer);

    /**
     * Register an observer.
     */
    public void registerObserver(DataSetObserver observer);

    /**
     * Unregister a previously registered observer.
     */
    public void unregisterObserver(DataSetObserver observer);
}
