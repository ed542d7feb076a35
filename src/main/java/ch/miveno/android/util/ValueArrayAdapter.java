/*
 * Base array adapter that reloads its items from a collection only when they differ, and leaves
 * row binding to subclasses through updateView. getView and getDropDownView inflate or reuse a row
 * from their layout, then prepareView passes the item at that position to updateView. Automatic
 * change notifications are turned off, so setValues sends a single notification after a full
 * reload.
 */
package ch.miveno.android.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Collection;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ArrayAdapter;

public abstract class ValueArrayAdapter<T> extends ArrayAdapter<T> {
	protected final String LOG_TAG = getClass().getSimpleName();
	private final int m_viewLayoutId;
	private int m_dropDownViewLayoutId;
	private WeakReference<Collection<?>> m_valueRef;

	public ValueArrayAdapter(final Context context, final int layoutId) {
		this(context, layoutId, 0);
	}

	/**
	 * The two-argument constructor passes 0 as textViewResourceId.
	 */
	public ValueArrayAdapter(final Context context, final int viewLayoutId, final int textViewResourceId) {
		super(context, viewLayoutId, textViewResourceId);
		setNotifyOnChange(false);
		setAutoSetNotifyFlag(false);
		m_viewLayoutId = viewLayoutId;
		m_dropDownViewLayoutId = viewLayoutId;
	}

	/**
	 * The same instance (held weakly) with the same size counts as equal without checking items,
	 * so items changed in place in that collection are not picked up. Otherwise items are compared
	 * by position with equals, and nulls match nulls. For example, a new list [a, b] against the
	 * held [a, b] is equal, but [a, c] is not.
	 */
	private synchronized boolean isEqual(final Collection<? extends T> newEntries) {
		final boolean result;

		if (m_valueRef == null || m_valueRef.get() != newEntries || newEntries.size() != getCount()) {
			if (newEntries.size() == getCount()) {
				int pos = 0;
				boolean found = true;
				for (T newEntry : newEntries) {
					if (pos >= getCount()) {
						found = false;
						break;
					}
					final T item = getItem(pos);
					if (item == null && newEntry == null) {
						pos += 1;
						continue;
					}
					if (item != null && item.equals(newEntry)) {
						pos += 1;
						continue;
					}
					found = false;
					break;
				}
				result = found;
			} else {
				result = false;
			}
		} else {
			result = true;
		}

		return result;
	}

	protected View createViewFromResource(final int resource, final View convertView, final ViewGroup parent) {
		final View result;

		if (convertView == null) {
			result = LayoutInflater.inflate(getContext(), resource, parent, false);
		} else {
			result = convertView;
		}

		return result;
	}

	@Override
	public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
		return prepareView(position, createViewFromResource(m_dropDownViewLayoutId, convertView, parent), true);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an id does not stay with its item when the list changes.
		return position;
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		return prepareView(position, createViewFromResource(m_viewLayoutId, convertView, parent), false);
	}

	protected View prepareView(final int position, final View view, final boolean dropDown) {
		// A position at or past the current count leaves the view unbound.
		if (view != null && position < getCount()) {
			updateView(view, getItem(position), dropDown);
		}
		return view;
	}

	@Override
	public void setDropDownViewResource(final int resource) {
		super.setDropDownViewResource(resource);
		m_dropDownViewLayoutId = resource;
	}

	public void setValues(final Collection<? extends T> values) {
		// Null empties the adapter.
		if (values == null) {
			clear();
			notifyDataSetChanged();
		} else if (!isEqual(values)) {
			m_valueRef = new WeakReference<Collection<?>>(values);
			clear();
			for (T value : values) {
				add(value);
			}
			notifyDataSetChanged();
		}
	}

	protected abstract void updateView(View view, T item, final boolean dropDown);

}
