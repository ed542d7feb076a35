/*
 * Maps a deal option and its values as ORMLite tables: each option row points to its deal through
 * deal_id, and each Value row points back to its option through option_id. Loading an option
 * eagerly fills values with every Value row whose option column refers to it.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

import net.vplay.util.dao.entity.ServerEntity;

/**
 * A choice a deal's products differ in, such as a size, with its values.
 */
public class DealOption extends ServerEntity {
    @JsonIgnore
    @DatabaseField(foreign = true, columnName = "deal_id")
    private Deal deal;
    @DatabaseField
    private String name;
    /**
     * foreignFieldName must stay equal to the Value field named option, or ORMLite cannot find the
     * column that links the values to this option.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "option")
    private Collection<Value> values;

    public DealOption() {
    }

    public CharSequence getName() {
        return name;
    }

    public Collection<Value> getValues() {
        return values;
    }

    public static class Value extends ServerEntity {
        @JsonIgnore
        @DatabaseField(foreign = true, columnName = "option_id")
        private DealOption option;
        @DatabaseField
        private String name;

        public Value() {
        }

        public DealOption getOption() {
            return option;
        }

        public CharSequence getName() {
            return name;
        }
    }
}
