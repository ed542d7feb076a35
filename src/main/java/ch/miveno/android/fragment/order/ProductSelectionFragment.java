/*
 * Lets the user choose the product variant of a deal by picking one value per deal option.
 * instantiate stores the deal, the optional order and any product already on it; onCreate restores
 * option values remembered in the session and builds the adapter. onViewCreated binds the header
 * and list, creates the order through the API if none was given, and then either returns to
 * shipping when the deal has no options or resolves the product. Each value click records the
 * value under its option's database id, and refreshSelectedProduct looks up a matching product in
 * the session. If every option has a value but no product is found, it requests the options from
 * the API and marks loading until a Product update arrives through updateUi.
 */
package ch.miveno.android.fragment.order;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.miveno.android.R;
import ch.miveno.android.activity.OrderFlowActivity;
import ch.miveno.android.fragment.BaseFragment;
import ch.miveno.android.view.order.ProductView;
import ch.miveno.datamodel.DataModel;
import ch.miveno.entities.Deal;
import ch.miveno.entities.DealOption;
import ch.miveno.entities.Order;
import ch.miveno.entities.Product;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ProductSelectionFragment extends BaseFragment implements OrderFlowActivity.OrderStep {

    /**
     * Flattens the deal options into one list: each option is a header row followed by its values
     * sorted by server id. Example: option A with 2 values and option B with 3 give 7 rows, with A
     * at 0, A's values at 1–2, B at 3 and B's values at 4–6.
     */
    private class OptionsAdapter extends BaseAdapter {

        private static final int TYPE_OPTION = 0;
        private static final int TYPE_VALUE = 1;

        /**
         * Computed once in the constructor as the number of options plus all their values.
         */
        int m_count;

        OptionsAdapter() {
            int c = 0;

            if (m_deal.getOptions() != null) {
                for (DealOption option : m_deal.getOptions()) {
                    c += 1 + option.getValues().size();
                }
            }

            m_count = c;
        }

        private View getOptionView(int position, View v) {
            final DealOption.Value value = (DealOption.Value) getItem(position);
            // The current choice for this value's option, looked up by the option's database id.
            final DealOption.Value selected = m_selectedOptions.get(value.getOption().getDbId());

            // Recycled views come back only for the same row type, because getViewTypeCount and
            // getItemViewType split header rows from value rows.
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.listitem_section_content_checkable);
            }

            v.setBackgroundColor(getResources().getColor(R.color.white));

            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(value.getName());

            View icon = v.findViewById(R.id.icon_selected);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectOption(value);
                }
            });

            // The check icon is matched by database id against the option's current choice.
            icon.setVisibility(selected != null && selected.getDbId() == value.getDbId() ? View.VISIBLE : View.GONE);

            return v;
        }

        private View getSectionView(int position, View v) {
            DealOption option = (DealOption) getItem(position);

            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.listitem_section_header);
            }

            TextView text = (TextView) v.findViewById(R.id.text);
            text.setText(option.getName());

            return v;
        }

        /**
         * One value per option: storing under the option's id replaces any earlier choice for that
         * option.
         */
        private void selectOption(DealOption.Value value) {
            m_selectedOptions.put(value.getOption().getDbId(), value);
            refreshSelectedProduct();
        }

        @Override
        public int getCount() {
            return m_count;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions, or a deal without options, yield null, which getItemViewType
            // treats as a value row.
            if (position < 0 || position >= getCount() || m_deal.getOptions() == null) {
                return null;
            }

            int current = 0;

            for (DealOption option : m_deal.getOptions()) {
                if (position == current) {
                    return option;
                }

                ++current;

                // Values are copied and sorted again on each call, so rows always follow server-id
                // order whatever order the option returns them in.
                DealOption.Value[] values = option.getValues().toArray(new DealOption.Value[option.getValues().size()]);
                Arrays.sort(values, new Comparator<DealOption.Value>() {
                    @Override
                    public int compare(DealOption.Value lhs, DealOption.Value rhs) {
                        // Compares by the sign of the difference, giving ascending server ids.
                        long a = lhs.getServerId() - rhs.getServerId();
                        return a < 0 ? -1 : a > 0 ? 1 : 0;
                    }
                });

                // Trace for position 5 with the A/B example: A is skipped (current 0 to 1), 5 is
                // not below 1+2, current becomes 3; B is skipped (current 4), 5 is below 4+3, so
                // values[1], B's second value, is returned.
                if (position < current + values.length) {
                    return values[position - current];
                }

                current += values.length;
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position) instanceof DealOption ? TYPE_OPTION : TYPE_VALUE;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            return getItemViewType(position) == TYPE_OPTION ? getSectionView(position, v) : getOptionView(position, v);
        }
    }

    private Deal m_deal;
    private Order m_order;
    private boolean m_hasNextButton;

    /**
     * True from the API request in refreshSelectedProduct until a later refresh finds the product
     * in the session; while true, next is refused and the next item hidden.
     */
    private boolean m_productLoading = false;

    private Product m_selectedProduct;
    /**
     * Keyed by option database id, holding at most one chosen value per option; filled from the
     * session in onCreate.
     */
    private Map<Long, DealOption.Value> m_selectedOptions;

    private ProductView m_productHeader;

    private OptionsAdapter m_adapter;

    public ProductSelectionFragment() {
        super(R.layout.fragment_order_select_product);
    }

    /**
     * Creates the order at most once: if it was passed in or already created, nothing happens. The
     * deal is saved to the session before the API call. If createOrder returns null, the order
     * stays null and the call is retried on each Product update.
     */
    private void checkOrderStart() {
        if (m_order == null) {
            m_app.getSession().save(m_deal);

            m_order = m_app.getApiClient().createOrder(m_deal);

            if (m_order != null) {
                getActivityAs(OrderFlowActivity.class).setOrder(m_order);

                Product selectedProduct = m_order.getProduct();
                Log.d(LOG_TAG, "selected product = " + selectedProduct.getName() + "/" + selectedProduct.getServerId());
                // The new order's product becomes the initial selection until options pick
                // another.
                m_selectedProduct = selectedProduct;
            }
        }
    }

    public static ProductSelectionFragment instantiate(Deal deal, @Nullable Order order, boolean hasNextButton) {
        ProductSelectionFragment fragment = new ProductSelectionFragment();

        fragment.m_deal = deal;
        fragment.m_order = order;
        fragment.m_hasNextButton = hasNextButton;

        fragment.m_selectedOptions = new HashMap<>();

        if (order != null && order.getProduct() != null) {
            fragment.m_selectedProduct = order.getProduct();
        }

        return fragment;
    }

    private boolean productSelected() {
        return m_selectedProduct != null && !m_productLoading;
    }

    // refreshes the selected product by options and, if loaded, display it
    private void refreshSelectedProduct() {
        m_adapter.notifyDataSetChanged();
        // With no option chosen, nothing is looked up and the current selection stays.
        if (m_selectedOptions.size() > 0) {
            Product product = m_app.getSession().findProductByOptions(m_selectedOptions.values());

            if (product != null) {
                m_selectedProduct = product;
                setProductLoading(false);
                updateProductHeader();
            } else if (m_selectedOptions.size() == m_deal.getOptions().size()) {
                m_app.getApiClient().loadDealOptions(m_deal, m_selectedOptions.values());
                setProductLoading(true);
            }
        }
    }

    private void setProductLoading(boolean value) {
        m_productLoading = value;
        // Rebuilds the options menu so the next item's visibility follows the loading flag.
        getActivity().supportInvalidateOptionsMenu();
    }

    private void updateEntries() {
        // A deal with no options skips this step entirely.
        if (m_deal.getOptions() == null || m_deal.getOptions().size() <= 0) {
            getActivityAs(OrderFlowActivity.class).returnToShipping();
        } else {
            refreshSelectedProduct();
            updateProductHeader();

            ActivityCompat.invalidateOptionsMenu(getActivityAs(OrderFlowActivity.class));

            // The page view is tracked only when the options screen is actually shown.
            trackPageView("/album/" + m_deal.getServerId() + "/redeem/products");
        }
    }

    private void updateProductHeader() {
        m_productHeader.setProduct(m_selectedProduct);

        if (m_selectedProduct != null) {
            m_productHeader.getImageView().setOnClickListener(
                getBaseActivity().imageClickListener(m_selectedProduct.getImage()));
        }
    }

    @Override
    public boolean hasNextButton() {
        return m_hasNextButton;
    }

    @Override
    public void next() {
        if (productSelected()) {
            getActivityAs(OrderFlowActivity.class).selectProduct(m_selectedProduct);
        } else {
            m_app.showMessage(R.string.msg_deal_loading, null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Options with no remembered value in the session stay unselected.
        if (m_deal.getOptions() != null) {
            for (DealOption option : m_deal.getOptions()) {
                DealOption.Value value = m_app.getSession().getOptionValue(option.getDbId());
                if (value != null) {
                    m_selectedOptions.put(option.getDbId(), value);
                }
            }
        }

        m_adapter = new OptionsAdapter();
    }

    @Override
    public boolean onNavigateBack() {
        // Unlike the payment and shipping steps, this one cancels the order in the forward flow
        // regardless of back-stack depth.
        if (m_hasNextButton) {
            getActivityAs(OrderFlowActivity.class).cancelOrder();
            return false;
        }

        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem next = menu.findItem(R.id.action_next);
        // Needs both an order and a selected product that is not loading; next itself checks only
        // the product.
        next.setVisible(m_order != null && productSelected());

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        getActivity().setTitle(R.string.title_select_product);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_productHeader = (ProductView) view.findViewById(R.id.view_product_info);

        // The header is bound once here, before checkOrderStart may set the order's product, and
        // updateEntries refreshes it afterwards.
        updateProductHeader();
        setListAdapter(m_adapter);

        checkOrderStart();
        updateEntries();
    }

    @Override
    public void updateUi(final int event, Object... args) {
        super.updateUi(event, args);

        // A Product update retries order creation and looks again for a product matching the
        // chosen options.
        if (DataModel.isSingleUserEvent(event, args, Product.class)) {
            checkOrderStart();
            refreshSelectedProduct();
        }
    }
}
