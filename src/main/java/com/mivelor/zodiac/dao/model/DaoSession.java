/*
 * Builds one DAO per entity from the master's config map and registers each under its entity
 * class, so the base session can route generic calls such as insert or load by an object's class.
 * Each DAO gets its own copy of its config with the chosen identity scope, so one session's cached
 * entities stay apart from another's. The getters return these same DAO objects with their exact
 * types.
 */
package com.mivelor.zodiac.dao.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * One session over the zodiac database, holding a DAO for each of the five entities.
 *
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig photoDaoConfig;
    private final DaoConfig articleDaoConfig;
    private final DaoConfig photoUrlDaoConfig;
    private final DaoConfig likeDaoConfig;
    private final DaoConfig photoDraftDaoConfig;

    private final PhotoDao photoDao;
    private final ArticleDao articleDao;
    private final PhotoUrlDao photoUrlDao;
    private final LikeDao likeDao;
    private final PhotoDraftDao photoDraftDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned before its identity scope is set, so the master's shared map stays
        // untouched and this session gets its own cache. A DAO class that is missing from the map
        // makes get return null, and then this line throws.
        photoDaoConfig = daoConfigMap.get(PhotoDao.class).clone();
        photoDaoConfig.initIdentityScope(type);

        articleDaoConfig = daoConfigMap.get(ArticleDao.class).clone();
        articleDaoConfig.initIdentityScope(type);

        photoUrlDaoConfig = daoConfigMap.get(PhotoUrlDao.class).clone();
        photoUrlDaoConfig.initIdentityScope(type);

        likeDaoConfig = daoConfigMap.get(LikeDao.class).clone();
        likeDaoConfig.initIdentityScope(type);

        photoDraftDaoConfig = daoConfigMap.get(PhotoDraftDao.class).clone();
        photoDraftDaoConfig.initIdentityScope(type);

        // The DAOs are built only after every config is ready, and each one receives this session.
        photoDao = new PhotoDao(photoDaoConfig, this);
        articleDao = new ArticleDao(articleDaoConfig, this);
        photoUrlDao = new PhotoUrlDao(photoUrlDaoConfig, this);
        likeDao = new LikeDao(likeDaoConfig, this);
        photoDraftDao = new PhotoDraftDao(photoDraftDaoConfig, this);

        // Registering by entity class is what lets the base session find the right DAO for an
        // object it is given.
        registerDao(Photo.class, photoDao);
        registerDao(Article.class, articleDao);
        registerDao(PhotoUrl.class, photoUrlDao);
        registerDao(Like.class, likeDao);
        registerDao(PhotoDraft.class, photoDraftDao);
    }

    public PhotoDao getPhotoDao() {
        return photoDao;
    }

    public ArticleDao getArticleDao() {
        return articleDao;
    }

    public PhotoUrlDao getPhotoUrlDao() {
        return photoUrlDao;
    }

    public LikeDao getLikeDao() {
        return likeDao;
    }

    public PhotoDraftDao getPhotoDraftDao() {
        return photoDraftDao;
    }

}
