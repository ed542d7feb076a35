/*
 * Shows up to four card slots for one deal and keeps them in step with the session. load stores
 * the app, deal id and units limit, registers the update listener and binds every slot through
 * updateCards. updateCards looks up the deal's card units and hands each slot, with its quantity,
 * to the static bindCardUnit. bindCardUnit picks between the card image, a plain placeholder and a
 * tinted numbered placeholder, so the tint set by setTintColor changes how missing cards look. The
 * slot views are found only in onFinishInflate and app is set only by load, so updateCards needs
 * both to have run.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Card;
import ch.miveno.entities.CardUnit;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Image;

import java.util.List;

import net.vplay.util.UiUpdateListener;

import org.holoeverywhere.widget.LinearLayout;

public class DealCardsView extends LinearLayout {
	public interface CardClickListener {
		public void onCardClicked(CardUnit card);
	}
	
	/**
	 * Slot ids in display order. onFinishInflate resolves them into cardViews, and updateCards
	 * fills slot i with the i-th card unit of the deal, so a deal with more than four units shows
	 * only the first four.
	 */
	public static final int[] cardIds = new int[] {R.id.card1, R.id.card2, R.id.card3, R.id.card4};
    private Deal deal;
    private long dealDbId;
    private MivenoApplication app;
    private View[] cardViews;
    private long unitsLimit;
    private CardClickListener onCardClickListener;
    private Integer tintColor = null;
    
	/**
	 * A deal event only refreshes the cached deal and rebinds nothing. Card and card unit events
	 * rebind all slots, since they change which cards are owned and how many.
	 */
	private final UiUpdateListener updateListener = new UiUpdateListener() {
		@Override
		public void updateUi(int eventType, Object... data) {
			if (DataModel.isSingleUserEvent(eventType, data, Deal.class)) {
				deal = app.getSession().getDeal(dealDbId);
			} else if (DataModel.isSingleUserEvent(eventType, data, Card.class)
					|| DataModel.isSingleUserEvent(eventType, data, CardUnit.class)) {
				updateCards();
			}
		}
	};

    public DealCardsView(Context context) {
        super(context);
        init();
    }

    public DealCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DealCardsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
    }

    /**
     * Binds one card. Its card unit is looked up in the session, the card's own quantity is used
     * and no tint is passed, so a card with quantity 0 gets the plain placeholder.
     */
    public static void bindCard(final MivenoApplication app, View cardView, Card card, @Nullable final CardClickListener listener) {
    	final CardUnit cardUnit = app.getSession().findCardUnit(card);
    	
    	bindCardUnit(app, cardView, cardUnit, card.getQuantity(), listener, null);
    }
    
    public static void bindCardUnit(final MivenoApplication app, View cardView, @Nullable final CardUnit cardUnit, int quantity, @Nullable final CardClickListener listener, Integer tintColor) {
    	Image cardImage = null;
    	
    	if (cardUnit == null) {
    		cardImage = Image.EMPTY;
    	} else {
    		cardImage = cardUnit.getImage();
    	}
    	
    	final NetworkImageView imageView = (NetworkImageView) cardView.findViewById(R.id.image);
    	imageView.setApp(app);
    	TextView quantityText = (TextView) cardView.findViewById(R.id.text_count);
    	// Count text is set only for duplicates: quantity 3 shows the card_quantity string
    	// formatted with 3. Visibility is set at the end for every quantity, so a reused view with
    	// quantity 1 or 0 hides text left over from an earlier bind.
    	if (quantity > 1) {
    		quantityText.setText(app.getResources().getString(R.string.card_quantity, quantity));
    	}

    	// The click listener is cleared when either the listener or the unit is missing, so a
    	// reused slot never keeps a handler for a card it no longer shows.
    	if (listener != null && cardUnit != null) {
    		imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onCardClicked(cardUnit);
                }
    		});
    	} else {
    		imageView.setOnClickListener(null);
    	}
    	
    	TextView numberText = (TextView) cardView.findViewById(R.id.text_number);
		// Owned cards show their image, and any tint filter from an earlier bind is removed. With
		// quantity 0 the placeholder depends on whether a tint is given.
		if (quantity > 0) {
			imageView.setImage(quantity <= 0 ? Image.EMPTY : cardImage);
			imageView.setColorFilter(null);
			numberText.setVisibility(View.GONE);
		} else if (tintColor == null) {
			numberText.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.cardplaceholder);
		} else {
			// missing card: show a tinted placeholder with the card number
			numberText.setVisibility(View.VISIBLE);
			if (cardUnit == null) {
				numberText.setText("");
			} else {
				// The label is the unit's deal number, zero-padded to two digits, then the card
				// number: deal 3 with card 2 gives "03.2".
				numberText.setText(String.format("%02d.%d", app.getSession().getDealById(cardUnit.getDealServerId()).getNumber(), cardUnit.getNumber()));
			}
			imageView.setImageResource(R.drawable.cardplaceholdermask);
			// SRC_IN keeps the mask's shape and paints it in the tint color.
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		
    	quantityText.setVisibility(quantity > 1 ? View.VISIBLE : View.GONE);
    }

    public void updateCards() {
    	// cardUnits may be null or shorter than the slot count. Those slots get a null unit and
    	// quantity 0.
    	List<CardUnit> cardUnits = app.getSession().getCardUnits(deal);
    	
        for (int i = 0; i < cardViews.length; i++) {
        	CardUnit cardUnit = null;
        	if (cardUnits != null && cardUnits.size() > i) {
        		cardUnit = cardUnits.get(i);
        	}
            // The quantity comes from the session, limited by the unitsLimit that was passed to
            // load.
            bindCardUnit(app, cardViews[i], cardUnit, cardUnit == null ? 0 : app.getSession().getCardQuantity(cardUnit, unitsLimit), onCardClickListener, tintColor);
        }
    }
    
    public void load(MivenoApplication app, long dealDbId, long unitsLimit) {
    	this.app = app;
    	this.dealDbId = dealDbId;
    	this.deal = app.getSession().getDeal(dealDbId);
    	this.unitsLimit = unitsLimit;
    	
    	// The listener is registered here because onAttachedToWindow registers nothing while app
    	// is still null; onDetachedFromWindow removes it again.
    	app.addListener(updateListener);
    	
    	updateCards();
    }
    
    public CardClickListener getOnCardClickListener() {
        return onCardClickListener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // app is null until load, so attaching to the window before load registers no listener.
        if (app != null) app.addListener(updateListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (app != null) app.removeListener(updateListener);
    }

    @Override
    protected void onFinishInflate() {
    	cardViews = new View[cardIds.length];
        for (int i = 0; i < cardIds.length; i++) {
        	cardViews[i] = findViewById(cardIds[i]);
        }
    }

    public void setOnCardClickListener(CardClickListener onCardClickListener) {
        this.onCardClickListener = onCardClickListener;
    }

	public void setTintColor(@Nullable Integer tintColor) {
		this.tintColor = tintColor;
	}
}
