/*
 * Lists the session's saved payment means, each drawn by a PaymentMeanView. Tapping a row opens a
 * confirmation dialog, and a positive answer asks the API client to delete that payment mean.
 * onStart flags payment means as loading and records a page view, and getValues reads the current
 * list from the session.
 */
package ch.miveno.android.fragment.more;

import android.annotation.SuppressLint;
import android.view.View;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.view.order.PaymentMeanView;
import ch.miveno.entities.PaymentMean;

import java.util.Collection;

import net.vplay.util.Consumer;

public class PaymentMeansFragment extends BaseListFragment.Simple<PaymentMean> {
	public PaymentMeansFragment() {
		super(R.layout.fragment_list, R.layout.view_payment_mean, R.id.text, PaymentMean.class);
	}

	/**
	 * Lets a subclass supply its own row layout and text id while the list layout and entity class
	 * stay the same.
	 */
	@SuppressLint("ValidFragment")
	protected PaymentMeansFragment(int listItemLayout, int textViewId) {
		super(R.layout.fragment_list, listItemLayout, textViewId, PaymentMean.class);
	}

	@Override
	protected void updateListItem(final View view, final PaymentMean paymentMean, boolean selected) {
		PaymentMeanView paymentMeanView = (PaymentMeanView) view.findViewById(R.id.payment_mean);
		paymentMeanView.setPaymentMean(paymentMean);
		// The listener is set again on every bind, so on a reused row it always holds the payment
		// mean that row now shows.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_app.showDialogWithOptions(getString(R.string.msg_confirm_delete_payment_mean, paymentMean.getHolder()), true, new Consumer<Boolean>() {
					@Override
					public void consume(Boolean result) {
						// Only a positive answer deletes; any other answer leaves the payment mean
						// in place.
						if(result) {
							m_app.getApiClient().deletePaymentMean(paymentMean);
						}
					}
				});
			}
		});
	}

	@Override
	protected Collection<? extends PaymentMean> getValues() {
		return m_app.getSession().getPaymentMeans();
	}
	@Override
	public void onStart() {
		super.onStart();
		m_app.getApiClient().setPaymentMeansLoading(true);
		
		trackPageView("/more/paymentmean");
	}
}
