/*
 * Wraps a view pager with a dot indicator and an overlay view. setAdapter installs a
 * DealPagerAdapter, passes it the item click listener stored in this view and redraws the
 * indicator. Page selections redraw it again, so the dots follow the current page. The pager and
 * indicator are resolved only in onFinishInflate outside edit mode, so setAdapter,
 * getSelectedIndex and setSelectedIndex need that to have run.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;

import org.holoeverywhere.widget.FrameLayout;

public class IndicatedViewPager extends FrameLayout {
	
	/**
	 * Base for the pager's adapters. It holds the app and the item click listener that
	 * IndicatedViewPager hands over.
	 */
	public static abstract class DealPagerAdapter extends PagerAdapter {
		
		protected final MivenoApplication m_app;
		protected View.OnClickListener m_onItemClickListener;

		protected DealPagerAdapter(MivenoApplication app) {
			m_app = app;
		}

		public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
			this.m_onItemClickListener = onItemClickListener;
		}

	}
	
	private org.holoeverywhere.widget.ViewPager viewPager;
	private PagesIndicator pagesIndicator;
	@Nullable
	private DealPagerAdapter adapter;
	
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int position) {
			updateIndicator();
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	private View.OnClickListener itemClickListener;

	private View overlayView;
	
	private MivenoApplication app;

	public IndicatedViewPager(Context context) {
		super(context);
	}

	public IndicatedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndicatedViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void updateIndicator() {
		// Nothing is drawn before inflation or before an adapter is set.
		if (pagesIndicator == null || adapter == null) {
			return;
		}
		
		// One page or none hides the dots; the count and position are still passed on.
		pagesIndicator.setVisibility(adapter.getCount() > 1 ? View.VISIBLE : View.GONE);
		pagesIndicator.setNumPages(adapter.getCount());
		pagesIndicator.setPageNumber(viewPager.getCurrentItem());
	
	}

	public MivenoApplication getApp() {
		return app;
	}

	public int getSelectedIndex() {
		return viewPager.getCurrentItem();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (!isInEditMode()) {
			viewPager = (org.holoeverywhere.widget.ViewPager) findViewById(R.id.view_pager);
			viewPager.setAdapter(adapter);
			viewPager.setOnPageChangeListener(pageChangeListener);
			pagesIndicator = (PagesIndicator) findViewById(R.id.pages_indicator);
			overlayView = findViewById(R.id.pager_overlay);
		}
	}
	
	public void setAdapter(DealPagerAdapter adapter) {
		this.adapter = adapter;
		// Because the listener is also stored in this view, it can be set before or after the
		// adapter.
		this.adapter.setOnItemClickListener(itemClickListener);
		viewPager.setAdapter(adapter);
		updateIndicator();
	}
	
	public void setApp(MivenoApplication app) {
		this.app = app;
	}

	public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
		this.itemClickListener = onItemClickListener;
		
		// Without an adapter the listener is only stored, and setAdapter passes it on later.
		if (adapter != null)
			adapter.setOnItemClickListener(onItemClickListener);
	}
	
	public void setSelectedIndex(int index) {
		viewPager.setCurrentItem(index);
	}
}
