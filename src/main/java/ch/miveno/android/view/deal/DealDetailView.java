/*
 * Full-screen deal page built on DealView. It fills the title, description, link and terms, tints
 * the page backgrounds and the card slots with the deal color, and adds scroll effects.
 * onFinishInflate resolves the child views, hooks up the scroll listener and registers a global
 * layout listener. After each layout, that listener sizes the overscroll footer to the cards view
 * and makes the front page fill the space between header and footer. While the content scrolls,
 * the scroll indicator fades and the image moves up in proportion. setDealDbId loads the cards
 * view before DealView reloads the deal and calls updateViews, which retints the cards.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.view.NotifyingScrollView;

import com.nineoldandroids.view.ViewHelper;

import net.vplay.util.StringUtil;

public class DealDetailView extends DealView {
	
	private View frontPage;
	private View descPage;
	private View termsPage;
	private View contentView;
	private View overscrollHeader;
	private View overscrollFooter;
	private DealCardsView cardsView;
	
	private TextView titleView, descriptionView, linkView, termsView;
	private View scrollView;
	private View scrollIndicator;
    private final NotifyingScrollView.ScrollListener scrollListener = new NotifyingScrollView.ScrollListener() {
        @Override
        public void onScrollChanged(NotifyingScrollView scrollView, int x, int y, int oldX, int oldY) {

        	// fade out the scroll indicator while scrolling down
        	float fadeDistance = getResources().getDimension(R.dimen.deal_details_scroll_indicator_fade_distance);
        	// Example: with a fade distance of 100 and y of 50, alpha is 0.5 and the indicator is
        	// half visible. From y 100 on it stays fully hidden.
        	float alpha = Math.min(1, y / fadeDistance);
        	
        	ViewHelper.setAlpha(scrollIndicator, 1-alpha);
        	
        	// move the image proportionally to the content scroll position
        	int imageOverflow = imageView.getMeasuredHeight() - DealDetailView.this.getMeasuredHeight();
        	int scrollHeight = scrollView.getMeasuredHeight();
        	int contentOverflow = contentView.getMeasuredHeight() - scrollHeight;
        	
        	if (imageOverflow > 0 && contentOverflow > 0) {
            	// The image shifts by the same fraction of its overflow as the content has
            	// scrolled of its own. With 200 image overflow, 400 content overflow and y of 100
            	// it moves up 50. The multiply comes before the integer divide, so little is lost
            	// to truncation. If either overflow is 0 or less the image stays put, which also
            	// avoids dividing by zero.
            	int size = -imageOverflow * y / contentOverflow;
            	ViewHelper.setTranslationY(imageView, size);
        	}
        }
    };

	public DealDetailView(Context context) {
		super(context);
	}

	public DealDetailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DealDetailView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	private void setBackgroundTint(int newTint, View view) {
		if (view.getBackground() instanceof ShapeDrawable) {
			// Mutating first gives this view its own drawable state, so recoloring does not change
			// other views that share the same background resource.
			view.getBackground().mutate();
			((ShapeDrawable)view.getBackground()).getPaint().setColor(newTint);
		} else if(view.getBackground() instanceof GradientDrawable) {
			view.getBackground().mutate();
			((GradientDrawable)view.getBackground()).setColor(newTint);
		} else {
			// A background of any other kind is replaced with a plain color.
			Log.d("View", "deal detail view background was neither shape nor gradient");
			view.setBackgroundColor(newTint);
		}
	}
	
	/**
	 * Runs after each layout, so the measured sizes are current. Example: a 1000 px scroll view
	 * with a 200 px footer and a 100 px header gives the front page a 700 px minimum height.
	 */
	private void init() {
		final int scrollHeight = scrollView.getMeasuredHeight();
		final int cardsHeight = overscrollFooter.getMeasuredHeight();
		final int headerHeight = overscrollHeader.getMeasuredHeight();
		final int pageHeight = scrollHeight - cardsHeight - headerHeight;
		
		// setMinimumHeight asks for another layout, so it is only called on a change.
		if (frontPage.getMinimumHeight() != pageHeight) {
			frontPage.setMinimumHeight(pageHeight);
		}
	}
	
	private void reloadDeal() {
		// The footer is kept at the cards view's measured height. Called from onFinishInflate
		// before any measure pass, that height is still 0, so the layout listener sets it again
		// after each layout.
		int cardsHeight = cardsView.getMeasuredHeight();
		ApplicationLocator.setHeight(overscrollFooter, cardsHeight);
	}
	
	private int getDealColor() {
		if (!StringUtil.isEmpty(deal.getTintColor())) {
			
			try {
				// keep the RGB part of the deal color with a fixed alpha
				return Color.parseColor(deal.getTintColor()) & 0x00ffffff | 0xc0000000;
			} catch (IllegalArgumentException ex) {
				Log.w("View", "could not parse deal tint color: " + deal.getTitle(), ex);
			}
		}
		
		// Used when the deal has no color or its color fails to parse.
		return getResources().getColor(R.color.black_50);
	}
	
	@Override
	protected void updateViews() {
		super.updateViews();
		
		descriptionView.setText(deal.getDescription());
		titleView.setText(deal.getTitle());
		termsView.setText(deal.getTerms());
		
		// The link is shown only when both text and URL exist. It is wrapped in an anchor, which
		// the LinkMovementMethod set in onFinishInflate makes clickable.
		if (deal.getLinkText() != null && deal.getLinkUrl() != null) {
			String text = String.format("<a href=\"%s\">%s</a>", deal.getLinkUrl(), deal.getLinkText());
			
			linkView.setText(Html.fromHtml(text));
			linkView.setVisibility(View.VISIBLE);
		} else {
			linkView.setVisibility(View.GONE);
		}
		
		int newTint = getDealColor();
		
		setBackgroundTint(newTint, frontPage.findViewById(R.id.deal_detail_page_content));
		setBackgroundTint(newTint, descPage.findViewById(R.id.deal_detail_page_content));
		setBackgroundTint(newTint, termsPage);
		
		// The cards are rebound here so that missing cards take the new tint.
		cardsView.setTintColor(newTint);
		cardsView.updateCards();
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		cardsView = (DealCardsView) findViewById(R.id.deal_cards);
		overscrollFooter = findViewById(R.id.overscroll_footer);
		overscrollHeader = findViewById(R.id.overscroll_header);
		scrollView = findViewById(R.id.scroll_view);
		((NotifyingScrollView)scrollView).setOnScrollListener(scrollListener);
		
		contentView = findViewById(R.id.deal_details_content);
		frontPage = findViewById(R.id.deal_detail_front_page);
		descPage = findViewById(R.id.deal_detail_desc_page);
		termsPage = findViewById(R.id.deal_detail_terms_page);
		
		titleView = (TextView) findViewById(R.id.deal_title);
		descriptionView = (TextView) findViewById(R.id.deal_description);
		linkView = (TextView) findViewById(R.id.deal_link);
		linkView.setMovementMethod(LinkMovementMethod.getInstance());
		termsView = (TextView) findViewById(R.id.deal_terms);
		
		scrollIndicator = findViewById(R.id.scroll_indicator);
		
		reloadDeal();
		// The listener stays registered and runs after every layout pass, so the footer and front
		// page sizes follow changes in the cards view and the scroll view.
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		        reloadDeal();
		        init();
		    }
		});
	}
	
	@Override
	public void setDealDbId(long dealDbId) {

		// The id is compared before super stores it, so the cards view is reloaded only when the
		// deal changes. The current user id is passed as the units limit, and app must already be
		// set.
		if (dealDbId != this.dealDbId)
			cardsView.load(app, dealDbId, app.getSession().getCurrentUserId());
		
		super.setDealDbId(dealDbId);
	}
	
}
