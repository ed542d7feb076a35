/*
 * Base view for one deal. It resolves the name, image, logo and an optional like button on
 * inflate, reads the image type and number display from XML attributes, and listens to session
 * events itself. setApp must come before setDealDbId, because setDealDbId loads the deal from the
 * session and updateViews then fills the children. The view redraws when a deal event arrives or
 * while no deal is loaded, and subclasses extend updateViews.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.miveno.android.AttributeResources;
import ch.miveno.android.MivenoApplication;
import ch.miveno.android.R;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Deal;
import ch.miveno.entities.Image;

import net.vplay.util.UiUpdateListener;

import org.holoeverywhere.widget.FrameLayout;

public class DealView extends FrameLayout implements UiUpdateListener {
	protected Deal deal;
	protected long dealDbId;
	protected MivenoApplication app;
	protected int imageType;
	protected TextView nameView;
	protected DealLikeButton likeButton;
	protected NetworkImageView imageView;
	protected NetworkImageView logoView;
	protected boolean showNumber;
	
	private static final String TAG = DealView.class.getSimpleName();

	public DealView(Context context) {
		super(context);
		init();
	}

	public DealView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	public DealView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}
	
	private void readAttributes(AttributeSet attrs) {
		init();
		if (getContext() != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, AttributeResources.NavigationStyleables.DealView);
		    if (a != null) {
		    	// Attribute 0 picks the image (0 overview, 1 featured, 2 background, anything else
		    	// overview). Attribute 1 prefixes the name with the deal number and defaults to
		    	// true.
		    	imageType = a.getInteger(0, 0);
		    	showNumber = a.getBoolean(1, true);
		    	a.recycle();
		    }
		}
	}
	
	private void init() {
	}
	
	private void reloadDeal() {
		// An id of 0 or less loads nothing and keeps the previous deal. For the same id the held
		// object is refreshed in place; for another id it is fetched again.
		if (dealDbId > 0) {
			if (deal == null || deal.getDbId() != dealDbId) {
				deal = app.getSession().getDeal(dealDbId);
			} else {
				app.getSession().refresh(deal);
			}
			
			if (likeButton != null) {
				likeButton.setDeal(deal);
			}
		}
	}
	
	private Image getDealImage() {
		final Image image;
		switch (imageType) {
			case 2: image = deal.getImageBackground();
				break;
			case 1: image = deal.getImageFeatured();
				break;
			case 0:
			default: image = deal.getImageOverview();
				break;
		}
		
		return image;
	}
	
	protected void updateViews() {
		if (deal != null) {
			if (nameView != null) {
				// With showNumber, deal number 5 shows "5 " followed by the name.
				nameView.setText(showNumber ? deal.getNumber() + " " + deal.getName() : deal.getName());
			}
			
			imageView.setImage(getDealImage());
			logoView.setImage(deal.getImageLogo());
		}
	}
	
	public MivenoApplication getApp() {
		return app;
	}

	public Deal getDeal() {
		return deal;
	}

	public long getDealDbId() {
		return dealDbId;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (app != null) app.addListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (app != null) app.removeListener(this);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		likeButton = (DealLikeButton) findViewById(R.id.action_like);
		nameView = (TextView) findViewById(R.id.text_name);
		imageView = (NetworkImageView) findViewById(R.id.image);
		logoView = (NetworkImageView) findViewById(R.id.image_logo);
	}
	
	public void setApp(MivenoApplication app) {
		this.app = app;
		this.app.addListener(this);
		logoView.setApp(this.app);
		imageView.setApp(this.app);
		
		
		if (likeButton != null)
			likeButton.setApp(this.app);
	}

	public void setDealDbId(long dealDbId) {
		if (dealDbId != this.dealDbId) {
			this.dealDbId = dealDbId;
			reloadDeal();
			updateViews();
		}
	}
	
	@Override
	public void updateUi(int eventType, Object... eventData) {
		// Any event reloads while no deal is held, so a deal not yet in the session is picked up
		// on a later event.
		if (deal == null || 
				DataModel.isSingleUserEvent(eventType, eventData, Deal.class)) {
			reloadDeal();
			updateViews();
		} 
	}
}
