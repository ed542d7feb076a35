/*
 * Runs the animated opening of credit packs. A tap on the closed pack asks the API client to apply
 * the next credit. The redeemed-credit event in updateUi stores that credit and calls
 * showNextCard, and each later tap steps through the credit's instant prizes and then its cards.
 * When they run out, cardPackFinished either resets for the next credit or pops the fragment when
 * none remains.
 */
package ch.miveno.android.fragment.cards;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Credit;
import ch.miveno.entities.Image;

import com.nineoldandroids.view.ViewHelper;

public class CreditFragment extends BaseFragment
{
	private Animation animDown;
	private Animation animDownReverse;
	private Animation animDrawer;
	private Animation animInstant;
	private Animation animUp;
	private NetworkImageView m_imgCard;
	private ImageView m_imgPack;
	private Image m_nextImg;
	// true while the next card waits for the drawer animation; taps meanwhile are ignored
	private boolean m_cardPending;
	private Credit m_redeemedCredit;
	private int m_sidebarDuration;
	private TextView m_textHeader;
	
	/**
	 * Position in the opened pack; -1 means no pack is open and the next tap redeems a credit.
	 */
	private int m_cardIndex = -1;

	public CreditFragment()
	{
		super(R.layout.fragment_credits);
	}

	private void cardPackFinished()
	{
		if (getNextCredit() == null)
		{
			finish();
		}
		else
		{
			m_cardIndex = -1;
			m_textHeader.setText(R.string.msg_tap_card_pack);
			m_imgPack.setImageResource(R.drawable.cardpack);
			m_imgPack.startAnimation(animDownReverse);
		}
	}

	private void finish()
	{
		getFragmentManager().popBackStack();
	}

	private Credit getNextCredit()
	{
		return m_app.getSession().getCredit(m_app.getSession().getCurrentUserId());
	}

	private void redeemNextCredit()
	{
		final Credit nextCredit = getNextCredit();
		if (nextCredit != null)
		{
			m_app.getApiClient().applyCredit(nextCredit);
		}
		else
		{
			finish();
		}
	}

	private void showCurrentCard()
	{
		// An image shows only if showNextCard found one for an index still inside the pack; past
		// the end m_nextImg stays null and the pack is finished.
		boolean showNextCard = (m_nextImg != null && m_cardIndex < m_redeemedCredit.instantPrizeCount() + m_redeemedCredit.cardCount());
		
		if (showNextCard)
		{
			m_imgCard.setImage(m_nextImg);
			m_imgCard.startAnimation(animUp);
			m_textHeader.setText(R.string.msg_tap_card);
			// Cleared so that a later call without a new image ends the pack.
			m_nextImg = null;
		}
		else
		{
			cardPackFinished();
		}
	}

	private void showNextCard()
	{
		boolean isInstant = false;
		m_cardIndex++;
		if (m_redeemedCredit != null && m_cardIndex >= 0)
		{
			// Instant prizes come first, then cards: with 2 prizes and 3 cards, indexes 0-1 pick
			// prizes, 2-4 pick cards.get(index - 2), and index 5 picks nothing.
			if (m_cardIndex < m_redeemedCredit.instantPrizeCount())
			{
				m_nextImg = m_redeemedCredit.instantPrizeCards.get(m_cardIndex).getInstantPrize().getImageCard();
				isInstant = true;
			}
			else if (m_cardIndex < m_redeemedCredit.instantPrizeCount() + m_redeemedCredit.cardCount())
			{
				m_nextImg = m_redeemedCredit.cards.get(m_cardIndex - m_redeemedCredit.instantPrizeCount()).getImage();
			}
		}
		// Only index 0 reaches this branch, since the index is incremented from at least -1; the
		// first card appears at once while the pack slides down.
		if (m_cardIndex <= 0)
		{
			showCurrentCard();
			m_imgPack.startAnimation(animDown);
		}
		else
		{
			m_imgCard.startAnimation(isInstant ? animInstant : animDrawer);
			// Blocks taps until the delayed runnable shows the next card, so fast taps cannot skip
			// the animation.
			m_cardPending = true;
			getView().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					m_cardPending = false;
					showCurrentCard();
				}
			}, m_sidebarDuration);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		animDown = AnimationUtils.loadAnimation(getCustomContext(), R.anim.anim_move_down);
		animDownReverse = AnimationUtils.loadAnimation(getCustomContext(), R.anim.anim_move_down_reverse);
		animUp = AnimationUtils.loadAnimation(getCustomContext(), R.anim.anim_move_up);

		// Half the configured duration, e.g. 800 ms gives 400 ms; it is used both as the animation
		// length and as the delay before the next card.
		m_sidebarDuration = getResources().getInteger(R.integer.card_to_drawer_animation_duration_ms) / 2;

		animDrawer = AnimationUtils.loadAnimation(getCustomContext(), R.anim.card_scanned);
		animDrawer.setDuration(m_sidebarDuration);
		animInstant = AnimationUtils.loadAnimation(getCustomContext(), R.anim.instant_price_card_scanned);
		animInstant.setDuration(m_sidebarDuration);

		m_textHeader = (TextView)view.findViewById(R.id.text_header);
		m_textHeader.setText(R.string.msg_tap_card_pack);
		m_imgPack = (ImageView)view.findViewById(R.id.image_credit_pack);

		view.findViewById(R.id.content).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With no open pack a tap redeems a credit; inside a pack it advances unless a
				// card is still pending.
				if (m_cardIndex < 0)
				{
					redeemNextCredit();
				}
				else if (!m_cardPending)
				{
					showNextCard();
				}
			}
		});

		m_imgCard = (NetworkImageView)view.findViewById(R.id.image_card);
		ViewHelper.setScaleX(m_imgCard, 2.0F);
		ViewHelper.setScaleY(m_imgCard, 2.0F);
		
		trackPageView("/stickers/openflowpack");
	}

	@Override
	public void updateUi(int dataEvent, Object... args)
	{
		// 50450: credit redemption failed, 50449: credit redeemed
		if (dataEvent == 50450)
		{
			final Credit failedCredit = (Credit)args[0];
			Log.e(LOG_TAG, "redemption for credit failed, serverId = " + failedCredit.getServerId());
			finish();
		}
		else if (dataEvent == 50449)
		{
			m_redeemedCredit = (Credit)args[0];
			m_imgPack.setImageResource(R.drawable.cardpack_ripped);
			showNextCard();
		}
		super.updateUi(dataEvent, args);
	}
}
