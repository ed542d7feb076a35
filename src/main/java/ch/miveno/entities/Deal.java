/*
 * Represents a deal as an ORMLite row: its number, name, category, ranking and like count, display
 * texts, link, redemption end date, four images and its options. The images are foreign rows
 * refreshed on load and the options are an eagerly loaded collection, so reading one deal runs
 * further queries. Only detailsLoaded has a setter.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;
import java.util.Date;

import net.vplay.util.dao.entity.ServerEntity;

public class Deal extends ServerEntity {
    @DatabaseField
    private int number;
    @DatabaseField
    private String name;
    /** The server id of the deal's category. */
    @DatabaseField(columnName = "category_id")
    private long categoryId;
    @DatabaseField(columnName = "is_featured")
    private boolean featured;
    @DatabaseField
    private int rank;
    @DatabaseField(columnName = "num_likes")
    private int numLikes;
    @DatabaseField
    private String tintColor;
    @DatabaseField
    private String title;
    @DatabaseField
    private String description;
    @DatabaseField
    private String terms;
    @DatabaseField
    private String linkText;
    @DatabaseField
    private String linkUrl;
    @DatabaseField
    private Date timeRedeemEnd;
    /**
     * foreignAutoRefresh makes ORMLite query the Image table for each of the four image fields
     * every time a deal is read; a null column leaves the matching getter returning null.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image imageOverview;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image imageFeatured;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image imageBackground;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image imageLogo;
    /**
     * Filled from DealOption rows whose field named deal points to this deal; eager loading
     * fetches them together with the deal, and maxEagerLevel 2 caps how many nested levels of
     * eager collections are followed.
     */
    @ForeignCollectionField(eager = true, maxEagerLevel = 2, foreignFieldName = "deal")
    private Collection<DealOption> options;
    /** Set locally once the deal's details have come from the server. */
    @JsonIgnore
    @DatabaseField(columnName = "details_loaded")
    private boolean detailsLoaded;

    /**
     * ORMLite uses this no-argument constructor to create instances from rows.
     */
    public Deal() {
    }

    public int getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public boolean isFeatured() {
        return featured;
    }

    public int getNumLikes() {
        return numLikes;
    }

    public String getTintColor() {
        return tintColor;
    }

    /**
     * The text is stored as a String but exposed as a CharSequence, so callers that need a String
     * must call toString.
     */
    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getDescription() {
        return description;
    }

    public CharSequence getTerms() {
        return terms;
    }

    public String getLinkText() {
        return linkText;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public Date getTimeRedeemEnd() {
        return timeRedeemEnd;
    }

    public Image getImageOverview() {
        return imageOverview;
    }

    public Image getImageFeatured() {
        return imageFeatured;
    }

    public Image getImageBackground() {
        return imageBackground;
    }

    public Image getImageLogo() {
        return imageLogo;
    }

    /** Null or empty when the deal has no options. */
    public Collection<DealOption> getOptions() {
        return options;
    }

    public boolean detailsLoaded() {
        return detailsLoaded;
    }

    public void setDetailsLoaded(boolean detailsLoaded) {
        this.detailsLoaded = detailsLoaded;
    }
}
