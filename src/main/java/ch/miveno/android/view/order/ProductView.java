/*
 * Shows a product row: name, network image and a price line built as HTML. The price line
 * separates free items, free items with a list price, discounted prices and plain prices,
 * colouring amounts and striking through the list price with StrikeTagHandler. Views are bound in
 * onFinishInflate, and setProduct accepts null to blank the row.
 */
package ch.miveno.android.view.order;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.util.StrikeTagHandler;
import ch.miveno.android.view.img.NetworkImageView;
import ch.miveno.entities.Image;
import ch.miveno.entities.Product;

import org.holoeverywhere.widget.LinearLayout;

/**
 * ProductView shows name, image and price of a product.
 * 
 * @see NetworkImageView, Product
 */
public class ProductView extends LinearLayout {

    private TextView nameView, priceView;
    private NetworkImageView imageView;

    public ProductView(Context context) {
        super(context);
    }

    public ProductView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProductView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public NetworkImageView getImageView() {
        return imageView;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.nameView = (TextView) findViewById(R.id.text_name);
        this.priceView = (TextView) findViewById(R.id.text_price);
        this.imageView = (NetworkImageView) findViewById(R.id.image);
    }

    public void setProduct(@Nullable Product product) {
        this.nameView.setText(product == null ? "" : product.getName());
        // A null product passes Image.EMPTY, so the image view reloads from that rather than
        // keeping the previous product's picture.
        imageView.setImage(product == null ? Image.EMPTY : product.getImage());
        if (product == null) {
            priceView.setText("");
        } else if (product.getPriceInCents() == 0 && product.getListPriceInCents() == 0) {
            // Masking with 0x00FFFFFF drops the alpha byte so %x prints only the RGB part for the
            // font colour.
            priceView.setText(Html.fromHtml(String.format("<font color=\"#%x\">%s</font>",
                    getResources().getColor(R.color.miveno_green) & 0x00FFFFFF,
                    getResources().getString(R.string.freeofcharge)), null, new StrikeTagHandler()));
        } else if (product.getPriceInCents() == 0 && product.getListPriceInCents() > 0) {
            // Zero price with a positive list price shows the free text followed by the
            // struck-through list price.
            priceView.setText(Html.fromHtml(String.format(
                    "<font color=\"#%x\">%s</font> <%s><font color=\"#%x\">CHF %.2f</font></%s>",
                    getResources().getColor(R.color.miveno_green) & 0x00FFFFFF,
                    getResources().getString(R.string.freeofcharge), "strike",
                    getResources().getColor(R.color.black_50) & 0x00FFFFFF, product.getListPriceInCents() / 100d,
                    "strike"), null, new StrikeTagHandler()));
        } else if (product.getListPriceInCents() > 0) {
            // Reached when the price is non-zero and the list price is positive: the price, then
            // the struck-through list price.
            priceView.setText(Html.fromHtml(String.format(
                    "<font color=\"#%x\">CHF %.2f</font> <%s><font color=\"#%x\">CHF %.2f</font></%s>",
                    getResources().getColor(R.color.miveno_green) & 0x00FFFFFF,
                    product.getPriceInCents() / 100d, "strike",
                    getResources().getColor(R.color.black_50) & 0x00FFFFFF, product.getListPriceInCents() / 100d,
                    "strike"), null, new StrikeTagHandler()));
        } else {
            // Remaining cases: a non-zero price with no positive list price, and also a zero price
            // with a negative list price, which shows "CHF 0.00".
            priceView.setText(Html.fromHtml(String.format("<font color=\"#%x\">CHF %.2f</font>",
                    getResources().getColor(R.color.miveno_green) & 0x00FFFFFF, product.getPriceInCents() / 100d),
                    null, new StrikeTagHandler()));
        }
    }
}
