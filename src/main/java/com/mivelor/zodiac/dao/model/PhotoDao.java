/*
 * Maps Photo objects to rows of the PHOTO SQLite table for greenDAO's AbstractDao, which calls
 * these methods while inserting, updating and loading. Each Properties position has to agree with
 * three other places: the column order in createTable, the 1-based bind index in bindValues
 * (position + 1) and the cursor column in readEntity (offset + position). The _id key stays null
 * on a new Photo until SQLite assigns it on insert and updateKeyAfterInsert copies it back.
 * Booleans are stored as 0 or 1 in NOT NULL integer columns.
 */
package com.mivelor.zodiac.dao.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PHOTO".
 */
public class PhotoDao extends AbstractDao<Photo, Long> {

    public static final String TABLENAME = "PHOTO";

    /**
     * Properties of entity Photo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 with the primary-key flag makes this the column that readKey and getKey work
         * with; its SQL name is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Data = new Property(2, String.class, "data", false, "DATA");
        public final static Property Timestamp = new Property(3, long.class, "timestamp", false, "TIMESTAMP");
        public final static Property Owned = new Property(4, boolean.class, "owned", false, "OWNED");
        public final static Property Liked = new Property(5, boolean.class, "liked", false, "LIKED");
    }

    public PhotoDao(DaoConfig config) {
        super(config);
    }

    public PhotoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // For example ifNotExists = true yields CREATE TABLE IF NOT EXISTS "PHOTO" (...), which
        // does nothing when the table already exists instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"PHOTO\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"DATA\" TEXT ," + // 2: data
                "\"TIMESTAMP\" INTEGER NOT NULL ," + // 3: timestamp
                "\"OWNED\" INTEGER NOT NULL ," + // 4: owned
                "\"LIKED\" INTEGER NOT NULL);"); // 5: liked
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PHOTO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Photo entity) {
        // The same statement can serve several entities, and a null key or data is skipped rather
        // than bound, so without clearing, a null field would keep the previous entity's value
        // instead of becoming NULL.
        stmt.clearBindings();
 
        // A null id is left unbound, so the insert sends NULL and AUTOINCREMENT picks the next row
        // id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
 
        stmt.bindLong(4, entity.getTimestamp());
 
        stmt.bindLong(5, entity.getOwned() ? 1L: 0L);
 
        stmt.bindLong(6, entity.getLiked() ? 1L: 0L);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Photo entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        String data = entity.getData();
        if (data != null) {
            stmt.bindString(3, data);
        }
 
        stmt.bindLong(4, entity.getTimestamp());
 
        stmt.bindLong(5, entity.getOwned() ? 1L: 0L);
 
        stmt.bindLong(6, entity.getLiked() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the index of this entity's first column in the cursor row, so the key sits at
        // offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Photo readEntity(Cursor cursor, int offset) {
        // Any nonzero short in OWNED or LIKED reads as true, matching the 1L/0L written by
        // bindValues; KEY and DATA come back null when their column is NULL.
        Photo entity = new Photo( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // data
            cursor.getLong(offset + 3), // timestamp
            cursor.getShort(offset + 4) != 0, // owned
            cursor.getShort(offset + 5) != 0 // liked
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Photo entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setData(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTimestamp(cursor.getLong(offset + 3));
        entity.setOwned(cursor.getShort(offset + 4) != 0);
        entity.setLiked(cursor.getShort(offset + 5) != 0);
     }

    @Override
    protected final Long updateKeyAfterInsert(Photo entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Photo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Photo entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
