/*
 * Shows the current user's deals with their cards, a header counting unused credits, and a menu
 * action to buy cards. Tapping a card the user owns offers to open its deal or to send it to a
 * friend through PickFriendFragment. onStart asks the API client to load credits, card units,
 * cards and likes, and data events reaching updateUi refresh the list or the credit header.
 */
package ch.miveno.android.fragment.cards;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.activity.NavigationDrawerActivity;
import ch.miveno.android.fragment.album.DealDetailFragment;
import ch.miveno.android.fragment.generic.DealListFragment;
import ch.miveno.android.fragment.more.FriendsListFragment;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.User;

import java.util.Collection;

import net.vplay.util.Consumer;

public class CardsFragment extends DealListFragment<CardsListAdapter>
{
	/**
	 * Found in onViewCreated; updateCreditHeader needs it set, which holds because a fragment gets
	 * onViewCreated before onStart.
	 */
	private View m_creditHeader;

	public CardsFragment()
	{
		super(R.layout.fragment_cards);
	}

	private void cardClicked(final CardUnit unit)
	{
		// Owned quantity of this unit for the current user; with zero, the tap does nothing.
		long cardCount = m_app.getSession().getCardQuantity(unit, m_app.getSession().getCurrentUserId());

		if (0 < cardCount)
		{
			String[] options = new String[] { getString(R.string.option_goto_deal), getString(R.string.option_send_card) };

			m_app.showListDialog(options, new Consumer<Integer>()
			{
				@Override
				public void consume(Integer idx)
				{
					// The index matches the options array: 0 opens the deal, 1 picks a friend, and
					// any other value is ignored.
					if (idx == 0)
					{
						navigateToDeal(unit.getDealServerId());
					}
					else if (idx == 1)
					{
						showFriendPicker(unit);
					}
				}
			});
		}
	}

	private void navigateToDeal(long dealId)
	{
		final DealDetailFragment dealDetailFragment = DealDetailFragment.instantiate(m_app.getSession().getDealById(dealId));

		getBaseActivity().pushWithTitleId(dealDetailFragment, 0, null).commit();
	}

	private void showFriendPicker(final CardUnit unit)
	{
		final PickFriendFragment pickFriendFragment = new PickFriendFragment();
		// The enclosing class can assign the nested fragment's private field directly before
		// pushing it.
		pickFriendFragment.unit = unit;
		pickFriendFragment.setHasOptions(false);

		getBaseActivity().pushWithTitleId(pickFriendFragment, R.string.title_pick_friend, null).commit();
	}

	/**
	 * A named class, as the support library adds no fragment of an anonymous class.
	 */
	public static class PickFriendFragment extends FriendsListFragment
	{
		private CardUnit unit;

		@Override
		protected boolean onUserClicked(User selectedUser)
		{
			// Sends the card, records the event, then pops back to the previous screen.
			m_app.getApiClient().tradeCard(unit, selectedUser);
			trackEvent("trades", "SendCardToFriend", "deal" + unit.getDealServerId());
			getFragmentManager().popBackStack();
			return true;
		}
	}

	private void updateCreditHeader()
	{
		final long creditCount = m_app.getSession().countCredits(m_app.getSession().getCurrentUserId());

		// The header is hidden when the count is zero and otherwise shows the count as plain text.
		m_creditHeader.setVisibility(0 < creditCount ? View.VISIBLE : View.GONE);
		((TextView)m_creditHeader.findViewById(R.id.text)).setText(creditCount + "");
	}

	@Override
	protected CardsListAdapter createNewAdapter()
	{
		// The anonymous subclass routes card taps from the adapter's no-op hook to cardClicked.
		return new CardsListAdapter(this, m_app.getSession().getCurrentUserId())
		{
			@Override
			protected void onCardClicked(CardUnit unit)
			{
				cardClicked(unit);
			}
		};
	}

	@Override
	protected boolean createOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_cards, menu);
		return true;
	}

	@Override
	public Collection<? extends Deal> getValues()
	{
		return m_app.getSession().getAllUserDeals(m_app.getSession().getCurrentUserId());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final boolean result;
		final int itemId = item.getItemId();

		if (itemId == R.id.action_buy)
		{
			// start buy cards fragment
			getBaseActivity().pushWithTitleId(new BuyCardsFragment(), R.string.title_buy_cards, null).commit();
			result = true;
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		long userId = m_app.getSession().getCurrentUserId();
		// Requested on every start; the updateCreditHeader call below reflects only the credits
		// already in the session.
		m_app.getApiClient().loadCredits(userId);
		m_app.getApiClient().loadCardUnits();
		m_app.getApiClient().loadCardsForUser(userId);
		m_app.getApiClient().loadDealLikes(userId);

		m_app.resetCardCounter(false);
		
		updateCreditHeader();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		m_creditHeader = view.findViewById(R.id.cards_credit_header);
		m_creditHeader.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the credit screen only while the user has a credit; otherwise the tap does
				// nothing.
				if (m_app.getSession().hasCredit(m_app.getSession().getCurrentUserId()))
				{
					getActivityAs(NavigationDrawerActivity.class).pushWithTitleId(new CreditFragment(), R.string.title_credits, null).commit();
				}
			}
		});

		updateCreditHeader();
		
		trackPageView("/stickers");
	}

	@Override
	public void updateUi(int dataEvent, Object... args)
	{
		super.updateUi(dataEvent, args);

		// Card or card-unit changes for a single user reload the values and redraw the list, and
		// credit changes refresh only the header. The remaining event code reloads values without
		// an explicit notify here.
		if (DataModel.isSingleUserEvent(dataEvent, args, Card.class) || DataModel.isSingleUserEvent(dataEvent, args, CardUnit.class))
		{
			updateValues();
			m_adapter.notifyDataSetChanged();
		}
		else if (DataModel.isSingleUserEvent(dataEvent, args, Credit.class))
		{
			updateCreditHeader();
		}
		else if (dataEvent == 50433)
		{
			updateValues();
		}
	}
}
