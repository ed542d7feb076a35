/*
 * Row of bullet images, one per page, with the current page's bullet active. setNumPages grows or
 * shrinks the row and keeps the current page in range, and setPageNumber moves the active bullet.
 */
package ch.miveno.android.view.deal;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import ch.miveno.android.R;

import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.LinearLayout;

public class PagesIndicator extends LinearLayout {
	
	private int pageCount;
	private int currentPage;
	private List<ImageView> bullets;

	public PagesIndicator(Context context) {
		super(context);
		reset();
	}

	public PagesIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
	}

	public PagesIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		reset();
	}
	
	private void reset() {
		pageCount = 0;
		currentPage = 0;
		bullets = new ArrayList<ImageView>();
	}
	
	private ImageView createBullet() {
		return (ImageView) LayoutInflater.inflate(getContext(), R.layout.pages_indicator_item, this, false);
	}
	
	private void updateBullets() {
		int index = 0;
		for (ImageView bullet : bullets) {
			bullet.setImageResource(index == currentPage ? 
					R.drawable.bulletactive : R.drawable.bulletinactive);
			index++;
		}
	}
	
	public void setNumPages(int newCount) {
		if (pageCount != newCount) {
			// Clamp: current page 4 with 3 pages becomes 2, and with 0 pages it becomes 0.
			if (currentPage >= newCount) {
				currentPage = Math.max(0, newCount - 1);
			}
			
			pageCount = newCount;
			
			// Extra bullets are removed from the front; they all look alike until updateBullets
			// redraws them.
			while (bullets.size() > newCount) {
				removeView(bullets.remove(0));
			}
			
			while (bullets.size() < newCount) {
				ImageView bullet = createBullet();
				bullets.add(bullet);
				addView(bullet);
			}
			
			updateBullets();
		}
	}
	
	/**
	 * There is no range check, so an index outside the bullets leaves every bullet inactive.
	 */
	public void setPageNumber(int newPageNumber) {
		currentPage = newPageNumber;
		updateBullets();
	}

}
