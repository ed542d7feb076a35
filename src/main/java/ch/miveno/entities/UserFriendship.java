/*
 * Maps one direction of a friendship, holding each user as a reference loaded with the row and as
 * a server id. The pair of server ids is unique, so the reverse direction of a friendship needs
 * its own row.
 */
package ch.miveno.entities;

import com.j256.ormlite.field.DatabaseField;

import net.vplay.util.dao.entity.BaseEntity;

/**
 * One direction of a friendship: friend is a friend of user.
 */
public class UserFriendship extends BaseEntity {
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "user_id")
    private User user;
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "friend_id")
    private User friend;
    /**
     * Only the ids take part in the unique check; setUser and setFriend leave them unchanged.
     */
    @DatabaseField(columnName = "user_server_id", uniqueCombo = true)
    private long userServerId;
    @DatabaseField(columnName = "friend_server_id", uniqueCombo = true)
    private long friendServerId;

    public UserFriendship() {
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void setFriend(User friend) {
        this.friend = friend;
    }

    public long getUserServerId() {
        return userServerId;
    }
}
