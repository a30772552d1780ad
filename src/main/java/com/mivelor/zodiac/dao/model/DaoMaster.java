/*
 * Ties the schema together: the constructor registers each DAO class, createAllTables and
 * dropAllTables run every DAO's static table statement, and newSession passes the collected
 * configs to a new DaoSession. OpenHelper builds all tables when the database is first created.
 * All five DAO classes are listed in each of these places, so adding an entity means adding it to
 * every list.
 */
package com.mivelor.zodiac.dao.model;

import android.content.Context;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 1): knows all DAOs. This package is written by hand in the form
 * greenDAO's generator gives it, since no generator runs in the build.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to both the master and the open helper, so the database version and the schema code
     * agree.
     */
    public static final int SCHEMA_VERSION = 1;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        PhotoDao.createTable(db, ifNotExists);
        ArticleDao.createTable(db, ifNotExists);
        PhotoUrlDao.createTable(db, ifNotExists);
        LikeDao.createTable(db, ifNotExists);
        PhotoDraftDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        PhotoDao.dropTable(db, ifExists);
        ArticleDao.dropTable(db, ifExists);
        PhotoUrlDao.dropTable(db, ifExists);
        LikeDao.dropTable(db, ifExists);
        PhotoDraftDao.dropTable(db, ifExists);
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(PhotoDao.class);
        registerDaoClass(ArticleDao.class);
        registerDaoClass(PhotoUrlDao.class);
        registerDaoClass(LikeDao.class);
        registerDaoClass(PhotoDraftDao.class);
    }

    public DaoSession newSession() {
        // The Session identity scope keeps one object per row id within the session, so loading
        // the same row twice returns the same instance.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }

    /**
     * Calls {@link #createAllTables(Database, boolean)} in {@link #onCreate(Database)}.
     */
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passes false because onCreate runs only for a new database, where no table exists
            // yet.
            createAllTables(db, false);
        }
    }

}
