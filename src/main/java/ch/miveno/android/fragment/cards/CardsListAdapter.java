/*
 * Binds each deal row on the cards screen: number and name, a like indicator, and a DealCardsView
 * loaded with that deal's cards for one user. Card taps go to the onCardClicked hook, which does
 * nothing unless a subclass overrides it, as CardsFragment does.
 */
package ch.miveno.android.fragment.cards;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.fragment.generic.DealListFragment;
import ch.miveno.android.view.deal.DealCardsView;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;

public class CardsListAdapter extends DealListFragment.DealCollectionAdapter<CardsListAdapter>
{
	private final BaseFragment m_fragment;
	private final MivenoApplication m_app;
	private final long m_userServerId;

	protected void onCardClicked(CardUnit unit)
	{
		// no-op
	}

	/**
	 * Variant for any BaseFragment; it passes the fragment's activity to the base adapter instead
	 * of a DealListFragment.
	 */
	public CardsListAdapter(BaseFragment fragment, long userServerId)
	{
		super(fragment.getBaseActivity(), R.layout.listitem_cards, R.id.text_name);
		m_fragment = fragment;
		m_app = fragment.getApplication();
		m_userServerId = userServerId;
	}

	public CardsListAdapter(DealListFragment<CardsListAdapter> fragment, long userServerId)
	{
		super(fragment, R.layout.listitem_cards, R.id.text_name);
		m_fragment = fragment;
		m_app = fragment.getApplication();
		m_userServerId = userServerId;
	}

	@Override
	protected void updateView(View view, Deal deal, boolean isSelected)
	{
		final TextView textView = (TextView)view.findViewById(R.id.text_name);
		final ImageView likeIndicator = (ImageView)view.findViewById(R.id.card_like_indicator);

		// The indicator shows only when the session marks this deal as liked by this adapter's
		// user.
		likeIndicator.setVisibility(m_app.getSession().isDealLiked(deal, m_userServerId) ? View.VISIBLE : View.GONE);

		// Produces e.g. "12 Pizza" for number 12 and name Pizza.
		textView.setText(deal.getNumber() + " " + deal.getName());

		final DealCardsView dealCardsView = (DealCardsView)view.findViewById(R.id.deal_cards);
		// A new listener is set on each bind because rows are recycled and may previously have
		// shown another deal.
		dealCardsView.setOnCardClickListener(new DealCardsView.CardClickListener()
		{
			@Override
			public void onCardClicked(CardUnit unit)
			{
				CardsListAdapter.this.onCardClicked(unit);
			}
		});
		dealCardsView.load(m_app, deal.getDbId(), m_userServerId);

		// Clears any row-level click listener and background, leaving the card views as the
		// tappable parts.
		view.setOnClickListener(null);
		view.setBackgroundDrawable(null);
	}
}
