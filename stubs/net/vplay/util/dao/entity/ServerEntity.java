/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util.dao.entity;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;

/**
 * An entity that also exists on the server: its server id is column "server_id" and "id" in JSON.
 * A stored row with the same server id is the same entity.
 */
public abstract class ServerEntity extends BaseEntity {
    @JsonProperty("id")
    @DatabaseField(columnName = "server_id", index = true)
    private long serverId;

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
