/*
 * Holds one row of the PHOTO table as a plain bean with getters and setters. The id is a nullable
 * Long that stays null until the row is inserted. timestamp, owned and liked are primitives, so
 * they always have a value, 0 or false when never set.
 */
package com.mivelor.zodiac.dao.model;

/**
 * Entity mapped to table "PHOTO".
 * A trend photo the user posted or liked; data holds the photo as JSON.
 */
public class Photo {

    private Long id;
    /**
     * Identifies the photo; nothing in this class checks that it is set or unique.
     */
    private String key;
    private String data;
    private long timestamp;
    private boolean owned;
    private boolean liked;

    public Photo() {
    }

    public Photo(Long id) {
        this.id = id;
    }

    /**
     * Builds a complete object in one call, as when every column of a row is already known.
     */
    public Photo(Long id, String key, String data, long timestamp, boolean owned, boolean liked) {
        this.id = id;
        this.key = key;
        this.data = data;
        this.timestamp = timestamp;
        this.owned = owned;
        this.liked = liked;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean getOwned() {
        return owned;
    }

    public void setOwned(boolean owned) {
        this.owned = owned;
    }

    public boolean getLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }
}
