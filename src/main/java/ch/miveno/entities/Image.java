package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.BaseEntity;

/**
 * An image in four screen densities. Images with the same URLs are stored once.
 */
public class Image extends BaseEntity {
    /** No image at all: every URL is null. */
    public static final Image EMPTY = new Image();

    @DatabaseField(uniqueCombo = true)
    private String urlMdpi;
    @DatabaseField(uniqueCombo = true)
    private String urlHdpi;
    @DatabaseField(uniqueCombo = true)
    private String urlXhdpi;
    @DatabaseField(uniqueCombo = true)
    private String urlXxhdpi;

    public Image() {
    }

    public boolean isEmpty() {
        return urlMdpi == null && urlHdpi == null && urlXhdpi == null && urlXxhdpi == null;
    }

    public String getUrlMdpi() {
        return urlMdpi;
    }

    public String getUrlHdpi() {
        return urlHdpi;
    }

    public String getUrlXhdpi() {
        return urlXhdpi;
    }

    public String getUrlXxhdpi() {
        return urlXxhdpi;
    }
}
