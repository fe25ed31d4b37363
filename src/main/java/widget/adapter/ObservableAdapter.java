/*
 * Base AdapterSource that keeps a lazily created list of DataSetObservers, notified in
 * registration order when a subclass calls notifyDataSetChanged. By default createView returns
 * null.
 */
package widget.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.List;

/**
 * An abstract implementation of {@link AdapterSource} that supports registering {@link #notifyDataSetChanged() data
 * change observers}.
 */
public abstract class ObservableAdapter implements AdapterSource
{
	private List<DataSetObserver> observers;

	@Override
	public View createView(final View convertView, final ViewGroup parent)
	{
		return null;
	}

	@Override
	public void registerObserver(final DataSetObserver observer)
	{
		// The list is created on the first registration, and an observer registered twice is
		// notified twice.
		if (observers == null)
		{
			observers = new LinkedList<>();
		}
		observers.add(observer);
	}

	@Override
	public void unregisterObserver(final DataSetObserver observer)
	{
		if (observers != null)
		{
			// Removes one occurrence; unknown observers are ignored.
			observers.remove(observer);
		}
	}

	protected void notifyDataSetChanged()
	{
		if (observers != null)
		{
			for (DataSetObserver observer : observers)
			{
				observer.onChanged();
			}
		}
	}
}
