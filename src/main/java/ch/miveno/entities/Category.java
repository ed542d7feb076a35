/*
 * A category row with a name and an optional icon; ORMLite stores the icon as a foreign key to its
 * Image row and fetches it whenever the category is loaded.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.ServerEntity;

public class Category extends ServerEntity {
    @DatabaseField
    private String name;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image icon;

    public Category() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Null when the category has no icon. */
    public Image getIcon() {
        return icon;
    }
}
