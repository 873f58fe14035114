/*
 * Selects the system tab's rows: all columns of Message-table rows with type MESSAGE_TYPE_SYSTEM
 * (0), newest timestamp first. The table name is the Message class's simple name.
 */
package org.soltador.accountrecorder.messagecenter;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.soltador.accountrecorder.provider.DB;

public class SystemNotificationFragment extends BaseMessageFragment {

    public SystemNotificationFragment(Activity activity) {
        super(activity);
    }

    @Override
    protected Cursor getQueryCursor(DB db) {
        String table = Message.class.getSimpleName();
        SQLiteDatabase sqLiteDatabase = db.getSqLiteDatabase();

        Cursor cursor = sqLiteDatabase.query(table, null, "type=?", new String[]{String.valueOf(Message.MESSAGE_TYPE_SYSTEM)}, null, null, "timestamp desc");
        return cursor;
    }
}
