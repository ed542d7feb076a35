/*
 * Shows a fixed list of card-pack offers under a header text, each row giving pack count, price in
 * CHF and a bonus note.
 */
package ch.miveno.android.fragment.cards;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;

import java.util.ArrayList;
import java.util.Collection;

public class BuyCardsFragment extends BaseListFragment.Simple<BuyCardsFragment.CardPack>
{
	/**
	 * Offers are built in onCreate; before then getValues returns null.
	 */
	private Collection<CardPack> m_packs;

	public BuyCardsFragment()
	{
		super(R.layout.fragment_list, null);
	}

	@Override
	protected Collection<? extends CardPack> getValues()
	{
		return m_packs;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Prices are in cents, so 500 shows as CHF 5.00; the single pack has an empty bonus text,
		// so its second line stays blank.
		m_packs = new ArrayList<>();
		m_packs.add(new CardPack(1, 100, ""));
		m_packs.add(new CardPack(5, 500, "+3 Kärtchen GRATIS"));
		m_packs.add(new CardPack(20, 2000, "+21 Kärtchen GRATIS"));
		m_packs.add(new CardPack(100, 10000, "+121 Kärtchen GRATIS"));
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		final TextView textView = new TextView(getCustomContext());
		textView.setText("Kaufe dir mehr Kärtchen. Ein Päckchen enthält drei Kärtchen.");
		textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		// Converts 20 dp to pixels for this display, e.g. 40 px at density 2.
		final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, getResources().getDisplayMetrics());
		textView.setPadding(padding, padding, padding, padding);

		getListView().addHeaderView(textView);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	protected void updateListItem(View view, CardPack pack, boolean selected)
	{
		((TextView)view.findViewById(android.R.id.text1)).setText(String.format("%d Päckchen: CHF %.2f", pack.m_count, pack.m_priceInCents / 100f));
		((TextView)view.findViewById(android.R.id.text2)).setText(pack.m_text);
	}

	/**
	 * Holds one offer, set only in the constructor; the enclosing fragment reads its private
	 * fields directly.
	 */
	protected static class CardPack
	{
		private int m_priceInCents;
		private String m_text;
		private int m_count;

		public CardPack(int count, int priceInCents, String text)
		{
			m_priceInCents = priceInCents;
			m_text = text;
			m_count = count;
		}
	}
}
