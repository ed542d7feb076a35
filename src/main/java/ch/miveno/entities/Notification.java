/*
 * Maps a notification with its kind, text, creation time, image and the seen and consumed flags.
 * The getters turn a missing code into MessageCode.INVALID and a missing image into Image.EMPTY,
 * so callers can switch on the code and read image URLs without null checks.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.vplay.util.dao.entity.ServerEntity;

public class Notification extends ServerEntity {

    public enum MessageCode {
        GENERAL, NEW_TRADE_OFFER, FRIEND_REQUEST_ACCEPTED, NEW_FRIEND_REQUEST, TRADE_ACCEPTED, TRADE_DECLINED,
        STICKER_SENT, NEW_CREDIT_AVAILABLE, INVALID
    }

    /**
     * May be null after loading; getCode is the place that turns null into INVALID, so read the
     * code through it and not through this field.
     */
    @DatabaseField(columnName = "code")
    private MessageCode code;
    @DatabaseField
    private String text;
    @DatabaseField(columnName = "time_created")
    private Date timeCreated;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image image;
    /**
     * Stored in is_seen, but only consumed has a getter here.
     */
    @DatabaseField(columnName = "is_seen")
    private boolean seen;
    @DatabaseField(columnName = "is_consumed")
    private boolean consumed;

    public Notification() {
    }

    /** A code this app does not know reads as INVALID. */
    public MessageCode getCode() {
        return code == null ? MessageCode.INVALID : code;
    }

    public String getText() {
        return text;
    }

    public Date getTimeCreated() {
        return timeCreated;
    }

    public Image getImage() {
        return image == null ? Image.EMPTY : image;
    }

    public boolean isConsumed() {
        return consumed;
    }
}
