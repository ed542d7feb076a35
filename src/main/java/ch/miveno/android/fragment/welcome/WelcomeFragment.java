/*
 * Shows the first-run screen: a pager of introductory pages, plus buttons to register, log in, or
 * continue anonymously into scanning or the album. Clicks on the four buttons go to onClick. The
 * pager's adapter inflates each page layout listed in the welcome_page_ids array resource once,
 * and reuses it for as long as this view lives.
 */
package ch.miveno.android.fragment.welcome;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import ch.miveno.android.R;
import ch.miveno.android.activity.WelcomeActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.scan.ScanFragment;
import ch.miveno.android.view.deal.IndicatedViewPager;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener {
	private IndicatedViewPager m_pager;

	public WelcomeFragment() {
		super(R.layout.fragment_welcome);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		activity.setTitle(R.string.app_name);
	}

	@Override
	public void onClick(final View view) {
		// Both anonymous paths sync the anonymous account first; only the scan path also switches
		// the app to the scan screen.
		switch (view.getId()) {
			case R.id.action_register:
				getActivityAs(WelcomeActivity.class).showLoginOrRegister(true);
				break;
			case R.id.action_login:
				getActivityAs(WelcomeActivity.class).showLoginOrRegister(false);
				break;
			case R.id.action_welcome_scan:
				m_app.syncAnonymousAccount();
				m_app.setFragmentClass(ScanFragment.class);
				break;
			case R.id.action_welcome_album:
				m_app.syncAnonymousAccount();
				break;
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		view.findViewById(R.id.action_login).setOnClickListener(this);
		view.findViewById(R.id.action_register).setOnClickListener(this);
		view.findViewById(R.id.action_welcome_scan).setOnClickListener(this);
		view.findViewById(R.id.action_welcome_album).setOnClickListener(this);

		final TypedArray pageIds = getResources().obtainTypedArray(R.array.welcome_page_ids);
		// Holds the inflated pages by pager position and is filled lazily by instantiateItem.
		final View[] pages = new View[pageIds.length()];

		m_pager = (IndicatedViewPager) view.findViewById(R.id.indicated_view_pager);
		m_pager.setAdapter(new IndicatedViewPager.DealPagerAdapter(m_app) {
			@Override
			public int getCount() {
				return pageIds.length();
			}

			@Override
			public void destroyItem(final ViewGroup container, final int position, final Object object) {
				// Removes the view from the container but keeps it in the cache, so returning to
				// that page reuses it.
				container.removeView(pages[position]);
			}

			@Override
			public Object instantiateItem(final ViewGroup container, final int position) {
				if (pages[position] == null) {
					pages[position] = LayoutInflater.inflate(getCustomContext(),
						pageIds.getResourceId(position, 0), container, false);
				}
				// Removing the view first keeps a cached page from being added to the container
				// twice.
				container.removeView(pages[position]);
				container.addView(pages[position]);
				return pages[position];
			}

			@Override
			public boolean isViewFromObject(final View view, final Object o) {
				// Each page is its own key, because instantiateItem returns the view itself.
				return view == o;
			}
		});

		trackPageView("/");
	}
}
