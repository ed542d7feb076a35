/*
 * Maps a product of a deal with its name, image, prices in cents, optional minimum age and the
 * payment and shipping flags. Its configuration is loaded eagerly as ConfigValue rows, each
 * linking the product to one DealOption.Value. Those value references come with only their ids
 * filled, so initConfiguration must run before the values' names or options are read: it sets the
 * deal and refreshes each value and then that value's option.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.sql.SQLException;
import java.util.Collection;

import net.vplay.util.dao.entity.BaseEntity;
import net.vplay.util.dao.entity.ServerEntity;

/**
 * What an order of a deal delivers. Its configuration names the option values it stands for.
 */
public class Product extends ServerEntity {
    @JsonIgnore
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "deal_id")
    private Deal deal;
    @DatabaseField
    private String name;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image image;
    /**
     * Prices are whole cents: 1990 stands for 19.90 in the currency unit.
     */
    @DatabaseField
    private int priceInCents;
    @DatabaseField
    private int shippingCostsInCents;
    @DatabaseField
    private int listPriceInCents;
    @DatabaseField(columnName = "min_age")
    private Integer minAge;
    @DatabaseField
    private boolean requiresPayment;
    @DatabaseField
    private boolean requiresShippingAddress;
    /**
     * foreignFieldName names the product field of ConfigValue, which links each configuration row
     * back to this product.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "product")
    private Collection<ConfigValue> configuration;

    public Product() {
    }

    /** Loads the deal and the option values of the stored configuration. */
    public void initConfiguration(Dao<DealOption, Long> optionDao, Dao<DealOption.Value, Long> valueDao, Deal deal)
            throws SQLException {
        // Replaces the deal loaded with the row by the caller's instance, so the product and the
        // caller share one Deal object.
        this.deal = deal;
        for (ConfigValue configValue : configuration) {
            // The value is refreshed first: only then does getOption return an option carrying its
            // id, which the second refresh fills in; swapping the two lines would refresh an
            // option with no id. configuration must be non-null, as it is for products read
            // through ORMLite.
            valueDao.refresh(configValue.value);
            optionDao.refresh(configValue.value.getOption());
        }
    }

    public Deal getDeal() {
        return deal;
    }

    public void setDeal(Deal deal) {
        this.deal = deal;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return image == null ? Image.EMPTY : image;
    }

    public int getPriceInCents() {
        return priceInCents;
    }

    public int getShippingCostsInCents() {
        return shippingCostsInCents;
    }

    public int getListPriceInCents() {
        return listPriceInCents;
    }

    /** Null when the product has no minimum age. */
    public Integer getMinAge() {
        return minAge;
    }

    public boolean isRequiresPayment() {
        return requiresPayment;
    }

    public boolean isRequiresShippingAddress() {
        return requiresShippingAddress;
    }

    /** Links a product to one option value of its configuration. */
    public static class ConfigValue extends BaseEntity {
        @JsonIgnore
        @DatabaseField(foreign = true, columnName = "product_id", uniqueCombo = true)
        private Product product;
        @DatabaseField(foreign = true, columnName = "value_id", uniqueCombo = true)
        private DealOption.Value value;

        public ConfigValue() {
        }
    }
}
