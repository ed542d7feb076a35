/*
 * Maps a user with profile fields, image, Facebook flag, push channel and settings, and gives its
 * friendships and friend requests as ORMLite foreign collections loaded with the user. Both
 * friend-request collections are read from UserFriendRequest rows, one through the addressee field
 * and one through the requester field. The getters return an empty status message and Image.EMPTY
 * instead of null, and password has no database field, so it lives only in memory.
 */
package ch.miveno.entities;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import net.vplay.util.dao.entity.ServerEntity;

public class User extends ServerEntity {
    @DatabaseField(columnName = "user_name")
    private String name;
    @DatabaseField(columnName = "first_name")
    private String firstName;
    @DatabaseField(columnName = "last_name")
    private String lastName;
    @DatabaseField
    private String email;
    /** Only sent to the server when changed, never stored. */
    private String password;
    @DatabaseField
    private String statusMessage = "";
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private Image image;
    @DatabaseField
    private boolean fbConnected;
    @DatabaseField
    private String pushNotificationChannel;
    @DatabaseField(foreign = true, foreignAutoRefresh = true)
    private UserSettings settings;
    /**
     * JsonIgnore keeps the three collections out of JSON in both directions, so they are filled
     * only by ORMLite from the local tables.
     */
    @JsonIgnore
    @ForeignCollectionField(eager = true, foreignFieldName = "user")
    private ForeignCollection<UserFriendship> friends;
    /**
     * foreignFieldName picks which User field of UserFriendRequest links a row to this user, so
     * the same table feeds two collections: requests received here, requests sent below.
     */
    @JsonIgnore
    @ForeignCollectionField(eager = true, foreignFieldName = "addressee")
    private ForeignCollection<UserFriendRequest> friendRequests;
    @JsonIgnore
    @ForeignCollectionField(eager = true, foreignFieldName = "requester")
    private ForeignCollection<UserFriendRequest> sentFriendRequests;

    public User() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getStatusMessage() {
        return statusMessage == null ? "" : statusMessage;
    }

    public Image getImage() {
        return image == null ? Image.EMPTY : image;
    }

    public boolean isFbConnected() {
        return fbConnected;
    }

    public String getPushNotificationChannel() {
        return pushNotificationChannel;
    }

    public UserSettings getSettings() {
        return settings;
    }

    /** The friendships stored with this user on the user side. */
    public ForeignCollection<UserFriendship> getFriends() {
        return friends;
    }

    /** Requests this user has received. */
    public ForeignCollection<UserFriendRequest> getFriendRequests() {
        return friendRequests;
    }

    /** Requests this user has sent. */
    public ForeignCollection<UserFriendRequest> getSentFriendRequests() {
        return sentFriendRequests;
    }
}
