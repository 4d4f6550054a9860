package com.obsalia.gamecommunity.chat.db;

import com.hyphenate.chat.EMClient;
import com.obsalia.gamecommunity.utils.StringHelper;

import java.io.IOException;

import org.xutils.DbManager;
import org.xutils.x;

/**
 * The chat database of the current chat user ("chat_<user>"), opened when the manager is first
 * asked for. closeDB closes it and drops the manager, so the next user gets their own database.
 */
public class DemoDBManager {

    private static DemoDBManager dbMgr;

    /**
     * null while no chat user is logged in.
     */
    private DbManager db;

    private DemoDBManager() {
        String user = EMClient.getInstance().getCurrentUser();
        if (!StringHelper.isEmpty(user)) {
            db = x.getDb(new DbManager.DaoConfig()
                    .setDbName("chat_" + user)
                    .setDbVersion(1));
        }
    }

    public static synchronized DemoDBManager getInstance() {
        if (dbMgr == null) {
            dbMgr = new DemoDBManager();
        }
        return dbMgr;
    }

    public synchronized void closeDB() {
        if (db != null) {
            try {
                db.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            db = null;
        }
        synchronized (DemoDBManager.class) {
            dbMgr = null;
        }
    }
}
