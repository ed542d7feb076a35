/*
 * Shows the session's instant prize cards in a grid, each cell with the prize's card image.
 * Tapping a cell opens the card's web page in a WebViewFragment. onStart asks the API client to
 * load the cards, resets the card counter and logs the page view, while getValues reads the cards
 * from the session.
 */
package ch.miveno.android.fragment.more;

import android.view.View;
import android.widget.GridView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.fragment.generic.WebViewFragment;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.InstantPrizeCard;

import java.util.Collection;

public class InstantPrizesFragment extends BaseListFragment.Simple<InstantPrizeCard> {
    public InstantPrizesFragment() {
        super(R.layout.fragment_instant_prizes, R.layout.listitem_instant_prize, android.R.id.text1, InstantPrizeCard.class);
    }

    protected GridView getGrid() {
        return (GridView) getAbsListView();
    }

    protected Collection<? extends InstantPrizeCard> getValues() {
        return m_app.getSession().getInstantPrizeCards();
    }

    public void onStart() {
        super.onStart();
        m_app.getApiClient().loadInstantPrizeCards();
        m_app.resetCardCounter(true);
        trackPageView("/instantPrizes");
    }

    protected void updateListItem(View view, final InstantPrizeCard item, boolean isSelected) {
        ((NetworkImageView) view.findViewById(R.id.image)).setImage(item.getInstantPrize().getImageCard());
        // The listener is set again on every bind, so a recycled cell opens the card it now shows.
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                getBaseActivity().pushWithTitleId(WebViewFragment.instantiate(item.getWebviewUrl()), R.string.title_instant_prize, null).commit();
            }
        });
    }
}
