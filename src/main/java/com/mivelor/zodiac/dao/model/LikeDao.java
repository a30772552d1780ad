/*
 * Maps Like objects to LIKE rows for greenDAO, using the same fixed column indexes in Properties,
 * createTable, bindValues and readEntity. Statement parameters are the index plus one, and cursor
 * columns are offset plus the index. Insert writes the new row id back into the entity, and hasKey
 * uses that id to tell saved likes from unsaved ones.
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
 * DAO for table "LIKE".
 */
public class LikeDao extends AbstractDao<Like, Long> {

    public static final String TABLENAME = "LIKE";

    /**
     * Properties of entity Like.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the column's place in the table and in the cursor, so it must match
         * createTable and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Key = new Property(1, String.class, "key", false, "KEY");
        public final static Property Server = new Property(2, boolean.class, "server", false, "SERVER");
        public final static Property Client = new Property(3, boolean.class, "client", false, "CLIENT");
        public final static Property Count = new Property(4, int.class, "count", false, "COUNT");
        public final static Property Timestamp = new Property(5, long.class, "timestamp", false, "TIMESTAMP");
    }

    public LikeDao(DaoConfig config) {
        super(config);
    }

    public LikeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // LIKE is an SQL keyword, so the table name is always quoted, here and in dropTable. KEY
        // has no UNIQUE constraint, so duplicate keys are stored as separate rows.
        db.execSQL("CREATE TABLE " + constraint + "\"LIKE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"KEY\" TEXT ," + // 1: key
                "\"SERVER\" INTEGER NOT NULL ," + // 2: server
                "\"CLIENT\" INTEGER NOT NULL ," + // 3: client
                "\"COUNT\" INTEGER NOT NULL ," + // 4: count
                "\"TIMESTAMP\" INTEGER NOT NULL);"); // 5: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LIKE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Like entity) {
        // Clears the bindings left from the previous row. A null id or key then stays unbound and
        // is stored as SQL NULL, and a null id lets AUTOINCREMENT pick the row id.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        // Booleans are stored as 1 or 0, since SQLite has no boolean type.
        stmt.bindLong(3, entity.getServer() ? 1L: 0L);
 
        stmt.bindLong(4, entity.getClient() ? 1L: 0L);
 
        stmt.bindLong(5, entity.getCount());
 
        stmt.bindLong(6, entity.getTimestamp());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Like entity) {
        // Same mapping as the DatabaseStatement overload above; the two must change together.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String key = entity.getKey();
        if (key != null) {
            stmt.bindString(2, key);
        }
 
        stmt.bindLong(3, entity.getServer() ? 1L: 0L);
 
        stmt.bindLong(4, entity.getClient() ? 1L: 0L);
 
        stmt.bindLong(5, entity.getCount());
 
        stmt.bindLong(6, entity.getTimestamp());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Like readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so the row can start at any position in
        // the cursor; the flags read back true for any non-zero value.
        Like entity = new Like( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // key
            cursor.getShort(offset + 2) != 0, // server
            cursor.getShort(offset + 3) != 0, // client
            cursor.getInt(offset + 4), // count
            cursor.getLong(offset + 5) // timestamp
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Like entity, int offset) {
        // Refills an existing object, with the same mapping as the form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setKey(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setServer(cursor.getShort(offset + 2) != 0);
        entity.setClient(cursor.getShort(offset + 3) != 0);
        entity.setCount(cursor.getInt(offset + 4));
        entity.setTimestamp(cursor.getLong(offset + 5));
     }

    @Override
    protected final Long updateKeyAfterInsert(Like entity, long rowId) {
        // Writes the new row id into the entity, so later updates and deletes reach that row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    public Long getKey(Like entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Like entity) {
        // A null id marks a like that has never been inserted.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
