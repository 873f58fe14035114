/*
 * Exposes the app's SQLite tables to other components through content URIs under one authority.
 * Each request's URI path is matched to a code by the static UriMatcher, a switch maps that code
 * to a table name, and the work is passed to the DB helper obtained in onCreate. Writes call
 * notifyChange on the request URI, and query registers its cursor for that same URI, so observers
 * of a table URI learn of changes made through this provider. onCreate must run before any other
 * method, since each of them uses mDB.
 */
package org.soltador.accountrecorder.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class AccountRecorderContentProvider extends ContentProvider{

    /**
     * Database helper taken from DB.getInstance in onCreate; it is null until then and is shared
     * by every query and write.
     */
    DB mDB;
    public static final String AUTHORITY = "org.cmdma.accountrecorder";
    /**
     * match returns NO_MATCH (-1) for the root URI and for any path not registered below, which
     * lands in each switch's default branch.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    public static final int CREDIT = 0;
    public static final int GOODS = 1;
    public static final int GOODS_CATEGORY = 2;
    public static final int ADDRESS = 3;
    public static final int SETTING = 4;
    public static final int GROUP_CREDIT = 5;
    public static final int BORROW_RETURN = 6;
    public static final int TEMPLATE = 7;
    public static final int EVENT = 8;
    public static final int ACCOUNT = 9;

    static {
        sUriMatcher.addURI(AUTHORITY, "Credit", CREDIT);
        sUriMatcher.addURI(AUTHORITY, "goods", GOODS);
        sUriMatcher.addURI(AUTHORITY, "GoodsCategory", GOODS_CATEGORY);
        sUriMatcher.addURI(AUTHORITY, "Address", ADDRESS);
        // SETTING has a case only in update; delete, insert and query throw
        // IllegalArgumentException for the Setting URI.
        sUriMatcher.addURI(AUTHORITY, "Setting", SETTING);
        sUriMatcher.addURI(AUTHORITY, "GroupCredit", GROUP_CREDIT);
        sUriMatcher.addURI(AUTHORITY, "BorrowReturn", BORROW_RETURN);
        sUriMatcher.addURI(AUTHORITY, "Template", TEMPLATE);
        sUriMatcher.addURI(AUTHORITY, "Event", EVENT);
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        int rowsAffect = 0;
        // The matched code picks the table name; the where clause and arguments go to DB.delete
        // unchanged, and its return value becomes the count.
        switch (sUriMatcher.match(uri)) {
        case CREDIT:
            rowsAffect = mDB.delete("Credit", whereClause, whereArgs);
            break;
        case GOODS:
            rowsAffect = mDB.delete("Goods", whereClause, whereArgs);
            break;
        case GOODS_CATEGORY:
            rowsAffect = mDB.delete("GoodsCategory", whereClause, whereArgs);
            break;
        case ADDRESS:
            rowsAffect = mDB.delete("Address", whereClause, whereArgs);
            break;
        case GROUP_CREDIT:
            rowsAffect = mDB.delete("GroupCredit", whereClause, whereArgs);
            break;
        case BORROW_RETURN:
            rowsAffect = mDB.delete("BorrowReturn", whereClause, whereArgs);
            break;
        case TEMPLATE:
            rowsAffect = mDB.delete("Template", whereClause, whereArgs);
            break;
        case EVENT:
            rowsAffect = mDB.delete("Event", whereClause, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Runs for every matched URI even when no row was deleted; an unknown URI throws before
        // this point, so no notification is sent.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffect;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The value returned by mDB.insert is not kept, so the caller gets back the same URI it
        // passed in rather than one naming the new row.
        switch (sUriMatcher.match(uri)) {
        case CREDIT:
            mDB.insert("Credit", null, values);
            break;
        case GOODS:
            mDB.insert("Goods", null, values);
            break;
        case GOODS_CATEGORY:
            mDB.insert("GoodsCategory", null, values);
            break;
        case ADDRESS:
            mDB.insert("Address", null, values);
            break;
        case GROUP_CREDIT:
            mDB.insert("GroupCredit", null, values);
            break;
        case BORROW_RETURN:
            mDB.insert("BorrowReturn", null, values);
            break;
        case TEMPLATE:
            mDB.insert("Template", null, values);
            break;
        case EVENT:
            mDB.insert("Event", null, values);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notifies observers of the table URI, including cursors from query registered on it.
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports a successful start.
        mDB = DB.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The builder only names the table; columns, filter and order come from the caller's
        // arguments.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
        case CREDIT:
            qb.setTables("Credit");
            break;
        case GOODS:
            qb.setTables("Goods");
            break;
        case GOODS_CATEGORY:
            qb.setTables("GoodsCategory");
        	break;
        case ADDRESS:
            qb.setTables("address");
        	break;
        case GROUP_CREDIT:
            qb.setTables("GroupCredit");
            break;
        case BORROW_RETURN:
            qb.setTables("BorrowReturn");
            break;
        case TEMPLATE:
            qb.setTables("Template");
            break;
        case EVENT:
            qb.setTables("Event");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mDB.getSqLiteDatabase();
        // Group-by and having are null, so rows come back ungrouped; projection, selection,
        // arguments and sort order are passed through as given.
        Cursor c = qb.query(
                db,
                projection,
                selection,
                selectionArgs,
                null,
                null,
                sortOrder);
        // Ties the cursor to the request URI, so a later notifyChange on that URI from insert,
        // update or delete marks this cursor's data as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {
        // Every matched branch overwrites this with the count from DB.update; an unknown URI
        // throws instead of returning 0.
        int rowsAffect = 0;
        switch (sUriMatcher.match(uri)) {
        case CREDIT:
            rowsAffect = mDB.update("Credit", values, whereClause, whereArgs);
            break;
        case GOODS:
            rowsAffect = mDB.update("Goods", values, whereClause, whereArgs);
            break;
        case GOODS_CATEGORY:
            rowsAffect = mDB.update("GoodsCategory", values, whereClause, whereArgs);
            break;
        case ADDRESS:
            rowsAffect = mDB.update("Address", values, whereClause, whereArgs);
            break;
        case SETTING:
            rowsAffect = mDB.update("Setting", values, whereClause, whereArgs);
        	break;
        case GROUP_CREDIT:
            rowsAffect = mDB.update("GroupCredit", values, whereClause, whereArgs);
        	break;
        case BORROW_RETURN:
            rowsAffect = mDB.update("BorrowReturn", values, whereClause, whereArgs);
            break;
        case TEMPLATE:
            rowsAffect = mDB.update("Template", values, whereClause, whereArgs);
            break;
        case EVENT:
            rowsAffect = mDB.update("Event", values, whereClause, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Sent even when the update changed no rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsAffect;
    }
}
