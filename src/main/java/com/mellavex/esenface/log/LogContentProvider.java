/*
 * Exposes the log table through a ContentProvider. The collection URI maps to the whole table and
 * the numeric-id URI to one row. Every data operation initializes DatabaseManager with a new
 * DatabaseHelper, opens the database and runs the matching SQLiteDatabase call on the LogDao
 * table. It catches and logs any failure, so callers get 0 or null rather than an exception.
 * delete, insert and update close the database in a finally block and notify observers; query does
 * not close it, and its returned cursor reads from the still-open database.
 */
package com.mellavex.esenface.log;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.mellavex.esenface.util.dbhelper.DatabaseHelper;
import com.mellavex.esenface.util.dbhelper.DatabaseManager;
import com.mellavex.esenface.util.util.Util;

public class LogContentProvider extends ContentProvider
{
    public static final int LOGINFOS = 1;

    public static final int LOGINFO = 2;

    private static final UriMatcher uriMatcher;

    /**
     * "loginfo" matches the whole table and "loginfo/#" matches one row whose last segment is
     * digits. Any other path yields NO_MATCH, and each operation then throws for it.
     */
    static
    {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(Logs.AUTHORITY, "loginfo", LOGINFOS);
        uriMatcher.addURI(Logs.AUTHORITY, "loginfo/#", LOGINFO);
    }

    /**
     * Returns how many rows were removed. An unknown URI or a database error is caught and logged,
     * which leaves the count at 0.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        int count = 0;
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            switch (uriMatcher.match(uri))
            {
            case LOGINFOS:
                count = sqlitedb.delete(LogDao.TANAME_LOGINFO, selection, selectionArgs);
                break;
            case LOGINFO:
                long id = ContentUris.parseId(uri);
                // A single-row URI restricts by its id and ANDs any caller selection inside
                // parentheses. For example, ".../loginfo/5" with "url=?" becomes "id=5 and
                // (url=?)".
                String WhereClause = "id=" + id;
                if (selection != null && !"".equals(selection))
                {
                    WhereClause = new StringBuilder(WhereClause).append(" and (")
                            .append(selection).append(")").toString();
                }
                count = sqlitedb.delete(LogDao.TANAME_LOGINFO, WhereClause, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("未知Uril:" + uri);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        // Runs after the finally block, so observers of the given URI are notified even when the
        // delete failed or matched nothing.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Maps the two URI forms to directory and item MIME types. Unlike the data methods, an unknown
     * URI here throws straight to the caller, because nothing catches it.
     */
    @Override
    public String getType(Uri uri)
    {
        String contentType;
        switch (uriMatcher.match(uri))
        {
        case LOGINFOS:
            contentType = "vnd.android.cursor.dir/loginfo";
            break;
        case LOGINFO:
            contentType = "vnd.android.cursor.item/loginfo";
            break;
        default:
            throw new IllegalArgumentException("未知Uril:" + uri);
        }
        return contentType;
    }

    /**
     * Only the collection URI inserts. The single-row URI does nothing and returns null, as does
     * any failure.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        Uri insertedLogUri = null;
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            switch (uriMatcher.match(uri))
            {
            case LOGINFOS:
                // Passing "id" as the null-column hack lets empty ContentValues still insert a
                // row, with id filled by autoincrement.
                long rowid = sqlitedb.insert(LogDao.TANAME_LOGINFO,
                        "id", values);
                // SQLiteDatabase.insert returns -1 on failure. Only a positive row id produces a
                // result URI, such as ".../loginfo/12", and a change notification on that row URI.
                if (rowid > 0)
                {
                    insertedLogUri = ContentUris.withAppendedId(uri, rowid);
                    getContext().getContentResolver().notifyChange(
                            insertedLogUri, null);
                }
                break;
            case LOGINFO:
                // not support
                break;
            default:
                throw new IllegalArgumentException("未知Uril:" + uri);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        return insertedLogUri;
    }

    /**
     * Opens nothing up front, because every operation sets up and opens the database itself.
     */
    @Override
    public boolean onCreate()
    {
        return true;
    }

    /**
     * Returns null when the URI is unknown or the query fails. Unlike the other operations, it
     * never calls closeDatabase, so the cursor is returned over an open database.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectinArgs, String sortOrder)
    {
        Cursor cursor = null;
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            switch (uriMatcher.match(uri))
            {
            case LOGINFOS:
                cursor = sqlitedb.query(LogDao.TANAME_LOGINFO, projection,
                        selection, selectinArgs, null, null, sortOrder);
                break;
            case LOGINFO:
                long id = ContentUris.parseId(uri);
                // Uses the same id-and-selection combination as delete, e.g. "id=7 and
                // (selection)".
                String WhereClause = "id=" + id;
                if (selection != null && !"".equals(selection))
                {
                    WhereClause = new StringBuilder(WhereClause).append(" and (")
                            .append(selection).append(")").toString();
                }
                cursor = sqlitedb.query(LogDao.TANAME_LOGINFO, projection,
                        WhereClause, selectinArgs, null, null, sortOrder);
                break;
            default:
                throw new IllegalArgumentException("未知Uril:" + uri);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        return cursor;
    }

    /**
     * Returns the number of rows changed, or 0 on an unknown URI or an error. Whatever the
     * outcome, it notifies observers of the given URI after the database is closed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs)
    {
        int count = 0;
        try
        {
            DatabaseManager.initializeInstance(new DatabaseHelper());
            SQLiteDatabase sqlitedb = DatabaseManager.getInstance()
                    .openDatabase();
            switch (uriMatcher.match(uri))
            {
            case LOGINFOS:
                count = sqlitedb.update(LogDao.TANAME_LOGINFO, values,
                        selection, selectionArgs);
                break;
            case LOGINFO:
                long id = ContentUris.parseId(uri);
                String WhereClause = "id=" + id;
                if (selection != null && !"".equals(selection))
                {
                    WhereClause = new StringBuilder(WhereClause).append(" and (")
                            .append(selection).append(")").toString();
                }
                count = sqlitedb.update(LogDao.TANAME_LOGINFO, values,
                        WhereClause, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("未知Uril:" + uri);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            LogUtil.addExceptionLog(e.getMessage(), Util.getStackTrace(e));
        }
        finally
        {
            DatabaseManager.getInstance().closeDatabase();
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
