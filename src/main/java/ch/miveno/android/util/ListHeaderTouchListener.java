/*
 * Lets a vertical drag on a list collapse or reveal a header above it. It does this by changing
 * the header's top margin between minus its measured height (hidden) and 0 (fully shown). onTouch
 * sends down, move and up events to startTouch, handleMove and endTouch. These share the last y
 * position, the total drag distance and whether the header moved. The header must have
 * LinearLayout layout params.
 */
package ch.miveno.android.util;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

public class ListHeaderTouchListener implements View.OnTouchListener {
	public static final String TAG = ListHeaderTouchListener.class.getSimpleName();

	private final View header;
	private final LinearLayout.LayoutParams headerParams;
	private float lastY;
	private ListView listView;
	private boolean moved;
	private boolean tracking;
	private float totalDrag;

	public ListHeaderTouchListener(final ListView listView, final View header) {
		lastY = Float.NaN;
		this.listView = listView;
		headerParams = (LinearLayout.LayoutParams) header.getLayoutParams();
		this.header = header;
		moved = false;
		tracking = false;
	}

	private void setHeaderTopMargin(int topMargin) {
		headerParams.topMargin = topMargin;
		header.requestLayout();
		moved = true;
	}

	private boolean isHeaderExpanded() {
		return headerParams.topMargin >= 0;
	}

	/**
	 * Returns false so the down event still reaches the list.
	 */
	private boolean startTouch(float x, float y) {
		lastY = y;
		totalDrag = 0;
		moved = false;
		tracking = true;
		return false;
	}

	// true when the list is scrolled away from its top by at least one pixel
	private boolean isListScrolledDown() {
		boolean scrolled = true;

		int firstVisiblePosition = 0;
		int offset;

		View child = listView.getChildAt(0);
		if (child == null) {
			offset = 0;
		} else {
			// Estimates the scroll distance as if every row were as tall as the first visible one.
			// With first visible position 2, rows 50 px high and a top of -10, the offset is 10 +
			// 2 × 50 = 110.
			offset = -child.getTop();
			firstVisiblePosition = listView.getFirstVisiblePosition();
			offset += firstVisiblePosition * child.getHeight();
		}
		if (offset < 1) {
			scrolled = false;
		}
		return scrolled;
	}

	private boolean handleMove(float x, float y) {
		boolean consumed;

		// A move that arrives without a preceding down starts tracking here.
		if (!tracking) {
			startTouch(x, y);
		}

		if (Float.isNaN(lastY)) {
			lastY = y;
			consumed = true;
		} else {
			// Example with a fully shown 100 px header: an upward delta of -30 sets the margin to
			// max(-100, 0 - 30) = -30, and a larger delta stops at -100, which hides the header. A
			// downward delta moves the margin back toward 0, but only while the list is at its
			// top.
			int roundY = Math.round(y - lastY);
			totalDrag += Math.abs(roundY);
			if (roundY < 0) {
				if (!isHeaderHidden()) {
					setHeaderTopMargin((int) Math.max(-header.getMeasuredHeight(), headerParams.topMargin + roundY));
					consumed = true;
				} else {
					lastY = y;
					consumed = false;
				}
			} else if (roundY > 0) {
				if (!isHeaderExpanded() && !isListScrolledDown()) {
					setHeaderTopMargin((int) Math.min(0, headerParams.topMargin + roundY));
					consumed = true;
				} else {
					lastY = y;
					consumed = false;
				}
			} else {
				lastY = y;
				consumed = false;
			}
		}

		return consumed;
	}

	private boolean isHeaderHidden() {
		return headerParams.topMargin <= -header.getMeasuredHeight();
	}

	private boolean endTouch(float x, float y) {
		lastY = Float.NaN;
		boolean wasMoved = moved;
		moved = false;
		tracking = false;
		// The release is consumed only after more than 3 px of total drag that moved a header that
		// is still visible, so a tap passes through to the list.
		return totalDrag > 3 && wasMoved && !isHeaderHidden();
	}

	@Override
	public boolean onTouch(View v, MotionEvent e) {
		boolean consumed;

		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				consumed = startTouch(e.getX(), e.getY());
				break;
			case MotionEvent.ACTION_UP:
				consumed = endTouch(e.getX(), e.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				consumed = handleMove(e.getX(), e.getY());
				break;
			default:
				consumed = false;
				break;
		}

		return consumed;
	}
}
