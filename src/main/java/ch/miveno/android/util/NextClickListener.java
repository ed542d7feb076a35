/*
 * Turns a view click into a call to a NextAction callback; attach replaces any click listener the
 * view already had.
 */
package ch.miveno.android.util;

import android.view.View;

public class NextClickListener implements View.OnClickListener {
	private final NextAction action;

	public NextClickListener(NextAction action) {
		this.action = action;
	}

	public static void attach(NextAction action, View view) {
		view.setOnClickListener(new NextClickListener(action));
	}

	@Override
	public void onClick(View v) {
		action.next();
	}

	/**
	 * Single-method callback run once per click.
	 */
	public static interface NextAction {
		void next();
	}
}
