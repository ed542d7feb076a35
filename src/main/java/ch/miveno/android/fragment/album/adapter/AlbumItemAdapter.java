/*
 * Renders deal rows in two layouts: a normal one, and a featured one that only the first row can
 * get. setViewType sets the mode, getItemViewType works out each row's type from it, and getView
 * inflates the matching layout or reuses a recycled row tagged with that type.
 */
package ch.miveno.android.fragment.album.adapter;

import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.DealListFragment;

public class AlbumItemAdapter extends DealListFragment.DealCollectionAdapter<AlbumItemAdapter>
{
	public static final int TYPE_NORMAL   = 0;
	public static final int TYPE_FEATURED = 1;
	public static final int TYPE_CATEGORY = 2;
	
	/**
	 * Mode set by setViewType; while it stays TYPE_NORMAL (0), every row is normal.
	 */
	private int m_viewType;
	
	public AlbumItemAdapter(DealListFragment<AlbumItemAdapter> fragment)
	{
		super(fragment);
	}

	private int getLayoutId(int position)
	{
		switch (getItemViewType(position))
		{
			case TYPE_NORMAL:
				return R.layout.listitem_deal;
			case TYPE_FEATURED:
				return R.layout.listitem_deal_featured;
			default:
				throw new IllegalStateException("type must by featured or normal");
		}
	}

	@Override
	public int getItemViewType(int position)
	{
		// Row 0 is featured in TYPE_FEATURED mode, and in any other non-normal mode (e.g.
		// TYPE_CATEGORY) only when its item is featured.
		final boolean isFeaturedAtPosition = m_viewType != TYPE_NORMAL && position == 0 && (getItem(position).isFeatured() || m_viewType == TYPE_FEATURED);
		return isFeaturedAtPosition ? TYPE_FEATURED : TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount()
	{
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final int itemViewType = getItemViewType(position);

		final View view;
		// A recycled view is reused only when its stored type tag equals this row's type;
		// otherwise a fresh row is inflated and tagged.
		if (convertView == null || !Integer.valueOf(itemViewType).equals(convertView.getTag(R.id.view_tag_type)))
		{
			view = m_app.getLayoutInflater().inflate(getLayoutId(position), parent, false);
			view.setTag(R.id.view_tag_type, itemViewType);
		}
		else
		{
			view = convertView;
		}

		updateView(view, getItem(position), false);

		return view;
	}

	public void setViewType(int viewType)
	{
		m_viewType = viewType;
	}
}
