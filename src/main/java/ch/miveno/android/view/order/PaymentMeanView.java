/*
 * Renders one payment mean as a row: holder name, masked card suffix with expiry date, and a
 * card-brand icon, plus a selection marker toggled separately. Views are looked up in
 * onFinishInflate, so setPaymentMean and setSelectedVisibility work only after inflation.
 */
package ch.miveno.android.view.order;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.entities.PaymentMean;

import org.holoeverywhere.widget.LinearLayout;

public class PaymentMeanView extends LinearLayout  {

    private TextView holderView, detailsView;
    private ImageView typeIcon, selectedIcon;

    public PaymentMeanView(Context context) {
        super(context);
    }

    public PaymentMeanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PaymentMeanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int iconResourceFor(PaymentMean.Type type) {
        // Only VISA and MASTERCARD have icons, other types map to 0, and a null type throws
        // NullPointerException at the switch.
        switch (type) {
            case VISA:
                return R.drawable.visa;
            case MASTERCARD:
                return R.drawable.mastercard;
            default:
                return 0;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.holderView = (TextView) findViewById(R.id.text_name);
        this.detailsView = (TextView) findViewById(R.id.text_details);
        this.typeIcon = (ImageView) findViewById(R.id.icon);
        this.selectedIcon = (ImageView) findViewById(R.id.icon_selected);
    }

    public void setPaymentMean(PaymentMean paymentMean) {
        this.holderView.setText(paymentMean.getHolder());
        // E.g. suffix 1234 gives "**** 1234", a tab, then the expiry date formatted by
        // EXPIRY_DATE_FORMAT.
        this.detailsView.setText(String.format("**** %s\t%s", paymentMean.getCardNumberSuffix(),
                PaymentMean.EXPIRY_DATE_FORMAT.format(paymentMean.getExpiryDate())));
        // Types without an icon pass resource id 0.
        this.typeIcon.setImageResource(iconResourceFor(paymentMean.getType()));
    }

    public void setSelectedVisibility(int visibility) {
        // Expects a View visibility constant such as VISIBLE or GONE.
        this.selectedIcon.setVisibility(visibility);
    }
}
