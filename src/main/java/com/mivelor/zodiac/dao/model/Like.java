/*
 * Holds one row of the LIKE table, read and written through LikeDao. The client and server flags
 * are kept separately, so the two like states for a target can differ.
 */
package com.mivelor.zodiac.dao.model;

/**
 * Entity mapped to table "LIKE".
 * The like state of one target, on this device (client) and as last synced with the server.
 */
public class Like {

    /**
     * Null until the row is inserted; LikeDao then sets it to the new row id.
     */
    private Long id;
    /**
     * Unlike Article's key, this column has no UNIQUE constraint, so several rows can share one
     * key.
     */
    private String key;
    private boolean server;
    private boolean client;
    private int count;
    private long timestamp;

    public Like() {
    }

    public Like(Long id) {
        this.id = id;
    }

    /**
     * The arguments follow the column order that LikeDao.readEntity reads, index 0 to 5.
     */
    public Like(Long id, String key, boolean server, boolean client, int count, long timestamp) {
        this.id = id;
        this.key = key;
        this.server = server;
        this.client = client;
        this.count = count;
        this.timestamp = timestamp;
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

    public boolean getServer() {
        return server;
    }

    public void setServer(boolean server) {
        this.server = server;
    }

    public boolean getClient() {
        return client;
    }

    public void setClient(boolean client) {
        this.client = client;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
