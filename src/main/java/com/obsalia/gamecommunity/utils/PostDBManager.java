/*
 * Keeps parsed PostInfo entities in the local xUtils database "gameCommunity", tagged with the URL
 * they were loaded from, so a list can be read back by that URL. One lazily created instance opens
 * the database with write-ahead logging. Its save and query methods are synchronized on that
 * instance, so they never run at the same time.
 */
package com.obsalia.gamecommunity.utils;

import com.obsalia.gamecommunity.entity.PostInfo;

import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class PostDBManager {
    private final DbManager db;

    public PostDBManager() {
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName("gameCommunity")
                .setDbVersion(1)
                .setDbOpenListener(new DbManager.DbOpenListener() {
                    @Override
                    public void onDbOpened(DbManager db) {
                        // 开启WAL
                        db.getDatabase().enableWriteAheadLogging();
                    }
                });

        db = x.getDb(daoConfig);
    }

    /**
     * Double-checked locking: volatile makes a fully built manager visible to threads that read it
     * outside the synchronized block, so only one manager is created.
     */
    private static volatile PostDBManager instance;

    public static PostDBManager getInstance() {
        if (instance == null) {
            synchronized (PostDBManager.class) {
                if (instance == null) {
                    instance = new PostDBManager();
                }
            }
        }
        return instance;
    }

    /**
     * Saves the entries one by one under the same URL; a failing save is printed and the rest
     * still go ahead.
     */
    public synchronized void savePostInfos(List<PostInfo> postInfos, String httpUrl){
        for (PostInfo postInfo : postInfos){
            savePostInfo(postInfo, httpUrl);
        }
    }

    public synchronized void savePostInfo(PostInfo postInfo, String httpUrl){
        if (db != null){
            try {
                // The URL is stamped on the entity before saving because getPostInfoForHttpUrl
                // selects rows by this column.
                postInfo.setHttpUrl(httpUrl);
                db.save(postInfo);
            } catch (DbException e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized List<PostInfo> getPostInfoForHttpUrl(String httpUrl){
        if (db == null){
            return new ArrayList<PostInfo>();
        } else {
            try {
                // findAll gives null while the table does not exist yet
                List<PostInfo> postInfos = db.selector(PostInfo.class).where("httpUrl", "=", httpUrl).findAll();
                if (postInfos != null) {
                    return postInfos;
                }
            } catch (DbException e) {
                e.printStackTrace();
            }
            return new ArrayList<PostInfo>();
        }
    }
}
