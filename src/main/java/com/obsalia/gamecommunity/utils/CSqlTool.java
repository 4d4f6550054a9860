/*
 * Thin helpers over Android SQLite in which each call opens the named private database with
 * openOrCreateDatabase, runs one statement, and closes it again, so no connection is kept between
 * calls. Errors are caught and printed, and callers see them only through the return value: false,
 * -1, an empty list, or nothing at all. Only tableExists is static. The other methods need an
 * instance, although the class has no fields. Query rows come back as ContentValues keyed by
 * column name.
 */
package com.obsalia.gamecommunity.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CSqlTool {

    /* 判断表是否存在*/
    /**
     * @param strDbName
     * @param strTbName
     * @return
     */
    public static boolean tableExists(Context context, String strDbName, String strTbName) {
        // Stays false for a null name, for a missing table, and for any exception while opening or
        // querying.
        boolean bRet = false;
        if (null != strTbName) {
            try {
                // openOrCreateDatabase creates the database file if it does not exist, so checking
                // a missing database leaves an empty one behind and returns false.
                SQLiteDatabase db = context.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
                String sql = "select count(*) as c from sqlite_master where type ='table' and name = ? ";
                // The name is trimmed before binding, so " users " matches a table named users;
                // the comparison against sqlite_master is otherwise exact.
                Cursor cursor = db.rawQuery(sql, new String[]{strTbName.trim()});
                // count(*) always yields exactly one row, so this reads either 0 or 1 for a given
                // table name.
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        bRet = true;
                    }
                }
                cursor.close();
                db.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * 执行基本的sql，例如 DDL
     *
     * @param context
     * @param strDbName DataBase的名称
     * @param strSql    执行的sql语句
     */
    public void execSql(Context context, String strDbName, String strSql) {
        // Any exception, including an SQL error raised by execSQL, is printed and swallowed, so
        // the caller cannot tell whether the statement ran.
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
            if (null != db) {
                db.execSQL(strSql);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行基本的Select语句，返回查询结果List<ContentValues>
     *
     * @param context
     * @param strDbName    DataBase的名称
     * @param strSql       执行的Select sql语句
     * @param strSqlParams Sql语句中的查询参数
     * @return 返回查询结果
     */
    public List<ContentValues> execSqlResult(Context context, String strDbName, String strSql, String[] strSqlParams) {
        // The list is created before the try, so callers always get a non-null list: empty on
        // failure or when no rows match, and holding the rows read so far if an exception
        // interrupts the loop.
        List<ContentValues> listRet = new ArrayList<ContentValues>();
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
            if (null != db) {
                Cursor cursor = db.rawQuery(strSql, strSqlParams);
                while (cursor.moveToNext()) {
                    int iColumnCount = cursor.getColumnCount();
                    if (iColumnCount > 0) {
                        ContentValues contentValues = new ContentValues();
                        for (int iLoop = 0; iLoop < iColumnCount; iLoop++) {
                            String strColumnName = cursor.getColumnName(iLoop);
                            // FIELD_TYPE_NULL has no case, so a NULL column puts no key in that
                            // row; a row (id=5, name=NULL) becomes {id=5}. Integers are stored as
                            // Long and REAL values are read with getFloat, so they arrive as
                            // Float.
                            switch (cursor.getType(iLoop)) {
                                case Cursor.FIELD_TYPE_STRING:
                                    contentValues.put(strColumnName, cursor.getString(iLoop));
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    contentValues.put(strColumnName, cursor.getLong(iLoop));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    contentValues.put(strColumnName, cursor.getFloat(iLoop));
                                    break;
                                case Cursor.FIELD_TYPE_BLOB:
                                    contentValues.put(strColumnName, cursor.getBlob(iLoop));
                                    break;
                            }
                        }
                        listRet.add(contentValues);
                    }
                }
                cursor.close();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return listRet;
    }

    /**
     * 执行基本的带参数的Insert语句，带参数<br/>
     * 例: db.execSQL("INSERT INTO person VALUES(NULL,?,?)", new Object[]{person.name,person.age});
     *
     * @param context
     * @param strDbName DataBase的名称
     * @param strSql    执行的Insert(带参数)语句
     * @param strParams 传递的参数
     * @return 返回true表示操作成功，false表示操作失败。
     */
    public boolean execSqlInsert(Context context, String strDbName, String strSql, String[] strParams) {
        // true only means execSQL returned without throwing; the number of rows affected is not
        // reported.
        boolean bRet = false;
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
            if (null != db) {
                // The String[] is passed as execSQL's Object[] bind arguments, so every parameter
                // is bound as text.
                db.execSQL(strSql, strParams);
                db.close();
                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }

    /**
     * 执行基本的带参数的Insert语句，把ContentValues插入到名称为strDbName的表上
     *
     * @param context
     * @param strDbName      DataBase的名称
     * @param contentValues 需要更新的内容
     */
    public void execSqlInsert(Context context, String strDbName, ContentValues contentValues) {
        // Nothing is returned: the row ID or -1 that SQLiteDatabase.insert reports is discarded.
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
            if (null != db) {
                db.insert(strDbName, null, contentValues);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行带参数的Replace语句，把ContentValues插入到名称为strTbName的表上，如果主键已经存在，就替换原来的内容
     *
     * @param context
     * @param strDbName      DataBase的名称
     * @param strTbName      需要插入的表的名称
     * @param contentValues 需要更新的内容
     * @return 返回插入行的row ID，失败时返回-1
     */
    public long execSqlReplace(Context context, String strDbName, String strTbName, ContentValues contentValues) {
        // Preset to -1 so that an exception and a failed replace both return -1; on success
        // replace gives the new row ID.
        long lRet = -1;
        try {
            SQLiteDatabase db = context.openOrCreateDatabase(strDbName, Context.MODE_PRIVATE, null);
            if (null != db) {
                // replace runs INSERT OR REPLACE, so an existing row that clashes on a unique or
                // primary key is deleted and a new row with these values is inserted.
                lRet = db.replace(strTbName, null, contentValues);
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lRet;
    }
}
