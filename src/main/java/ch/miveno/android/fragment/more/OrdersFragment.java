/*
 * Shows the session's orders as a list, one row per order, with labelled detail rows for order
 * number, date, status, amount and payment card. The generic list base is given the layouts, reads
 * the data through getValues and fills each row through updateListItem. Each detail row is a
 * nested view that uses the same two ids for its label and its value, so one helper finds the
 * value view of any detail row. Status colours come from a lookup keyed by status ordinal, which
 * is built once. onStart flags orders as loading on the API client, and onViewCreated sets the
 * texts for an empty list.
 */
package ch.miveno.android.fragment.more;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.fragment.generic.BaseListFragment;
import ch.miveno.android.util.ApplicationLocator;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Order;
import ch.miveno.entities.PaymentMean;

import java.text.SimpleDateFormat;
import java.util.Collection;

public class OrdersFragment extends BaseListFragment.Simple<Order> {
	public OrdersFragment() {
		// Passes the generic list base the list layout, the row layout, the id of the row's title
		// text and the entity class.
		super(R.layout.fragment_list, R.layout.listitem_order, R.id.text_name, Order.class);
	}
	/**
	 * The lookup runs inside the given detail row, because the row's main title uses the same
	 * text_name id as every detail label.
	 */
	private TextView getDetailContentView(View root) {
		return (TextView) root.findViewById(R.id.text_content);
	}
	/**
	 * Maps order statuses to colour resources; a status with no entry gets null from get.
	 */
	private static enum StatusColor {
		PAID(Order.Status.PAID, R.color.order_status_paid),
		RESERVED(Order.Status.RESERVED, R.color.order_status_reserved),
		/**
		 * COMPLETED uses the same colour resource as PAID.
		 */
		COMPLETED(Order.Status.COMPLETED, R.color.order_status_paid);
		final Order.Status status;
		final int colorId;
		private StatusColor(Order.Status status, int colorId) {
			this.status = status;
			this.colorId = colorId;
		}
		/**
		 * Filled on the first call to get and then reused; sized for the three constants.
		 */
		private static SparseArray<StatusColor> s_statusColors;
		static StatusColor get(Order.Status status) {
			if(s_statusColors == null) {
				s_statusColors = new SparseArray<>(3);
				for(StatusColor sc : StatusColor.values()) {
					s_statusColors.put(sc.status.ordinal(), sc);
				}
			}
			// For example, RESERVED looks up key RESERVED.ordinal() and returns the RESERVED
			// constant, while any status not listed above returns null.
			return s_statusColors.get(status.ordinal());
		}
	}
	@Override
	protected void updateListItem(final View root, Order order, boolean selected) {
		TextView text = (TextView) root.findViewById(R.id.text_name);
		NetworkImageView image = (NetworkImageView) root.findViewById(R.id.image);
		image.setApp(m_app);
		
		View detailNumber = root.findViewById(R.id.detail_number);
		((TextView) detailNumber.findViewById(R.id.text_name)).setText(R.string.order_number);
		TextView detailNumberContent = getDetailContentView(detailNumber);
		// A server id of 1234 is shown as "#1234".
		detailNumberContent.setText("#" + order.getServerId());
		
		View detailDate = root.findViewById(R.id.detail_date);
		((TextView) detailDate.findViewById(R.id.text_name)).setText(R.string.order_date);
		// With no order time the field is cleared, so a reused row shows no earlier date.
		if(order.getTimeOrdered() != null) getDetailContentView(detailDate).setText(ApplicationLocator.formatDate(order.getTimeOrdered()));
		else getDetailContentView(detailDate).setText("");
		
		View detailStatus = root.findViewById(R.id.detail_status);
		((TextView) detailStatus.findViewById(R.id.text_name)).setText(R.string.order_status);
		TextView detailStatusContent = getDetailContentView(detailStatus);
		detailStatusContent.setText(order.getStatusFormatted());
		if(order.getStatus() != null) {
			StatusColor statusColor = StatusColor.get(order.getStatus());
			if(statusColor != null) {
				detailStatusContent.setTextColor(getResources().getColor(statusColor.colorId));
			} else {
				// A status with no colour entry takes the colour state list of the order number
				// value, so it looks like a plain value.
				detailStatusContent.setTextColor(detailNumberContent.getTextColors());
			}
		}
		
		if(order.getProduct() != null) {
			text.setText(order.getProduct().getName());
			image.setImage(order.getProduct().getImage());
			
			View detailAmount = root.findViewById(R.id.detail_amount);
			((TextView) detailAmount.findViewById(R.id.text_name)).setText(R.string.order_amount);
			// The price is stored in cents and divided by 100; 1990 cents is shown as "CHF 19.90".
			getDetailContentView(detailAmount).setText(String.format("CHF %.2f", order.getProduct().getPriceInCents() / 100f));
		} else {
			// Without a product the amount row is cleared.
			image.setImageUrl(null);
			text.setText("UNKNOWN");
			getDetailContentView(root.findViewById(R.id.detail_amount)).setText("");
		}
		
		View detailPayment = root.findViewById(R.id.detail_payment);
		TextView detailPaymentContent = getDetailContentView(detailPayment);
		ImageView detailPaymentImage = (ImageView) detailPayment.findViewById(R.id.payment_image);
		PaymentMean paymentMean = null;
		// The payment mean is read only when the order has a payment; a missing payment or a
		// missing payment mean both lead to the no-payment branch.
		if(order.getPayment() != null)	paymentMean = order.getPayment().getPaymentMean();
		// The card is shown as three masked groups, then the stored number suffix, then the expiry
		// as two-digit month and two-digit year.
		if(paymentMean != null) {
			// content
			detailPaymentContent.setText(String.format("**** **** **** %s %s",
											paymentMean.getCardNumberSuffix(),
											new SimpleDateFormat("MM/yy").format(paymentMean.getExpiryDate())));
			// image
			int imageSrc = getIcon(paymentMean.getType());
			detailPaymentImage.setImageResource(imageSrc);
			// Visibility is set again here because the no-payment branch hides the icon, and the
			// row may be reused.
			detailPaymentImage.setVisibility(View.VISIBLE);
		} else {
			detailPaymentContent.setText(R.string.orders_no_payment);
			detailPaymentImage.setVisibility(View.GONE);
		}
	}
	@Override
	protected Collection<? extends Order> getValues() {
		// The list shows whatever orders the session holds when values are read.
		return m_app.getSession().getOrders();
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		m_emptyText.setText(R.string.msg_empty_orders);
		m_emptyTextSub.setText(R.string.msg_empty_orders_sub);
		
		trackPageView("/orders");
	}
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so orders are flagged as loading each time the fragment is shown
		// again.
		m_app.getApiClient().setOrdersLoading(true);
	}
	private int getIcon(PaymentMean.Type type) {
		int imageSrc;
		switch(type) {
			case VISA:
				imageSrc = R.drawable.visa;
				break;
			case MASTERCARD:
				imageSrc = R.drawable.mastercard;
				break;
			default:
				// Any type other than the two card brands gets the platform's lock icon.
				imageSrc = android.R.drawable.ic_partial_secure;
		}
		return imageSrc;
	}
}
