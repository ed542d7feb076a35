/*
 * Maps a friend request from requester to addressee, keeping each side twice: as a User reference
 * loaded with the row and as a plain server id. The pair of server ids is a unique combination, so
 * the table holds at most one request per requester and addressee in that direction. The reference
 * setters and id setters are separate, and nothing here keeps the two in step.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import java.util.Date;

import net.vplay.util.dao.entity.BaseEntity;

public class UserFriendRequest extends BaseEntity {
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "requester_id")
    private User requester;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "addressee_id")
    private User addressee;
    /**
     * Only these two ids take part in the unique check; a request with the ids swapped counts as a
     * different request.
     */
    @DatabaseField(columnName = "requester_server_id", uniqueCombo = true)
    private long requesterServerId;
    @DatabaseField(columnName = "addressee_server_id", uniqueCombo = true)
    private long addresseeServerId;
    /**
     * Written through setTimeCreated; there is no getter here.
     */
    @DatabaseField
    private Date timeCreated;

    public UserFriendRequest() {
    }

    public User getRequester() {
        return requester;
    }

    public void setRequester(User requester) {
        this.requester = requester;
    }

    public User getAddressee() {
        return addressee;
    }

    public void setAddressee(User addressee) {
        this.addressee = addressee;
    }

    public long getRequesterServerId() {
        return requesterServerId;
    }

    public void setRequesterServerId(long requesterServerId) {
        this.requesterServerId = requesterServerId;
    }

    public long getAddresseeServerId() {
        return addresseeServerId;
    }

    public void setAddresseeServerId(long addresseeServerId) {
        this.addresseeServerId = addresseeServerId;
    }

    public void setTimeCreated(Date timeCreated) {
        this.timeCreated = timeCreated;
    }
}
