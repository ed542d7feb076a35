/*
 * Like toggle for a single deal that shows the like count and a heart icon. setApp registers a
 * session listener, and setDeal fills in the count and the like state. Later deal events refresh
 * the count, and like events refresh the heart and the checked drawable state. A click records a
 * tracking event and asks the API client to toggle the like, while the view itself changes only
 * when the matching session event arrives.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealLike;

import net.vplay.util.UiUpdateListener;

public class DealLikeButton extends LinearLayout {
    private static final int[] CHECKED_STATE = new int[] {
        android.R.attr.state_checked
    };

    private MivenoApplication app;
    private Deal deal;
    private boolean liked = false;
    private TextView likesCountView;
    private ImageView heartIcon;
    
	private final UiUpdateListener updateListener = new UiUpdateListener() {
		@Override
		public void updateUi(int eventType, Object... data) {
			if (DataModel.isRefreshEvent(eventType)) {
				
				// On refresh events the button stays disabled while the app has any request in
				// flight.
				setEnabled(!app.hasActiveRequests());
			}
			
			if (DataModel.isSingleUserEvent(eventType, data, Deal.class)) {
				updateLikesCount();
			} else if (DataModel.isSingleUserEvent(eventType, data, DealLike.class)) {
				updateLikeState();
			}
		}
	};

	public DealLikeButton(Context context) {
		super(context);
	}

	public DealLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
	}

	public DealLikeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs);
	}
	
	private void updateLikesCount() {
		if (deal != null) {
			likesCountView.setText(String.valueOf(deal.getNumLikes()));
		}
	}
	
    private void initAttributes(AttributeSet attrs) {
    }
    
    /**
     * liked is stored before refreshDrawableState, which calls onCreateDrawableState and so adds
     * or drops the checked state.
     */
    private void updateLikeState() {
    	if (deal != null) {
	    	liked = app.getSession().isLikedByCurrentUser(deal);
	    	heartIcon.setImageResource(liked ? R.drawable.heart : R.drawable.heartwhite);
	    	refreshDrawableState();
    	}
    }
    
    private void sendLike() {
    	if (app != null && deal != null) {
    		app.getApiClient().toggleDealLike(deal);
    	}
    }

	public MivenoApplication getApp() {
		return app;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (app != null) app.addListener(updateListener);
	}
	
	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so the checked state fits when it is merged in.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (liked) {
            mergeDrawableStates(drawableState, CHECKED_STATE);
        }
        return drawableState;
    }
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (app != null) app.removeListener(updateListener);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		likesCountView = (TextView) findViewById(R.id.text_num_likes);
		heartIcon = (ImageView) findViewById(R.id.hearticon);
	}
	
	@Override
	public boolean performClick() {
		// The action is read before sendLike, so it names the change being made: a deal that is
		// already liked is tracked as "Unlike".
		final String eventAction = app.getSession().isLikedByCurrentUser(deal) ? "Unlike" : "Like";

		getApp().getTracker().trackEvent("album", eventAction, "deal" + deal.getServerId());
		
		sendLike();

		return super.performClick();
	}
	
	public void setApp(MivenoApplication app) {
		this.app = app;
		app.addListener(updateListener);
	}
	
	public void setDeal(Deal deal) {
		// The same deal instance is skipped. A different one updates the count and the heart at
		// once, so app must already be set.
		if (deal != this.deal) {
			this.deal = deal;
			updateLikesCount();
			updateLikeState();
		}	
	}

}
