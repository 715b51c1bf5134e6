/*
 * Holds one locally stored record of a feed item's read and deleted flags, keyed by feedId and
 * persisted through ObjectBox by way of LocalFeedEntityCursor and LocalFeedEntityInfo. The id is
 * written back by the cursor's put, and equals, hashCode and toString cover all four fields.
 */
package com.renrilor.south.florida.mobile.campuslife.database.entities;

import io.objectbox.annotation.Entity;

@Entity
public final class LocalFeedEntity {

    /**
     * Store id; the cursor's put overwrites it with the id the store returns.
     */
    private long id;

    private String feedId;

    private boolean isDeleted;
    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }


    private boolean isRead;
    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public LocalFeedEntity(long id, String feedId, boolean isDeleted, boolean isRead) {
        this.id = id;
        this.feedId = feedId;
        this.isDeleted = isDeleted;
        this.isRead = isRead;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getFeedId() {
        return this.feedId;
    }

    public boolean getIsDeleted() {
        return this.isDeleted;
    }

    public boolean getIsRead() {
        return this.isRead;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LocalFeedEntity)) {
            return false;
        }
        LocalFeedEntity entity = (LocalFeedEntity) o;
        return id == entity.id
                && (feedId == null ? entity.feedId == null : feedId.equals(entity.feedId))
                && isDeleted == entity.isDeleted
                && isRead == entity.isRead;
    }

    @Override
    public int hashCode() {
        // Because id is part of the hash, an entity's hash changes when put assigns its id.
        // Example: id 5, feedId null, deleted and unread gives 5*31+0=155, then 155*31+1=4806,
        // then 4806*31+0=148986.
        int result = (int) (id ^ (id >>> 32)) * 31 + (feedId != null ? feedId.hashCode() : 0);
        result = result * 31 + (isDeleted ? 1 : 0);
        result = result * 31 + (isRead ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "LocalFeedEntity(id=" + id + ", feedId=" + feedId + ", isDeleted=" + isDeleted + ", isRead=" + isRead
                + ")";
    }

}
