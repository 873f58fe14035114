/*
 * Keeps one shared, writable SQLite database for the app and gives typed read and write methods
 * over its tables: credits, goods and categories, settings, addresses, templates, events, sync
 * records, borrow/return and group-credit rows, and accounts. getInstance builds the single
 * instance once. Its constructor opens the database through MySqlDbHelper, which creates the
 * schema or migrates it one version at a time, and then seeds default data the first time. Some
 * tables use hand-written DDL constants; others are built by reflection from a class's public
 * fields (createTable). Those tables are read and written by reflection too
 * (convertToContentValues, addEntity, update, query), using the class's simple name as the table
 * name. Methods that change credits, group credits or borrow/return rows set a shared dirty flag,
 * which callers read and clear through isDataChanged and resetDataChangFlag.
 */
package org.soltador.accountrecorder.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.BorrowReturn;
import org.soltador.accountrecorder.data.Budget;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.Entity;
import org.soltador.accountrecorder.data.Event;
import org.soltador.accountrecorder.data.Goods;
import org.soltador.accountrecorder.data.GoodsCategory;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.data.Member;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.messagecenter.Message;
import org.soltador.accountrecorder.sync.SyncItem;

/**
 * T only sets the element type of the lists returned by the generic query overloads; each row is
 * cast to T unchecked, so a caller must pass a class whose mapped objects really are T.
 */
public class DB<T> {

    private static final String TAG = "AccountRecorderDB";

    /**
     * Name of the database file opened by the helper; a different name opens a different, empty
     * file and leaves existing data where it is.
     */
    private static final String DATABASE_NAME = "AccoutRecorder";
    /**
     * onUpgrade runs one step for each version from the stored one up to this value minus one, so
     * raising this number needs a matching case and step method.
     */
    private static final int DATABASE_VERSION = 11;

    /**
     * Table names used directly in SQL. The Account, Member, Budget and Message tables have no
     * constant here; they are named by their class's simple name.
     */
    public static final String TABLE_GOODS = "Goods";
    public static final String TABLE_GOODSCATEGORY = "GoodsCategory";
    public static final String TABLE_CREDIT = "Credit";
    public static final String TABLE_INIT = "Init";
    public static final String TABLE_SETTING = "Setting";
    public static final String TABLE_ADDRESS = "Address";
    public static final String TABLE_BORROW_RETURN = "BorrowReturn";
    public static final String TABLE_GROUP_CREDIT = "GroupCredit";
    public static final String TABLE_SYNC = "Sync";
    public static final String TABLE_TEMPLATE = "Template";
    public static final String TABLE_EVENT = "Event";


    /**
     * Primary-key column of every table. createTable and convertToContentValues also find this
     * column by matching field names against it.
     */
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String CATEGORY = "category";
    public static final String GOODS = "goods";
    public static final String PRICE = "price";

    public static final String DATE = "date";
    public static final String TIMESTAMP = "timestamp";
    public static final String CREDIT_TIMESTAMP = "credit_timestamp";
    public static final String ADDRESS = "address";
    public static final String MEMO = "memo";
    
    public static final String PHONE = "phone";
    public static final String QQ = "qq";
    public static final String WX = "wx";
    public static final String EMAIL = "email";
    public static final String SEX = "sex";

    public static final String CATEGORY_NAME = "category_name";
    public static final String FREQUENCY = "frequency";

    public static final String VALUE = "value";

    /**
     * Keys from here on are mostly values stored in the name column of the Setting table, not
     * column names.
     */
    public static final String PASSWORD = "Password";
    public static final String PASSWORD_HINT = "PasswordHint";
    public static final String NEED_PASSWORD = "NeedPassword";

    public static final String SYNC_ACCOUNT = "sync_accout";
    public static final String SYNC_PASSWORD = "sync_password";
    public static final String CONFIRMED_PWD = "confirmed_pwd";

    public static final String VDISK_TOKEN = "vdisk_token";
    public static final String VDISK_SYNC_TOKEN = "vdisk_sync_token";
    public static final String VDISK_BINDED = "vdisk_binded";
    public static final String KUAIPAN_BINED = "kuaipan_binded";
    public static final String EMAIL_BINED = "email_binded";

    public static final String SYNC_STATUS = "sync_status";
    public static final String SYNC_TYPE = "sync_type";
    public static final String LAST_SYNC_TIME = "last_sync_time";

    public static final String DEFAULT_DATA_MD5 = "default_data_md5";

    public static final String CONTACT = "contact";

    public static final String WEEK_START_DATE = "week_start_date";
    public static final String MONTH_START_DATE = "month_start_date";

    public static final String ICON = "icon";
    public static final String MAX = "max";
    public static final String NUMBER = "number";

    public static final String LATITUDE = "latitude";
    public static final String LONGITUDE = "longitude";

    public static final String AMOUNT = "amount";
    public static final String AC_TYPE = "ac_type";

    public static final String GID = "gid";

    public static final String WAKEUP_TIME = "wakeuptime";
    public static final String RETURN_DATE = "return_date";
    public static final String CREDIT_ID = "credit_id";
    public static final String CAL_ID = "calId";
    public static final String EVENT_ID = "eventId";

    public static final String MD5 = "md5";

    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String REF_ID = "ref_id";
    public static final String INTERVAL = "interval";

    public static final String LAST_BACKUP_TIME = "LastBackupTime";
    public static final String ALARM_BACKUP_TIME = "alarm_backup_time";
    public static final String ALARM_BACKUP_ENABLED = "alarm_backup_enabled";

    /**
     * Fallback returned by getIntSetting(String) and getLongSetting when a setting is missing,
     * empty or not a number.
     */
    public static final int DEFAULT_INT_VALUE = 0x00ffffff;
    public static final String DEFAULT_ACCOUNT = "defaultAccount";
    /**
     * Equals the DEFAULT 1 given to the ac_type column in the Credit, Template and Budget DDL.
     * initAccount inserts its first account into an empty table, so that account gets id 1.
     */
    public static final int DEFAULT_ACCOUNT_VALUE = 1;
    public static final String ONLY_SAVE_BACKUPS = "only_save_backups";

    public static final String AUTO_REMIND = "auto_remind";
    public static final String BOOT_START_SERVICE = "boot_start_service";
    public static final String ADD_CREDIT_WIZARD = "add_credit_widzard";

    public static final int TOTAL_BUDGET_KEY = -1;

    /**
     * Written only by the constructor, which sets it false before init and true after, so any
     * instance returned by getInstance reports true.
     */
    private boolean mIsReady = false;
    /**
     * Set by addCredit, updateCredit, removeCredit, addGroupCredit, addBorrowReturn,
     * removeBorrowReturnItem, reset and setDataChanged, and cleared only by resetDataChangFlag.
     * Changes to goods, categories, settings or accounts do not set it.
     */
    private boolean mIsDataChanged = false;

    public boolean isDataChanged() {
        return mIsDataChanged;
    }

    public void setDataChanged() {
        mIsDataChanged = true;
    }

    public void resetDataChangFlag() {
        mIsDataChanged = false;
    }

    /**
     * Returns the same handle every method of this instance uses; closing it would leave all of
     * them with a closed database.
     */
    public SQLiteDatabase getSqLiteDatabase() {
        return mSqliteDatabase;
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isReady() {
        return mIsReady;
    }

    /**
     * Creates and migrates the schema. It keeps the context only so the version-6 step can send a
     * broadcast later.
     */
    static class MySqlDbHelper extends SQLiteOpenHelper {
        private Context innerContext;

        public MySqlDbHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            innerContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d(TAG, "onCreate");
            db.execSQL(CREATE_CREDIT_TABLE_SQL);
            db.execSQL(CREATE_GOODS_TABLE_SQL);
            db.execSQL(CREATE_GOODSCATEGORY_TABLE_SQL);
            db.execSQL(CREATE_ADDRESS_TABLE_SQL);
            db.execSQL(CREATE_INIT_TABLE_SQL);
            db.execSQL(CREATE_SETTING_TABLE_SQL);
            db.execSQL(CREATE_GROUP_CREDIT_TABLE_SQL);
            createTable(db, BorrowReturn.class);
            db.execSQL(CREATE_SYNC_TABLE_SQL);
            db.execSQL(CREATE_TEMPLATE_TABLE_SQL);
            db.execSQL(CREATE_EVENT_TABLE_SQL);
            db.execSQL(CREATE_ACCOUNT_TABLE_SQL);
            db.execSQL(CREATE_MEMBER_TABLE_SQL);
            db.execSQL(CREATE_BUDGET_TABLE_SQL);
            createTable(db, Message.class);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade oldVersion=" + oldVersion + ",newVersion=" + newVersion);
            for(int i = oldVersion; i < newVersion; i++) {
                switch(i) {
                case 1:
                    onUpgrade_v1(db);
                    break;
                case 2:
                    onUpgrade_v2(db);
                    break;
                case 3:
                    onUpgrade_v3(db);
                    break;
                case 4:
                    onUpgrade_v4(db);
                    break;
                case 5:
                    onUpgrade_v5(db);
                    break;
                case 6:
                    onUpgrade_v6(db);
                    break;
                case 7:
                    onUpgrade_v7(db);
                    break;
                case 8:
                    onUpgrade_v8(db);
                    break;
                case 9:
                    onUpgrade_v9(db);
                    break;
                case 10:
                    onUpgrade_v10(db);
                    break;
                }
            }
        }

        /**
         * Probes each table with a query over all columns and checks getColumnIndex. A column is
         * added only when it is missing, so running on tables that already have it avoids a
         * duplicate-column error. The cursor is closed on both branches.
         */
        private void onUpgrade_v1(SQLiteDatabase db) {
            Cursor cursorCredit = db.query(TABLE_CREDIT,
                    null, null,
                    null, null, null, null);
            if(cursorCredit != null && -1 == cursorCredit.getColumnIndex(CREDIT_TIMESTAMP)) {
                db.execSQL(UPGRADE_CREDIT_TABLE_SQL_V2);
                cursorCredit.close();
            } else if(cursorCredit != null) {
                cursorCredit.close();
            }
            Cursor cursorGoods = db.query(TABLE_GOODS,
                    null, null,
                    null, null, null, null);
            if(cursorGoods != null && -1 == cursorGoods.getColumnIndex(FREQUENCY)) {
                db.execSQL(UPGRADE_GOODS_TABLE_SQL_V2);
                cursorGoods.close();
            } else if(cursorGoods != null) {
                cursorGoods.close();
            }

            Cursor cursorGoodsCategory = db.query(TABLE_GOODSCATEGORY,
                    null, null,
                    null, null, null, null);
            if(cursorGoodsCategory != null && -1 == cursorGoodsCategory.getColumnIndex(FREQUENCY)) {
                db.execSQL(UPDGRADE_GOODSCATEGORY_TABLE_SQL_V2);
                cursorGoodsCategory.close();
            } else if(cursorGoodsCategory != null) {
                cursorGoodsCategory.close();
            }
        }

        /**
         * Template DDL uses IF NOT EXISTS, so this step does nothing when the table is already
         * there.
         */
        private void onUpgrade_v2(SQLiteDatabase db) {
            db.execSQL(UPGRADE_TEMPLATE_TABLE_SQL_V3);
        }

        /**
         * Adds latitude and longitude with default 0, so earlier address rows read as coordinates
         * 0,0.
         */
        private void onUpgrade_v3(SQLiteDatabase db) {
            db.execSQL(UPGRADE_ADRRESS_TABLE_SQL_V41);
            db.execSQL(UPGRADE_ADRRESS_TABLE_SQL_V42);
        }

        private void onUpgrade_v4(SQLiteDatabase db) {
            db.execSQL(CREATE_EVENT_TABLE_SQL);
        }

        /**
         * Existing credits get ac_type 1 from the column default, which ties them to the account
         * with id 1.
         */
        private void onUpgrade_v5(SQLiteDatabase db) {
            db.execSQL(UPGRADE_CREDIT_TABLE_SQL_V5);
            db.execSQL(CREATE_ACCOUNT_TABLE_SQL);
        }

        /**
         * ac_type is added to Template only when hasColumn says it is missing. new Handler() binds
         * to the Looper of the thread that is opening the database, so that thread needs one. The
         * broadcast carries extra v=6 and is posted 3000 ms later, after this upgrade has
         * returned.
         */
        private void onUpgrade_v6(SQLiteDatabase db) {
            if(!hasColumn(db, TABLE_TEMPLATE, AC_TYPE)) {
                db.execSQL(UPGRADE_TEMPLATE_TABLE_SQL_V6);  // upgrade template, add ac_type column
            }

            if(!hasTable(db, Account.class.getSimpleName())) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("org.soltador.accountrecorder.ACTION_DB_NEED_CHANGE");
                        intent.putExtra("v", 6);
                        innerContext.sendBroadcast(intent);
                    }
                }, 3000);
            }
        }

        /**
         * Member DDL uses IF NOT EXISTS.
         */
        private void onUpgrade_v7(SQLiteDatabase db) {
            db.execSQL(CREATE_MEMBER_TABLE_SQL);
        }

        private void onUpgrade_v8(SQLiteDatabase db) {
            db.execSQL(CREATE_BUDGET_TABLE_SQL);
        }

        /**
         * Builds Message's table from its public fields, as onCreate does, so both paths give the
         * same columns.
         */
        private void onUpgrade_v9(SQLiteDatabase db) {
            createTable(db, Message.class);
        }

        /**
         * Rows that already exist get a NULL timestamp, because this column has no default.
         */
        private void onUpgrade_v10(SQLiteDatabase db) {
            db.execSQL(UPGRADE_ADD_TIMESTAMP_SQL_V10);
        }
    }

    /**
     * Projection lists. Readers find columns by name with getColumnIndex, so the order here does
     * not matter, but a column left out here does not appear in those cursors.
     */
    private static final String[] GOODS_COLUMNS = {
            ID,
            NAME,
            CATEGORY,
            CATEGORY_NAME,
            FREQUENCY
    };

    private static final String[] GOODSCATEGORY_COLUMNS = {
            ID,
            NAME,
            TYPE,
            FREQUENCY
    };

    /**
     * Used by getCreditsInternal and the date-list queries; a new Credit column must be added here
     * to reach those cursors.
     */
    private static final String[] CREDIT_COLUMNS = {
            ID,
            TYPE,
            PRICE,
            GOODS,
            CATEGORY,
            DATE,
            CREDIT_TIMESTAMP,
            TIMESTAMP,
            ADDRESS,
            MEMO,
            AC_TYPE
    };

    private static final String[] TEMPLATE_COLUMNS = {
        ID,
        NAME,
        TYPE,
        PRICE,
        GOODS,
        CATEGORY,
        DATE,
        CREDIT_TIMESTAMP,
        TIMESTAMP,
        ADDRESS,
        MEMO,
        FREQUENCY,
        AC_TYPE
    };

    private static final String[] ADDRESS_COLUMNS = {
        ID,
        ADDRESS,
        LATITUDE,
        LONGITUDE
    };

    private static final String[] SETTING_COLUMNS = {
        ID,
        NAME,
        VALUE
     };

    private static final String[] GROUP_CREDIT_COLUMNS = {
        ID,
        CONTACT,
        PHONE,
        PRICE,
        CREDIT_ID
     };

    private static final String[] BORROW_RETURN_COLUMNS = {
        ID,
        TYPE,
        PRICE,
        CONTACT,
        WAKEUP_TIME,
        RETURN_DATE,
        CREDIT_ID,
        CAL_ID,
        EVENT_ID
     };

    private static final String[] SYNC_COLUMNS = {
        ID,
        TYPE,
        MD5,
        TIMESTAMP
     };

    /**
     * Raw-typed singleton. getInstance creates it on first use and keeps it for the life of the
     * process.
     */
    private static DB mDbInstance = null;
    private SQLiteDatabase mSqliteDatabase;
    private MySqlDbHelper mDbHelper;
    private Context mContext;

    /**
     * Holding the application context instead of the caller's means the long-lived singleton keeps
     * no reference to a short-lived component. The helper does not open the database until init
     * calls getWritableDatabase.
     */
    private DB(Context context) {
        mContext = context.getApplicationContext();
        mDbHelper = new MySqlDbHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);

        synchronized (this) {
            mIsReady = false;
            init(context);
            mIsReady = true;
        }
    }

    /**
     * getWritableDatabase runs onCreate or onUpgrade as needed. A row in Init means seeding has
     * already happened, so init returns at once. reset empties Init, which makes the next call
     * seed again. All seed inserts and settings below run in one transaction and commit together.
     */
    private void init(Context context) {
        mSqliteDatabase = mDbHelper.getWritableDatabase();

        Cursor cursor = mSqliteDatabase.query(TABLE_INIT, null, null, null, null, null, null);

        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }

        // init first load
        mSqliteDatabase.beginTransaction();
        // Income categories are stored with type 0 and spend categories with type 1. In an empty
        // table, INTEGER PRIMARY KEY ids start at 1 and follow insertion order. So the fixed goods
        // category ids 6 to 11 below point at the first six spend categories only when the income
        // array has exactly five entries.
        String[] incomeCategorys = context.getResources().getStringArray(R.array.category_income);
        for(int i = 0; i < incomeCategorys.length; i++) {
            addGoodsCategoryInit(incomeCategorys[i], 0);
        }

        // init common categorys
        String[] spendCategorys = context.getResources().getStringArray(R.array.categorys_spend);
        for(int i = 0; i < spendCategorys.length; i++) {
            addGoodsCategoryInit(spendCategorys[i], 1);
        }

        String[] daliyUses = context.getResources().getStringArray(R.array.dailyUse);
        // Index into spendCategorys that moves up by one after each goods group. The group filed
        // under id 6 gets spendCategorys[0] as its category_name, foods with id 7 get
        // spendCategorys[1], and so on up to index 5. The spend array therefore needs at least six
        // entries.
        int dataInit = 0;
        for(int i = 0; i < daliyUses.length; i++) {
            addGoodsInit(daliyUses[i], 6, spendCategorys[dataInit]);
        }
        dataInit++;

        String[] foods = context.getResources().getStringArray(R.array.foods);
        for(int i = 0; i < foods.length; i++) {
            addGoodsInit(foods[i], 7, spendCategorys[dataInit]);
        }
        dataInit++;

        String[] clothes = context.getResources().getStringArray(R.array.clothes);
        for(int i = 0; i < clothes.length; i++) {
            addGoodsInit(clothes[i], 8, spendCategorys[dataInit]);
        }
        dataInit++;

        String[] transports = context.getResources().getStringArray(R.array.transport);
        for(int i = 0; i < transports.length; i++) {
            addGoodsInit(transports[i], 9, spendCategorys[dataInit]);
        }
        dataInit++;

        String[] drinks = context.getResources().getStringArray(R.array.drinks);
        for(int i = 0; i < drinks.length; i++) {
            addGoodsInit(drinks[i], 10, spendCategorys[dataInit]);
        }
        dataInit++;

        String[] others = context.getResources().getStringArray(R.array.other);
        for(int i = 0; i < others.length; i++) {
            addGoodsInit(others[i], 11, spendCategorys[dataInit]);
        }

        // Marks the database as seeded; the Init check at the top of init reads this row.
        ContentValues cv = new ContentValues();
        cv.put(ID, 1);
        mSqliteDatabase.insert(TABLE_INIT, null, cv);

        // set the default md5
        String jsonData = BackupAndRestore.getBackupData(this);
        String md5 = Utility.getStringMd5(jsonData);
        updateSetting(DEFAULT_DATA_MD5, md5);
        // updateSetting inserts or overwrites, so each run of init, including the one inside
        // reset, puts these keys back to their defaults even though reset keeps the Setting table.
        updateSetting(ONLY_SAVE_BACKUPS, String.valueOf(mContext.getResources().getInteger(R.integer.max_backup)));
        updateSetting(ALARM_BACKUP_ENABLED, "1");
        updateSetting(ALARM_BACKUP_TIME, "23:00");
        updateSetting(AUTO_REMIND, "1");
        initAccount();
        mSqliteDatabase.setTransactionSuccessful();
        mSqliteDatabase.endTransaction();
    }

    /**
     * Creates the Account table when it is missing. When the table is empty, inserts five accounts
     * with types 0 to 4 and names from string resources. In an empty table they get ids 1 to 5, so
     * the cash account has id 1, the default ac_type. addAccount skips any name that already
     * exists.
     */
    public void initAccount() {
        if(!hasTable(Account.class.getSimpleName())) {
            mSqliteDatabase.execSQL(CREATE_ACCOUNT_TABLE_SQL);
        }
        // init the account, and add the default account

        ArrayList<Account> list = (ArrayList<Account>)query(Account.class);
        if(list.size() <= 0) {
            Account account = new Account();
            account.name = mContext.getString(R.string.cash);
            account.type = 0;
            addAccount(account);

            account = new Account();
            account.name = mContext.getString(R.string.bankCard);
            account.type = 1;
            addAccount(account);

            account = new Account();
            account.name = mContext.getString(R.string.creditCard);
            account.type = 2;
            addAccount(account);

            account = new Account();
            account.name = mContext.getString(R.string.alipay);
            account.type = 3;
            addAccount(account);

            account = new Account();
            account.name = mContext.getString(R.string.trafficCard);
            account.type = 4;
            addAccount(account);
        }
    }

    /**
     * Only the first call constructs the instance. It then loads week_start_date and
     * month_start_date into Utility's static fields, keeping the current Utility values when a
     * setting is absent or unparseable. Later calls ignore the context and return the same
     * instance.
     */
    public static DB getInstance(Context context) {
        if (mDbInstance == null) {
            mDbInstance = new DB(context);
            Utility.WEEK_START_DATE = mDbInstance.getIntSetting(WEEK_START_DATE, Utility.WEEK_START_DATE);
            Utility.MONTH_START_DATE = mDbInstance.getIntSetting(MONTH_START_DATE, Utility.MONTH_START_DATE);
        }
        return mDbInstance;
    }

    /**
     * Direct pass-through; the caller owns the returned cursor and must close it.
     */
    public Cursor query(String table, String[] projection,
            String selection, String[] selectionArgs, String groupBy,
            String having, String sortOrder) {
        return mSqliteDatabase.query(table, projection, selection,
                selectionArgs, groupBy, having, sortOrder);
    }

    /**
     * Must be paired with endTransaction. Without endTransaction(true), everything since this call
     * is rolled back.
     */
    public void beginTransaction() {
        mSqliteDatabase.beginTransaction();
    }

    /**
     * success=false skips setTransactionSuccessful, so endTransaction rolls back the work.
     */
    public void endTransaction(boolean success) {
        if (success) {
            mSqliteDatabase.setTransactionSuccessful();
        }
        mSqliteDatabase.endTransaction();
    }

    /**
     * Does nothing; the database stays open for the life of the singleton.
     */
    public void create() {

    }

    public void close() {

    }

    /**
     * Init is emptied together with the data tables, so init() below reseeds categories, goods and
     * accounts. Setting is not cleared, so user settings survive. Message rows are not cleared here
     * either.
     */
    public void reset() {
        // Each delete commits on its own because there is no surrounding transaction. Deleting
        // every row lets INTEGER PRIMARY KEY ids start at 1 again, which the fixed category ids in
        // init rely on.
        mSqliteDatabase.delete(TABLE_ADDRESS, null, null);
        mSqliteDatabase.delete(TABLE_BORROW_RETURN, null, null);
        mSqliteDatabase.delete(TABLE_CREDIT, null, null);
        mSqliteDatabase.delete(TABLE_GROUP_CREDIT, null, null);
        mSqliteDatabase.delete(TABLE_GOODS, null, null);
        mSqliteDatabase.delete(TABLE_GOODSCATEGORY, null, null);
        mSqliteDatabase.delete(TABLE_INIT, null, null);
        mSqliteDatabase.delete(TABLE_SYNC, null, null);
        mSqliteDatabase.delete(TABLE_TEMPLATE, null, null);
        mSqliteDatabase.delete(TABLE_EVENT, null, null);
        mSqliteDatabase.delete(Account.class.getSimpleName(), null, null);
        mSqliteDatabase.delete(Member.class.getSimpleName(), null, null);
        mSqliteDatabase.delete(Budget.class.getSimpleName(), null, null);
        init(mContext);
        // Written after init, so sync_status ends as -1 even if init touched it.
        updateSetting(SYNC_STATUS, String.valueOf(-1));
        mIsDataChanged = true;
    }

    /**
     * Thin wrappers that subclasses or package code can use with raw table names; they return
     * rowId, then rows deleted, then rows updated.
     */
    protected long insert(String table, String f, ContentValues cv) {
        return mSqliteDatabase.insert(table, f, cv);
    }

    protected int delete(String table, String where, String[] whereArgs) {
        return mSqliteDatabase.delete(table, where, whereArgs);
    }

    protected int update(String table, ContentValues values, String where,
            String[] whereArgs) {
        return mSqliteDatabase.update(table, values, where, whereArgs);
    }

    /**
     * One-column table whose only job is to hold the seeded marker row.
     */
    private static final String CREATE_INIT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_INIT + "(" + ID + " INTEGER PRIMARY KEY" + ");";

    /**
     * category holds the GoodsCategory id, and category_name holds a copy of its name, which
     * modifyGoodsCategory keeps in step.
     */
    private static final String CREATE_GOODS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_GOODS
            + " ("
            + ID
            + " INTEGER PRIMARY KEY, "
            + NAME
            + " TEXT, "
            + CATEGORY
            + " INTEGER, "
            + CATEGORY_NAME
            + " TEXT, "
            + FREQUENCY + " INTEGER DEFAULT 0" + ");";

    private static final String UPGRADE_ADD_GOODS_CATEGORY_NAME = "ALTER TABLE "
            + TABLE_GOODS
            + " ADD " + CATEGORY_NAME + " TEXT";

    /**
     * Used by onUpgrade_v1 only after it finds that the frequency column is missing.
     */
    private static final String UPGRADE_GOODS_TABLE_SQL_V2 = "ALTER TABLE "
            + TABLE_GOODS + " ADD " + FREQUENCY + " INTEGER DEFAULT 0";

    private static final String CREATE_GOODSCATEGORY_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_GOODSCATEGORY + " (" + ID + " INTEGER PRIMARY KEY , "
            + NAME + " TEXT, " + TYPE + " INTEGER, " + FREQUENCY + " INTEGER DEFAULT 0" + ");";

    private static final String UPDGRADE_GOODSCATEGORY_TABLE_SQL_V2 = "ALTER TABLE "
            + TABLE_GOODSCATEGORY + " ADD " + FREQUENCY + " INTEGER DEFAULT 0";

    /**
     * Credits store goods and category as text names rather than ids, which is why renames go
     * through modifyCreditGoods and modifyCreditCategorys. SQLite does not check declared type
     * names; by its affinity rules LONG gets NUMERIC and DOUBLE gets REAL. ac_type defaults to
     * account id 1.
     */
    private static final String CREATE_CREDIT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_CREDIT
            + " ("
            + ID
            + " INTEGER PRIMARY KEY , "
            + TYPE
            + " INTEGER, "
            + PRICE
            + " DOUBLE, "
            + GOODS
            + " TEXT, "
            + CATEGORY
            + " TEXT, "
            + DATE
            + " TEXT, "
            + TIMESTAMP
            + " LONG, "
            + ADDRESS + " TEXT, " + MEMO + " TEXT, " + CREDIT_TIMESTAMP + " LONG, " + AC_TYPE + " INTEGER DEFAULT 1" + ");";

    private static final String UPGRADE_CREDIT_TABLE_SQL_V5 = "ALTER TABLE "
            + TABLE_CREDIT + " ADD " + AC_TYPE + " INTEGER DEFAULT 1";

    /**
     * Older credits get credit_timestamp 0. getCreditDatesListRecentMonth treats 0 as "use the
     * timestamp column instead".
     */
    private static final String UPGRADE_CREDIT_TABLE_SQL_V2 = "ALTER TABLE "
            + TABLE_CREDIT + " ADD " + CREDIT_TIMESTAMP + " LONG DEFAULT 0";

    /**
     * credit_id links each group-credit row to the Credit row it splits; removeCredit deletes
     * these rows by that link.
     */
    private static final String CREATE_GROUP_CREDIT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
            TABLE_GROUP_CREDIT +
            "(" +
            ID + " INTEGER PRIMARY KEY, " +
            CONTACT + " TEXT, " +
            PHONE + " TEXT, " +
            PRICE + " DOUBLE, " +
            CREDIT_ID + " INTEGER" +
            ")";

    private static final String CREATE_BORROW_RETURE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
            TABLE_BORROW_RETURN +
            " (" +
            ID + " INTEGER PRIMARY KEY, " +
            TYPE + " INTEGER, " +
            PRICE + " DOUBLE, " +
            CONTACT + " TEXT, " +
            WAKEUP_TIME + " LONG, " +
            RETURN_DATE + " LONG, " +
            CREDIT_ID + " INTEGER, " +
            CAL_ID + " LONG, " +
            EVENT_ID + " LONG" +
            ")";

    /**
     * Each row records one sync, and getLastSyncItem and updateLastSyncItem work on the row the
     * cursor returns last.
     */
    private static final String CREATE_SYNC_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
        TABLE_SYNC + "(" +
        ID + " INTEGER PRIMARY KEY, " +
        TYPE + " INTEGER, " +
        MD5 + " TEXT, " +
        TIMESTAMP + " LONG" +
        ")";

    /**
     * Has the same columns as Credit plus name and frequency.
     */
    private static final String CREATE_TEMPLATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
        TABLE_TEMPLATE + "(" +
        ID + " INTEGER PRIMARY KEY, " +
        NAME + " TEXT, " +
        TYPE + " INTEGER, " +
        PRICE + " DOUBLE, " +
        GOODS + " TEXT, " +
        CATEGORY + " TEXT, "  +
        DATE + " TEXT, " +
        TIMESTAMP + " LONG, " +
        ADDRESS + " TEXT, " +
        MEMO + " TEXT, " +
        CREDIT_TIMESTAMP + " LONG, " +
        FREQUENCY + " INTEGER DEFAULT 0, " +
        AC_TYPE + " INTEGER DEFAULT 1" +
        ");";

    /**
     * Rows are found by the pair (type, ref_id) in getEvent and removeEventByRefId.
     */
    private static final String CREATE_EVENT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " +
        TABLE_EVENT + "(" +
        ID + " INTEGER PRIMARY KEY, " +
        TYPE + " INTEGER, " +
        START_TIME + " LONG, " +
        END_TIME + " LONG, " +
        REF_ID + " INTEGER, " +
        INTERVAL + " INTEGER" +
        ")";

    /**
     * Reuses the full CREATE statement, so upgraded databases get the same Template columns a
     * fresh install has at that stage.
     */
    private static final String UPGRADE_TEMPLATE_TABLE_SQL_V3 = CREATE_TEMPLATE_TABLE_SQL; // upgrade to create template table

    private static final String UPGRADE_TEMPLATE_TABLE_SQL_V6 = "ALTER TABLE " +
            TABLE_TEMPLATE +
            " ADD " + AC_TYPE + " INTEGER DEFAULT 1";

    private static final String UPGRADE_ADD_TIMESTAMP_SQL_V10 = "ALTER TABLE " +
            TABLE_BORROW_RETURN +
            " ADD " + TIMESTAMP + " LONG";

    /**
     * SQLite gives columns with an unrecognised declared type NUMERIC affinity, so these hold
     * whole numbers as integers.
     */
    private static final String CREATE_ADDRESS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_ADDRESS + "(" + ID + " INTEGER PRIMARY KEY, " + ADDRESS + " TEXT, " +
            LATITUDE + " NUMBERIC DEFAULT 0, " +
            LONGITUDE + " NUMBERIC DEFAULT 0" + ");";

    private static final String UPGRADE_ADRRESS_TABLE_SQL_V41 = "ALTER TABLE " +
            TABLE_ADDRESS +
            " ADD " + LATITUDE + " NUMBERIC DEFAULT 0";

    private static final String UPGRADE_ADRRESS_TABLE_SQL_V42 = "ALTER TABLE " +
            TABLE_ADDRESS +
            " ADD " + LONGITUDE + " NUMBERIC DEFAULT 0";

    /**
     * name is not unique in the schema. updateSetting keeps one row per name by checking before it
     * inserts; addSetting does not check.
     */
    private static final String CREATE_SETTING_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + TABLE_SETTING + "(" + ID + " INTEGER PRIMARY KEY, " + NAME + " TEXT, " +
                VALUE + " TEXT);";

    /**
     * Table named after Account's simple name, so query(Account.class) and addEntity on an Account
     * reach it.
     */
    private static final String CREATE_ACCOUNT_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + Account.class.getSimpleName() + "(" + ID + " INTEGER PRIMARY KEY, " +
                ICON + " INTEGER, " +
                TYPE + " INTEGER, " +
                NUMBER + " TEXT, " +
                MAX + " DOUBLE, " +
                NAME + " TEXT, " +
                MEMO + " TEXT, " +
                FREQUENCY + " INTEGER DEFAULT 0" +
            ")" ;

    private static final String CREATE_MEMBER_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + Member.class.getSimpleName() + "(" + ID + " INTEGER PRIMARY KEY, " +
                SEX + " INTEGER, " +
                NAME + " TEXT, " +
                PHONE + " TEXT, " +
                QQ + " TEXT, " +
                WX + " TEXT, " +
                EMAIL + " TEXT, " +
                ADDRESS + " TEXT, " +
                MEMO + " TEXT" +
            ")" ;

    /**
     * category holds a GoodsCategory id; removeGoodsCategory deletes budgets by that id.
     */
    private static final String CREATE_BUDGET_TABLE_SQL = "CREATE TABLE IF NOT EXISTS "
            + Budget.class.getSimpleName() + "(" + ID + " INTEGER PRIMARY KEY, " +
                CATEGORY + " INTEGER, " +
                AMOUNT + " DOUBLE DEFAULT 0, " +
                FREQUENCY + " INTEGER DEFAULT 0, " +
                CATEGORY_NAME + " TEXT, " +
                AC_TYPE + " INTEGER DEFAULT 1" +
            ")" ;

    /**
     * A query over all columns returns column names even when the table has no rows. The names are
     * compared with equals, so case must match exactly.
     */
    public static boolean hasColumn(SQLiteDatabase db, String tableName, String colName) {   // this method is used in Version6 upgrade
        boolean result = false;
        Cursor cursor = db.query(tableName, null, null,
                null, null, null, null);
        if(cursor != null) {
            String[] columns = cursor.getColumnNames();
            if(columns != null) {
                for(int index = 0; index < columns.length; index++) {
                    if(columns[index].equals(colName)) {
                        result = true;
                        break;
                    }
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Counts sqlite_master entries of type table whose name matches the trimmed argument. Returns
     * false for a null name, and also when the query throws, because the exception is swallowed.
     */
    public static boolean hasTable(SQLiteDatabase db, String tableName) {
        boolean result = false;
        if (tableName != null) {
            Cursor cursor = null;
            try {
                String sql = "select count(*) as c from Sqlite_master  where type ='table' and name =?";
                cursor = db.rawQuery(sql, new String[] { tableName.trim() });
                if (cursor.moveToNext()) {
                    int count = cursor.getInt(0);
                    if (count > 0) {
                        result = true;
                    }
                }
                cursor.close();
            } catch (Exception e) {
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    public boolean hasTable(String tableName) {
        return hasTable(mSqliteDatabase, tableName);
    }

    /**
     * Reads the four columns by name into GoodsCategory objects. If a read throws, the stack trace
     * is printed and the rows read so far are returned. The cursor is closed in the finally block.
     */
    private ArrayList<GoodsCategory> getGoodsCategoriesInternal(Cursor cursor) {
        ArrayList<GoodsCategory> list = new ArrayList<GoodsCategory>();
        if(cursor != null) {
            try {
                if(!cursor.moveToFirst()) {
                    cursor.close();
                    return list;
                }
                do {
                    GoodsCategory category = new GoodsCategory();
                    int index = cursor.getColumnIndex(ID);
                    category._id = cursor.getInt(index);
                    index = cursor.getColumnIndex(NAME);
                    category.name = cursor.getString(index);
                    index = cursor.getColumnIndex(TYPE);
                    category.type = cursor.getInt(index);
                    index = cursor.getColumnIndex(FREQUENCY);
                    category.frequency = cursor.getInt(index);
                    list.add(category);
                }while(cursor.moveToNext());
            } catch (Exception ex) {
                ex.printStackTrace();
            }finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Joins each goods row to its category by id. It keeps only spend categories (type 1) and
     * goods used at least once, then takes the ten highest frequencies. The aliases give each
     * result column its bare name for Goods.createFromCursor. A row that fails to map is skipped.
     */
    public ArrayList<Goods> getRecentGoods() {
        ArrayList<Goods> list = new ArrayList<Goods>();
        String sql = "select Goods." + ID + " as " + ID +
                ", Goods." + NAME + " as " + NAME +
                ", Goods." + CATEGORY + " as " + CATEGORY +
                ", Goods." + CATEGORY_NAME + " as " + CATEGORY_NAME +
                ", Goods." + FREQUENCY + " as " + FREQUENCY +
                " from " + TABLE_GOODS + ", " + TABLE_GOODSCATEGORY
                + " where Goods." + CATEGORY + " = GoodsCategory." + ID
                + " and GoodsCategory." + TYPE + " = 1"
                + " and Goods." + FREQUENCY + " <> 0"
                + " order by Goods." + FREQUENCY + " desc limit 10"; // limit the result as 10
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    try {
                        Goods goods = (Goods) Goods.createFromCursor(cursor, Goods.class);
                        list.add(goods);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }while(cursor.moveToNext());
            }
            cursor.close();
        }

        return list;
    }

    /**
     * Same filter as getGoodsCategories, but the most frequent categories come first.
     */
    public ArrayList<GoodsCategory> getGoodsCategoriesByOrder(int type) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODSCATEGORY,
                 GOODSCATEGORY_COLUMNS, TYPE + "=?",
                new String[] {String.valueOf(type) }, null, null,
                FREQUENCY + " DESC");
        return getGoodsCategoriesInternal(cursor);
    }

    public ArrayList<GoodsCategory> getGoodsCategories(int type) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODSCATEGORY,
                GOODSCATEGORY_COLUMNS, TYPE + "=?",
                new String[] { String.valueOf(type) }, null, null, null);
        return getGoodsCategoriesInternal(cursor);
    }

    /**
     * Sets frequency to the given value; it does not add to the old one. Both values are ints
     * formatted with %d, so no quoting is needed.
     */
    public void updateGoodsFrequency(int id, int frequency) {
        String sql = String.format("UPDATE %s SET %s=%d WHERE %s=%d",
                TABLE_GOODS, FREQUENCY, frequency, ID, id);
        mSqliteDatabase.execSQL(sql);
    }

    public void updateGoodsCategoryFrequency(int id, int frequency) {
        String sql = String.format("UPDATE %s SET %s=%d WHERE %s=%d",
                TABLE_GOODSCATEGORY, FREQUENCY, frequency, ID, id);
        mSqliteDatabase.execSQL(sql);
    }

    /**
     * Same mapping as getGoodsCategoriesInternal, but with no type filter, so income and spend
     * categories come back together in table order.
     */
    public ArrayList<GoodsCategory> getAllGoodsCategories() {
        ArrayList<GoodsCategory> list = new ArrayList<GoodsCategory>();
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODSCATEGORY,
                GOODSCATEGORY_COLUMNS, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    return list;
                }
                do {
                    GoodsCategory category = new GoodsCategory();
                    int index = cursor.getColumnIndex(ID);
                    category._id = cursor.getInt(index);
                    index = cursor.getColumnIndex(NAME);
                    category.name = cursor.getString(index);
                    index = cursor.getColumnIndex(TYPE);
                    category.type = cursor.getInt(index);
                    index = cursor.getColumnIndex(FREQUENCY);
                    category.frequency = cursor.getInt(index);
                    list.add(category);
                } while (cursor.moveToNext());
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Goods's simple name equals TABLE_GOODS, so the generic query reads the Goods table filtered
     * by category id.
     */
    public ArrayList<Goods> getGoodsByCategory(int category_id) {
        return (ArrayList<Goods>)query(Goods.class, null, CATEGORY + "=?", new String[] { String.valueOf(category_id) }, null);
    }

    public ArrayList<Goods> getGoodsByCategoryAndOrder(int category_id) {
        return (ArrayList<Goods>)query(Goods.class, null, CATEGORY + "=?", new String[] { String.valueOf(category_id) }, FREQUENCY + " DESC");
    }

    public void modifyGoods(int id, String newName, int category, String categoryName) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, newName);
        cv.put(CATEGORY, category);
        cv.put(CATEGORY_NAME, categoryName);
        mSqliteDatabase.update(TABLE_GOODS, cv, ID + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Credits store goods by name, so every credit whose goods text exactly equals the old name is
     * renamed.
     */
    public void modifyCreditGoods(String old, String newName) {
        ContentValues cv = new ContentValues();
        cv.put(GOODS, newName);
        mSqliteDatabase.update(TABLE_CREDIT, cv, GOODS + "=?", new String[] { old });
    }

    /**
     * A goods counts as existing when name, category id and category_name all match; in that case
     * nothing is written and -1 is returned. The insert supplies no _id, so CONFLICT_REPLACE has
     * no constraint to act on and this is a plain insert.
     */
    public long addGoods(String name, int category, String categoryName) {
        // Before insert, should check if the goods is exist or not
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODS, GOODS_COLUMNS, NAME
                + "=? and " + CATEGORY + "=? and " + CATEGORY_NAME + "=?",
                new String[] { name, String.valueOf(category), categoryName }, null, null, null);
        long rowId = -1;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            ContentValues cv = new ContentValues();
            cv.put(NAME, name);
            cv.put(CATEGORY, category);
            cv.put(CATEGORY_NAME, categoryName);
            rowId = mSqliteDatabase.insertWithOnConflict(TABLE_GOODS, null,
                    cv, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            cursor.close();
        }

        return rowId;
    }

    /**
     * Like the three-argument overload, but it also sets frequency. An existing match returns -1
     * and keeps its old frequency.
     */
    public long addGoods(String name, int category, String categoryName, int frequency) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODS, GOODS_COLUMNS, NAME
                + "=? and " + CATEGORY + "=? and " + CATEGORY_NAME + "=?",
                new String[] { name, String.valueOf(category), categoryName }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return -1;
            } else {
                cursor.close();
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        cv.put(CATEGORY, category);
        cv.put(CATEGORY_NAME, categoryName);
        cv.put(FREQUENCY, frequency);
        long rowId = mSqliteDatabase.insertWithOnConflict(TABLE_GOODS, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
        return rowId;
    }

    /**
     * Skips the duplicate check. It is called only from init, where the Goods table starts empty.
     */
    private long addGoodsInit(String name, int category, String categoryName) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        cv.put(CATEGORY, category);
        cv.put(CATEGORY_NAME, categoryName);
        return mSqliteDatabase.insertWithOnConflict(TABLE_GOODS, null, cv,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Logs when no row had that id; nothing else happens.
     */
    public void removeGoods(int id) {
        int ret = mSqliteDatabase.delete(TABLE_GOODS, ID + "=?", new String[] {String.valueOf(id)} );
        if(ret == 0) {
            Log.d(TAG, "removeGoods failure");
        }
    }

    // Before insert goods category, should check wether this goods
    // category has been
    // insert
    public long addGoodsCategory(String name, int type) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODSCATEGORY,
                GOODSCATEGORY_COLUMNS, NAME + "=? and " + TYPE + "=?",
                new String[] { name, String.valueOf(type) }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return -1;
            } else {
                cursor.close();
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        cv.put(TYPE, type);
        long rowId = mSqliteDatabase.insertWithOnConflict(TABLE_GOODSCATEGORY,
                null, cv, SQLiteDatabase.CONFLICT_REPLACE);

        return rowId;
    }

    /**
     * Like addGoodsCategory but with no duplicate check; it is called only from init.
     */
    private long addGoodsCategoryInit(String name, int type) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, name);
        cv.put(TYPE, type);
        long rowId = mSqliteDatabase.insertWithOnConflict(TABLE_GOODSCATEGORY,
                null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId;
    }

    /**
     * Maps spend (type 1) category names to ids. If two rows share a name, the later row in the
     * cursor replaces the earlier one in the map.
     */
    public HashMap<String, Integer> getGoodsCategoryIds() {
        HashMap<String, Integer> categoryIds = new HashMap<String, Integer>();
        ArrayList<GoodsCategory> categoryList = getGoodsCategories(1);
        for(GoodsCategory category : categoryList) {
            categoryIds.put(category.name, category._id);
        }
        return categoryIds;
    }

    /**
     * Also copies frequency. category._id is not written, so the row gets a new id, and -1 comes
     * back when the (name, type) pair already exists.
     */
    public long addGoodsCategory(GoodsCategory category) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODSCATEGORY,
            GOODSCATEGORY_COLUMNS, NAME + "=? and " + TYPE + "=?",
            new String[] { category.name, String.valueOf(category.type) }, null, null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return -1;
            }else {
                cursor.close();
            }
        }
        ContentValues cv = new ContentValues();
        cv.put(NAME, category.name);
        cv.put(TYPE, category.type);
        cv.put(FREQUENCY, category.frequency);
        long rowId = mSqliteDatabase.insertWithOnConflict(TABLE_GOODSCATEGORY,
            null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return rowId;
    }

    /**
     * Deletes by hand the goods and budgets that reference the category id. Credits are left alone
     * because they store the category as a name.
     */
    public void removeGoodsCategory(int id) {
        mSqliteDatabase.delete(TABLE_GOODSCATEGORY, ID + "=?", new String[] {String.valueOf(id)} );
        mSqliteDatabase.delete(TABLE_GOODS, CATEGORY + "=?", new String[] {String.valueOf(id)} );
        mSqliteDatabase.delete(Budget.class.getSimpleName(), CATEGORY + "=?", new String[] {String.valueOf(id)} );
    }

    /**
     * Deletes only categories; goods and budgets that point at them stay.
     */
    public void removeAllGoodsCategory() {
        mSqliteDatabase.delete(TABLE_GOODSCATEGORY, null, null);
    }

    public void removeAllGoods() {
        mSqliteDatabase.delete(TABLE_GOODS, null, null);
    }

    /**
     * The category row and the category_name copy in its Goods rows are renamed. Credits (see
     * modifyCreditCategorys) keep the old name until they are updated separately.
     */
    public void modifyGoodsCategory(int id, String newName) {
        ContentValues cv = new ContentValues();
        cv.put(NAME, newName);
        mSqliteDatabase.update(TABLE_GOODSCATEGORY, cv, ID + "=?",
                new String[] { String.valueOf(id) });
        cv = new ContentValues();
        cv.put(CATEGORY_NAME, newName);
        mSqliteDatabase.update(TABLE_GOODS, cv, CATEGORY + "=?",
                new String[] { String.valueOf(id) });
    }

    /**
     * Credits store the category as text, so every credit whose category exactly equals the old
     * name gets the new one.
     */
    public void modifyCreditCategorys(String oldCategoryName, String newCategoryName) {
        ContentValues cv = new ContentValues();
        cv.put(CATEGORY, newCategoryName);
        mSqliteDatabase.update(TABLE_CREDIT, cv, CATEGORY + "=?", new String[] { oldCategoryName });
    }

    /**
     * Joins goods to their category by id and matches on both the goods name and the category
     * name, so the same goods name under a different category returns false.
     */
    public boolean isExistInCategory(String goods, String category) {
        String sql = "select * from " + TABLE_GOODS + ", " + TABLE_GOODSCATEGORY
        + " where " + "Goods." + CATEGORY + " = " + "GoodsCategory." + ID + " and "
        + "Goods." + NAME + "=?" + " and " + "GoodsCategory." + NAME + "=?";
        Cursor cursor = mSqliteDatabase.rawQuery(sql, new String[] { goods, String.valueOf(category) });
        if(cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Matches on name alone, across both types, and takes the first row the query returns. Returns
     * -1 when no category has that name.
     */
    public int getCategoryId(String categoryName) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODSCATEGORY, GOODSCATEGORY_COLUMNS, NAME + "=?", new String[]{ categoryName }
            , null, null, null);
        int id = -1;
        if(cursor != null) {
            if(!cursor.moveToFirst()) {
                cursor.close();
            }
            if(cursor.getCount() <= 0) {
                cursor.close();
            } else {
                int index = cursor.getColumnIndex(ID);
                id = cursor.getInt(index);
                cursor.close();
            }
        }
        return id;
    }

    /**
     * A credit's timestamp serves as its identity. If a credit with the same timestamp exists,
     * nothing is inserted and -1 is returned, and the dirty flag is left alone.
     */
    public long addCredit(Credit credit) {
        long rowId = -1;
        if(!hasCredit(credit.timestamp)) {
            mIsDataChanged = true;
            rowId = addEntity(credit);
        }
        return rowId;
    }

    /**
     * Overwrites every public field except _id on the row with credit._id, and sets the dirty flag
     * even if no row matched.
     */
    public void updateCredit(Credit credit) {
        update(Credit.class, credit._id, credit);
        mIsDataChanged = true;
    }

    /**
     * True when table has a row with that _id; false when the cursor is null.
     */
    public boolean hasRecord(long id, String table) {
        boolean hasRecord = false;
        Cursor cursor = mSqliteDatabase.query(table, null, ID + "=?",
                new String[] { String.valueOf(id) }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                hasRecord = true;
            } else {
                hasRecord = false;
            }
            cursor.close();
        }
        return hasRecord;
    }

    public boolean hasCredit(long timestamp) {
        return has(Credit.class, TIMESTAMP + "=?", new String[]{ String.valueOf(timestamp)});
    }

    /**
     * String.valueOf turns a null name into the text "null", so a null name looks for a template
     * with that literal name.
     */
    public boolean hasTemplate(String name) {
        boolean isExist = false;
        Cursor cursor = mSqliteDatabase.query(TABLE_TEMPLATE, TEMPLATE_COLUMNS, NAME
                + "=?", new String[] { String.valueOf(name) }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                isExist = true;
            } else {
                isExist = false;
            }
            cursor.close();
        }
        return isExist;
    }

    // Returns the distinct dates of the cursor, newest first
    private ArrayList<String> getCrediteDateList(Cursor cursor) {
        ArrayList<String> timestampList = new ArrayList<String>();
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex(DATE);
                    String date = cursor.getString(index);
                    String[] elements = date.split("-");
                    int year = Integer.parseInt(elements[0]);
                    int month = Integer.parseInt(elements[1]);
                    int day = Integer.parseInt(elements[2]);
                    try {
                        int hasAdd = -1;
                        for (int j = 0; j < timestampList.size(); j++) {
                            elements = timestampList.get(j).split("-");
                            int year2 = Integer.parseInt(elements[0]);
                            int month2 = Integer.parseInt(elements[1]);
                            int day2 = Integer.parseInt(elements[2]);
                            if (year > year2) {
                                timestampList.add(j, date);
                                hasAdd = j;
                                break;
                            } else if ((year == year2) && (month > month2)) {
                                timestampList.add(j, date);
                                hasAdd = j;
                                break;
                            } else if ((year == year2) && (month == month2)
                                    && (day > day2)) {
                                timestampList.add(j, date);
                                hasAdd = j;
                                break;
                            }
                        }
                        if (hasAdd == -1) {
                            timestampList.add(date);
                        }
                    } catch (Exception ex) {

                    }

                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return timestampList;
    }

    /**
     * The SQL sort order hardly matters here because getCrediteDateList re-sorts; it only decides
     * the order in which equal dates arrive.
     */
    public ArrayList<String> getAllIncomeDatesList() {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT,
                CREDIT_COLUMNS, "type=?",
                new String[] { String.valueOf(0) }, DATE, null, DATE);
        return getCrediteDateList(cursor);
    }

    /**
     * Types 1 and 2 count as spending here, as in getAllSpendCredits and getSpendCreditsByDate.
     */
    public ArrayList<String> getAllSpendDatesList() {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT,
                CREDIT_COLUMNS, "type=? or type=?",
                new String[] { String.valueOf(1), String.valueOf(2) }, DATE, null, CREDIT_TIMESTAMP);
        return getCrediteDateList(cursor);
    }

    public ArrayList<String> getAllCreditDatesList() {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT,
                CREDIT_COLUMNS, null, null, DATE, null, CREDIT_TIMESTAMP);
        return getCrediteDateList(cursor);
    }

    /**
     * Half-open range: from is included and end is not.
     */
    public ArrayList<String> getCreditDatesList(long from, long end) {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT,
                CREDIT_COLUMNS, CREDIT_TIMESTAMP + " >= ? and " + CREDIT_TIMESTAMP + " < ?",
                new String[] { String.valueOf(from), String.valueOf(end) }, DATE, null, CREDIT_TIMESTAMP);
        return getCrediteDateList(cursor);
    }

    public ArrayList<String> getCreditDatesListRecentMonth() {
        // Rows with credit_timestamp 0 are matched on their timestamp column instead. Other rows
        // must fall between from and the fixed upper bound in the query.
        long from = System.currentTimeMillis() - 2678400000L; // 31 days in milliseconds
        String sql = String.format("select date, credit_timestamp from Credit where " +
                "(credit_timestamp >= %d and credit_timestamp < 61220419200000) or " +
                "(credit_timestamp == 0 and timestamp >= %d) " +
                "group by date order by credit_timestamp", from, from);
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        return getCrediteDateList(cursor);
    }

    public ArrayList<String> getAllMonthDates() {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT, CREDIT_COLUMNS, null,
                null, DATE, null, DATE);
        return getCrediteDateList(cursor);
    }

    /**
     * accountId is matched against ac_type, the account id stored on each credit.
     */
    public ArrayList<String> getAllMonthDatesByAccount(long accountId) {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT, CREDIT_COLUMNS, AC_TYPE + "=?",
                new String[]{String.valueOf(accountId)}, DATE, null,
                DATE);
        return getCrediteDateList(cursor);
    }

    /**
     * Exact text match, so date must be written in the same form as the stored dates.
     */
    public ArrayList<Credit> getCreditsByDate(String date) {
        return getCreditsInternal(DATE + "=?", new String[] {date}, null, null);
    }

    public ArrayList<Credit> getCreditsByMonth(String month) {
        // LIKE with a trailing % is a prefix match. For example, "2015-1" matches "2015-1-5" and
        // also "2015-12-01".
        return getCreditsInternal(DATE + " like ?", new String[] { month + "%" },
                null, null);
    }

    public ArrayList<Credit> getCreditsByTimeStamp(long startTime, long endTime) {
        // The bounds are concatenated as numbers; the range includes startTime and excludes
        // endTime.
        return getCreditsInternal(
                CREDIT_TIMESTAMP + " >=" + startTime + " and " + CREDIT_TIMESTAMP
                        + " <" + endTime, null, null, null);
    }

    /**
     * count(*) always returns one row, so the answer comes from whether the total is non-zero.
     */
    public boolean hasCredits(long startTime, long endTime) {
        boolean hasCredits = false;
        String sql = "select count(*) as total from " + TABLE_CREDIT
                + " where " + CREDIT_TIMESTAMP + " >=" + startTime + " and "
                + CREDIT_TIMESTAMP + " <" + endTime;
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if(cursor != null) {
            if(!cursor.moveToFirst()) {
                cursor.close();
            }else {
                int index = cursor.getColumnIndex("total");
                if ((index == -1)
                        || (index != -1 && cursor.getInt(index) != 0)) {
                    hasCredits = true;
                }
                cursor.close();
            }
        }
        return hasCredits;
    }

    /**
     * Combines the account filter on ac_type with the same half-open range used by
     * getCreditsByTimeStamp.
     */
    public ArrayList<Credit> getCreditsByMonthAndAccount(long accountId, long startTime, long endTime) {
        return getCreditsInternal(
                AC_TYPE + "=" + accountId + " and " + CREDIT_TIMESTAMP + " >=" + startTime + " and "
                        + CREDIT_TIMESTAMP + " <" + endTime, null, null, null);
    }

    public ArrayList<Credit> getCreditsByDateAndCategory(String date) {
        // Filters by date only; the same query as getCreditsByDate.
        return getCreditsInternal("date=?", new String[] { date }, null, null);
    }

    public ArrayList<Credit> getIncomeCreditsByDate(String date) {
        return getCreditsInternal(DATE + "=? and " + TYPE + "=?",
                new String[]{date, String.valueOf(0)}, null, null);
    }

    public ArrayList<Credit> getSpendCreditsByDate(String date) {
        return getCreditsInternal(DATE + "=? and (" + TYPE + "=? or " + TYPE + "=?)",
                new String[]{date, String.valueOf(1), String.valueOf(2)}, null, null);
    }

    public ArrayList<Credit> getAllCreditsByType(int type) {
        return getCreditsInternal(TYPE + "=?", new String[]{ String.valueOf(type)}, null, null);
    }

    /**
     * Counts the rows of a full Credit query; returns 0 only when the cursor is null.
     */
    public int getAllCreditsCount () {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT, CREDIT_COLUMNS, null, null, null, null, null);
        if(cursor != null) {
            int count = cursor.getCount();
            cursor.close();
            return count;
        }else {
            return 0;
        }
    }

    /**
     * Maps each row with Credit.createFromCursor. A row that throws is skipped and the loop goes
     * on, so the list can be shorter than the cursor. Returns an empty list when nothing matches.
     */
    private ArrayList<Credit> getCreditsInternal(String selection,
            String[] selectionArgs, String groupBy, String orderBy) {
        ArrayList<Credit> creditList = new ArrayList<Credit>();
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT, CREDIT_COLUMNS,
                selection, selectionArgs, groupBy, null, orderBy);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    try {
                        Credit credit = (Credit) Credit.createFromCursor(cursor, Credit.class);
                        creditList.add(credit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return creditList;
    }

    /**
     * Sums price per date for type 0. The results go into a HashMap, so the SQL order by date is
     * lost.
     */
    public HashMap<String, Double> getAllIncomeCredits() {
        HashMap<String, Double> totalList = new HashMap<String, Double>();
        String sql = "select sum(price) as total, date from Credit where "
                + "type=? group by date order by date";
        Cursor cursor = mSqliteDatabase.rawQuery(sql,
                new String[] { "0" });
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double totalIncome = cursor.getDouble(index);
                    index = cursor.getColumnIndex(DATE);
                    String date = cursor.getString(index);
                    totalList.put(date, totalIncome);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return totalList;
    }

    /**
     * Same as getAllIncomeCredits but sums types 1 and 2 together.
     */
    public HashMap<String, Double> getAllSpendCredits() {
        HashMap<String, Double> totalList = new HashMap<String, Double>();
        String sql = "select sum(price) as total, date from Credit where "
                + "type=? or type=? group by date order by date";
        Cursor cursor = mSqliteDatabase.rawQuery(sql, new String[] { "1", "2" });
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double totalIncome = cursor.getDouble(index);
                    index = cursor.getColumnIndex(DATE);
                    String date = cursor.getString(index);
                    totalList.put(date, totalIncome);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return totalList;
    }

    public ArrayList<Credit> getAllStatisticsCredits() {
        // Groups by goods and date with no aggregate. SQLite returns one row per pair and takes
        // the other columns from a single row of each group.
        return getCreditsInternal(null, null, GOODS + ", " + DATE, DATE);
    }

    public HashMap<String, Double> getCategoryStatistics() {
        HashMap<String, Double> totalList = new HashMap<String, Double>();
        // Sums spend types 1 and 2 per category name over all time.
        String sql = "select sum(price) as total, category from Credit where "
                + "type=1 or type=2 " + "group by category";
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double totalIncome = cursor.getDouble(index);
                    index = cursor.getColumnIndex(CATEGORY);
                    String category = cursor.getString(index);
                    totalList.put(category, totalIncome);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return totalList;
    }

    public HashMap<String, Double> getGoodsStatisticsByMonth(int type, int year, int month) {
        HashMap<String, Double> totalList = new HashMap<String, Double>();
        // Numbers are formatted without padding, and %% becomes a literal %. For year 2015 and
        // month 3 the pattern is '%2015-3-%', which matches "2015-3-8" but not "2015-03-08". Type
        // 2 is always added to whatever type is passed.
        String sql = String.format("select sum(price) as total, goods from Credit where " +
                "(type=%d or type=2) and date like '%%%d-%d-%%' group by goods", type, year, month);
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double totalIncome = cursor.getDouble(index);
                    index = cursor.getColumnIndex(GOODS);
                    String category = cursor.getString(index);
                    totalList.put(category, totalIncome);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return totalList;
    }

    public HashMap<String, Double> getCategoryStatisticsByMonth(int type, long from, long to) {
        HashMap<String, Double> totalList = new HashMap<String, Double>();
        // Sums per category for the given type plus type 2, with credit_timestamp in [from, to).
        String sql = String.format("select sum(price) as total, category from Credit where (type=%d or type=2) and " +
                "credit_timestamp >= %d and credit_timestamp < %d group by category", type, from, to);
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double totalIncome = cursor.getDouble(index);
                    index = cursor.getColumnIndex(CATEGORY);
                    String category = cursor.getString(index);
                    totalList.put(category, totalIncome);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return totalList;
    }

    public HashMap<String, Double> getCategoryStatisticsByDay(int type, int year, int month, int day) {
        HashMap<String, Double> totalList = new HashMap<String, Double>();
        // Builds an unpadded date such as '2015-3-8' and compares it exactly, so only dates stored
        // in that form match.
        String sql = String.format("select sum(price) as total, category from Credit where " +
                "(type=%d or type=2) and date = '%d-%d-%d' group by category", type, year, month, day);
        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double totalIncome = cursor.getDouble(index);
                    index = cursor.getColumnIndex(CATEGORY);
                    String category = cursor.getString(index);
                    totalList.put(category, totalIncome);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return totalList;
    }

    public ArrayList<Credit> getCreditsByGoodsCategory(String goodsCategory) {
        // Matches the category as stored text, the same field modifyCreditCategorys renames.
        return getCreditsInternal(CATEGORY + "=?",
                new String[] { goodsCategory }, null, null);
    }

    // remove credit by the id
    public void removeCredit(int id) {
        // Also deletes the group-credit rows linked through credit_id. Borrow/return rows for the
        // credit stay; removeBorrowReturnItem deletes those.
        mSqliteDatabase.delete(TABLE_CREDIT, ID + "=?",
                new String[] { String.valueOf(id) });
        mSqliteDatabase.delete(TABLE_GROUP_CREDIT, CREDIT_ID + "=?", new String[]{ String.valueOf(id) });
        mIsDataChanged = true;
    }

    /**
     * The insert is skipped when a row already has the same latitude, longitude and address text.
     * The coordinates are put into the SQL as numbers and the address is bound as an argument.
     */
    public void addAddress(String address, long latitude, long longitude) {
        // check if exiss
        String sql = "select * from "
                + TABLE_ADDRESS
                + " where "
                + LATITUDE
                + "="
                + latitude
                + " and "
                + LONGITUDE
                + "="
                + longitude
                + " and " + ADDRESS + "=?";

        Cursor cursor = mSqliteDatabase.rawQuery(sql, new String[] { String.valueOf(address) });
        if(cursor != null) {
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                // has exist
                cursor.close();
                return;
            }
            cursor.close();
        }

        ContentValues values = new ContentValues();
        values.put(ADDRESS, address);
        values.put(LATITUDE, latitude);
        values.put(LONGITUDE, longitude);
        mSqliteDatabase.insertWithOnConflict(TABLE_ADDRESS, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Divides both coordinates by 1000000 only on rows whose latitude is above the threshold, so
     * rows already scaled down are not changed again. With integer values SQLite does integer
     * division, for example 39900000000000 becomes 39900000.
     */
    public void fixAddressData() {
        String sql = "update " + TABLE_ADDRESS + " set " + LATITUDE + "=" + LATITUDE + "/1000000, " +
                LONGITUDE + "=" + LONGITUDE + "/1000000 where " + LATITUDE + " > 10000000000000";
        mSqliteDatabase.execSQL(sql);
    }

    public void removeAddress(long latitude, long longitude) {
        // Deletes every address at those coordinates, whatever its text.
        mSqliteDatabase.delete(TABLE_ADDRESS, LATITUDE + "=? and " + LONGITUDE
                + "=?", new String[] { String.valueOf(latitude),
                String.valueOf(longitude) });
    }

    /**
     * Returns a name-to-value map of all settings; when names repeat, the row read later wins.
     */
    public HashMap<String, String> getSettings() {
        HashMap<String, String> settings = new HashMap<String, String>();
        Cursor cursor = mSqliteDatabase.query(TABLE_SETTING, SETTING_COLUMNS, null, null,
                null, null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                do {
                    int index = cursor.getColumnIndex(NAME);
                    String name = cursor.getString(index);
                    index = cursor.getColumnIndex(VALUE);
                    String value = cursor.getString(index);
                    settings.put(name, value);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
        return settings;
    }

    /**
     * Returns "" when no row has the name, and the first row's value when several do. A stored
     * NULL comes back as null.
     */
    public String getSetting(String name) {
        String value = "";
        Cursor cursor = mSqliteDatabase.query(TABLE_SETTING,
                SETTING_COLUMNS, NAME + "=?", new String[] {name}, null,
                null, null);
        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                int index = cursor.getColumnIndex(VALUE);
                value = cursor.getString(index);
                cursor.close();
            }
        }
        return value;
    }

    /**
     * Returns Double.MAX_VALUE when the setting is missing, empty or not a number.
     */
    public double getDoubleSetting(String name) {
        double value = Double.MAX_VALUE;
        String settingValue = getSetting(name);

        if(!TextUtils.isEmpty(settingValue)) {

            try{
                value = Double.parseDouble(settingValue);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return  value;
    }

    public int getIntSetting(String name) {
        int value = DEFAULT_INT_VALUE;
        String settingValue = getSetting(name);

        if(!TextUtils.isEmpty(settingValue)) {

            try{
                value = Integer.parseInt(settingValue);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return  value;
    }

    public long getLongSetting(String name) {
        // Uses the same int fallback as getIntSetting, widened to long.
        long value = DEFAULT_INT_VALUE;
        String settingValue = getSetting(name);

        if(!TextUtils.isEmpty(settingValue)) {

            try{
                value = Long.parseLong(settingValue);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return  value;
    }


    /**
     * getInstance uses this overload so a missing setting keeps the value Utility already holds.
     */
    public int getIntSetting(String name, int defValue) {
        String settingValue = getSetting(name);

        int value = defValue;

        if(!TextUtils.isEmpty(settingValue)) {

            try{
                value = Integer.parseInt(settingValue);
            }catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return  value;
    }

    /**
     * Only the exact text "1" counts as true.
     */
    public boolean getBooleanSetting(String name) {
        boolean result = false;
        String value = getSetting(name);
        if(!TextUtils.isEmpty(value) && value.equals("1")) {
            result = true;
        }
        return result;
    }

    /**
     * Returns defaultValue only when the setting is missing or empty. Any other text except "1"
     * gives false, so "true" reads as false.
     */
    public boolean getBooleanSetting(String name, boolean defaultValue) {
        boolean result = defaultValue;
        String value = getSetting(name);
        if(!TextUtils.isEmpty(value)) {
            if(value.equals("1"))
                result = true;
            else
                result = false;
        }
        return result;
    }

    /**
     * Plain insert with no existing-name check. Calling it twice leaves two rows, and getSetting
     * then reads whichever comes first.
     */
    public void addSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(VALUE, value);
        Log.d(TAG, "addSetting name=" + name);
        mSqliteDatabase.insert(TABLE_SETTING, null, values);
    }

    public boolean hasSetting(String name) {
        Cursor cursor = mSqliteDatabase.query(TABLE_SETTING, null, NAME + "=?",
                new String[] { name }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            } else {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Deletes every row with this name, including duplicates.
     */
    public void removeSetting(String name) {
        mSqliteDatabase.delete(TABLE_SETTING, NAME + "=?", new String[]{ name});
    }

    /**
     * Same result as calling updateSetting, which does its own hasSetting check.
     */
    public void addOrReplace(String name, String value) {
        if(hasSetting(name)) {
            updateSetting(name, value);
        } else {
            addSetting(name, value);
        }
    }

    /**
     * The update changes every row with this name, so duplicates all get the value.
     */
    public void updateSetting(String name, String value) {
        ContentValues values = new ContentValues();
        values.put(NAME, name);
        values.put(VALUE, value);
        if (!hasSetting(name)) {
            addSetting(name, value);
        } else {

            Log.d("DB", "udpateSetting:name=" + name);
            mSqliteDatabase.update(TABLE_SETTING, values, NAME + "=?",
                    new String[] { name });
        }
    }

    /**
     * Reads the existing names once and then updates or inserts each entry without a transaction.
     * Settings not in the map are left as they are.
     */
    public void updateSettings(HashMap<String, String> settings) {
        HashMap<String, String> oldSettings = getSettings();
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue();
            if (oldSettings.containsKey(name)) {
                ContentValues values = new ContentValues();
                values.put(NAME, name);
                values.put(VALUE, value);
                mSqliteDatabase.update(TABLE_SETTING, values, NAME + "=?",
                        new String[] { name });
            } else {
                ContentValues values = new ContentValues();
                values.put(NAME, name);
                values.put(VALUE, value);
                mSqliteDatabase.insert(TABLE_SETTING, null, values);
            }
        }
    }

    public ArrayList<GroupCredit> getMembersByCreditId(int creditId) {
        // GroupCredit's simple name equals TABLE_GROUP_CREDIT, so this reads the group-credit rows
        // linked to the given credit.
        return (ArrayList<GroupCredit>)query(GroupCredit.class, null, CREDIT_ID + "=?",
                new String[]{ String.valueOf(creditId) }, null);
    }

    /**
     * Counts a row as existing by price, contact and phone, not by credit_id, so the same person
     * and amount on another credit also counts. Android throws when a selection argument is null,
     * so contact and phone must not be null.
     */
    boolean isExistGroupCredit(GroupCredit item) {
        Cursor cursor = mSqliteDatabase.query(TABLE_GROUP_CREDIT, null,
                PRICE + "=? and " + CONTACT + "=? and " + PHONE + "=?",
                new String[] { String.valueOf(item.price), item.contact, item.phone}, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return  true;
            } else {
                cursor.close();
            }
        }
        return  false;
    }

    /**
     * Matches on name only.
     */
    boolean isExistMemeber(Member item) {
        Cursor cursor = mSqliteDatabase.query(Member.class.getSimpleName(), null,
                NAME + "=? ",
                new String[] { String.valueOf(item.name) }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return  true;
            } else {
                cursor.close();
            }
        }
        return  false;
    }

    /**
     * A borrow/return row counts as existing when type, contact and price all match.
     */
    boolean isExistBorrowReturn(BorrowReturn item) {
        Cursor cursor = mSqliteDatabase.query(TABLE_BORROW_RETURN, null,
                TYPE + "=? and " + CONTACT + "=? and " + PRICE + "=?",
                new String[] { String.valueOf(item.type), item.contact, String.valueOf(item.price) }, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return  true;
            } else {
                cursor.close();
            }
        }
        return  false;
    }

    /**
     * Sets the dirty flag only when a row is inserted; a duplicate is silently skipped.
     */
    public void addGroupCredit(GroupCredit groupCredit) {
        if(!isExistGroupCredit(groupCredit)) {
            addEntity(groupCredit);
            mIsDataChanged = true;
        }
    }

    /**
     * Returns -1 and leaves the flag alone when a matching row already exists.
     */
    public long addBorrowReturn(BorrowReturn item) {
        long rowId = -1;
        if(!isExistBorrowReturn(item)) {
            mIsDataChanged = true;
            rowId = addEntity(item);
        }
        return rowId;
    }

    public BorrowReturn getBorrowReturnItemByTimestamp(long timestamp) {
        // Returns the first matching row, or null when there is none or mapping fails.
        return (BorrowReturn)query(BorrowReturn.class, TIMESTAMP + "=?",
                new String[]{ String.valueOf(timestamp)});
    }

    public BorrowReturn getBorrowReturnItemByCreditId(int id) {
        BorrowReturn borrowReturn = (BorrowReturn)query(BorrowReturn.class, CREDIT_ID + "=?",
                new String[]{ String.valueOf(id)});
        return borrowReturn;
    }

    /**
     * Writes only return_date and wakeuptime; the other columns keep their values.
     */
    public void updateBorrowReturnItem(BorrowReturn item) {
        ContentValues cv = new ContentValues();
        cv.put(RETURN_DATE, item.return_date);
        cv.put(WAKEUP_TIME, item.wakeuptime);
        mSqliteDatabase.update(TABLE_BORROW_RETURN, cv, ID + "=?",
                new String[] { String.valueOf(item._id) });
    }

    /**
     * Also rewrites price, type and contact. credit_id and the calendar and event ids are not
     * touched.
     */
    public void updateBorrowReturnItem2(BorrowReturn item) {
        ContentValues cv = new ContentValues();
        cv.put(PRICE, item.price);
        cv.put(TYPE, item.type);
        cv.put(CONTACT, item.contact);
        cv.put(RETURN_DATE, item.return_date);
        cv.put(WAKEUP_TIME, item.wakeuptime);
        mSqliteDatabase.update(TABLE_BORROW_RETURN, cv, ID + "=?",
                new String[] { String.valueOf(item._id) });
    }

    /**
     * Looks up the row first so the dirty flag is set only when something existed. The delete then
     * removes every row with that credit_id.
     */
    public void removeBorrowReturnItem(Context context, int creditId) {
        BorrowReturn item = getBorrowReturnItemByCreditId(creditId);
        if(item != null) {
            mSqliteDatabase.delete(TABLE_BORROW_RETURN, CREDIT_ID + "=?", new String[] { String.valueOf(creditId) });
            mIsDataChanged = true;
        }
    }

    /**
     * Plain insert that lets SQLite pick _id.
     */
    public void addSyncItem(SyncItem item) {
        ContentValues values = new ContentValues();
        values.put(TYPE, item.type);
        values.put(MD5, item.md5);
        values.put(TIMESTAMP, item.timestamp);

        mSqliteDatabase.insert(TABLE_SYNC, null, values);
    }

    /**
     * Works on the row the cursor returns last; the query has no ORDER BY. Only md5 and timestamp
     * change; type is kept. Does nothing when the table is empty.
     */
    public void updateLastSyncItem(String md5, long timestamp) {
        Cursor cursor = mSqliteDatabase.query(TABLE_SYNC, SYNC_COLUMNS, null, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToLast()) {
                int index = cursor.getColumnIndex(ID);
                long id = cursor.getLong(index);

                ContentValues values = new ContentValues();
                values.put(ID, id);
                values.put(MD5, md5);
                values.put(TIMESTAMP, timestamp);
                mSqliteDatabase.update(TABLE_SYNC, values, ID + "=?", new String[]{String.valueOf(id)});
            }
            cursor.close();
        }
    }

    /**
     * Returns null when the Sync table is empty. Otherwise it reads the row the unordered cursor
     * returns last.
     */
    public SyncItem getLastSyncItem() {
        SyncItem item = null;

        Cursor cursor = mSqliteDatabase.query(TABLE_SYNC, SYNC_COLUMNS, null, null, null, null, null);
        if(cursor != null) {
            if(cursor.moveToLast()) {
                item = new SyncItem();

                int index = cursor.getColumnIndex(ID);
                item._id = cursor.getLong(index);

                index = cursor.getColumnIndex(TYPE);
                item.type = cursor.getInt(index);

                index = cursor.getColumnIndex(MD5);
                item.md5 = cursor.getString(index);

                index = cursor.getColumnIndex(TIMESTAMP);
                item.timestamp = cursor.getLong(index);

                cursor.close();
            }else {
                cursor.close();
            }
        }

        return item;
    }

    /**
     * Returns the largest value of the timestamp column (not credit_timestamp), or 0 when Credit
     * is empty.
     */
    public long getLastRecorderTime() {
        Cursor cursor = mSqliteDatabase.query(TABLE_CREDIT, new String[] {TIMESTAMP}, null, null,
                null, null, TIMESTAMP+" desc");
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(TIMESTAMP);
                if(-1 != columnIndex) {
                    long time = cursor.getLong(columnIndex);
                    cursor.close();
                    return time;
                }
            }
            cursor.close();
        }
        return 0;
    }

    public void updateTemplate(Template template) {
        // update(int, Object) takes the table from the object's class; Template's simple name
        // equals TABLE_TEMPLATE.
        update(template._id, template);
    }

    /**
     * Template names are kept unique by this check; -1 means the name is taken.
     */
    public long addTemplate(Template template) {
        long rowId = -1;
        if(!hasTemplate(template.name)) {
            rowId = addEntity(template);
        }
        return rowId;
    }

    public ArrayList<Template> getTemplatesByOrder(int type) {
        ArrayList<Template> list = new ArrayList<Template>();
        Cursor cursor = mSqliteDatabase.query(TABLE_TEMPLATE, TEMPLATE_COLUMNS, TYPE + "=?",
                new String[]{ String.valueOf(type)}, null, null,
                FREQUENCY + " DESC");

        if(cursor != null) {
            if(!cursor.moveToFirst()) {
                cursor.close();
            }else {
                do{
                    try {
                        Template template = (Template) Template.createFromCursor(cursor, Template.class);
                        list.add(template);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }while(cursor.moveToNext());
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the first event for the (type, ref_id) pair, or null when none exists. _id is read
     * as a long and cast to int.
     */
    public Event getEvent(int type, long ref_id) {
        Cursor cursor = mSqliteDatabase.query(TABLE_EVENT, null, TYPE + "=? and " + REF_ID + "=?",
                new String[]{ String.valueOf(type), String.valueOf(ref_id)}, null, null, null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                Event event = new Event();
                int index = cursor.getColumnIndex(ID);
                event._id = (int) cursor.getLong(index);

                index = cursor.getColumnIndex(TYPE);
                event.type = cursor.getInt(index);

                index = cursor.getColumnIndex(START_TIME);
                event.start_time = cursor.getLong(index);

                index = cursor.getColumnIndex(END_TIME);
                event.end_time = cursor.getLong(index);

                index = cursor.getColumnIndex(REF_ID);
                event.ref_id = cursor.getLong(index);

                index = cursor.getColumnIndex(INTERVAL);
                event.interval = cursor.getLong(index);
                cursor.close();
                return event;
            }
            cursor.close();
        }
        return null;
    }

    public void removeEventByRefId(int type, long ref_id) {
        mSqliteDatabase.delete(TABLE_EVENT, TYPE + "=? and " + REF_ID + "=?", new String[] {String.valueOf(type), String.valueOf(ref_id)});
    }

    /**
     * Fills four keys: "spend" for types 1 and 2, "income" for type 0, "borrow" for type 3 and
     * "return" for type 4. sum() over no rows is NULL, which getDouble reads as 0.
     */
    public HashMap<String, Double> getTotalStatistics() {
        HashMap<String, Double> totalList = new HashMap<String, Double>();

        String sql = "select sum(price) as total from Credit where (type=? or type=2)";

        Cursor cursor = mSqliteDatabase.rawQuery(sql, new String[] {String.valueOf(1) });
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("total");
                double ret = cursor.getDouble(index);
                totalList.put("spend", ret);
            }
            cursor.close();
        }
        sql = "select sum(price) as total from Credit where type=?";
        cursor = mSqliteDatabase.rawQuery(sql, new String[] {String.valueOf(0)});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("total");
                double ret = cursor.getDouble(index);
                totalList.put("income", ret);
            }
            cursor.close();
        }
        sql = "select sum(price) as total from Credit where type=?";
        cursor = mSqliteDatabase.rawQuery(sql, new String[] {String.valueOf(3)});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("total");
                double ret = cursor.getDouble(index);

                totalList.put("borrow", ret);
            }
            cursor.close();
        }

        sql = "select sum(price) as total from Credit where type=?";
        cursor = mSqliteDatabase.rawQuery(sql, new String[] {String.valueOf(4)});
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("total");
                double ret = cursor.getDouble(index);

                totalList.put("return", ret);
            }
            cursor.close();
        }

        return totalList;
    }

    public double getAccountTotalPrice(int accountId, int creditType) {
        // Joins Credit.ac_type to the Account id. The aggregate gives a single row, so the loop
        // ends with that row's total, and 0 when the account has no credits of that type.
        String sql = "select sum(" + TABLE_CREDIT + ".price) as total from " + TABLE_CREDIT + ", " + Account.class.getSimpleName() +
            " where " + TABLE_CREDIT + "." + AC_TYPE + " = " + Account.class.getSimpleName() + "." + ID + " and " + "Account." + ID + " = %d" +
            " and " + TABLE_CREDIT + "." + TYPE + " = %d";

        Cursor cursor = mSqliteDatabase.rawQuery(String.format(sql, accountId, creditType), null);
        double total = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                do {
                    int index = cursor.getColumnIndex("total");
                    total = cursor.getDouble(index);
                }while(cursor.moveToNext());
            }
            cursor.close();
        }
        return total;
    }

    /**
     * Account names are kept unique by this check; -1 means the name already exists.
     */
    public long addAccount(Account account) {
        long rowId = -1;
        if(!has(Account.class, NAME + "=?", new String[]{ account.name})) {
            rowId = addEntity(account);
        }
        return rowId;
    }

    public ArrayList<Credit> getCreditsByAccount(int accountId) {
        // Newest credit_timestamp first.
        return getCreditsInternal("ac_type=?", new String[]{ String.valueOf(accountId)
        }, null, CREDIT_TIMESTAMP + " desc");
    }

    // Adds the category_name and frequency columns to Goods when missing
    public void checkGoodsTable() {
        // Probes the columns the same way onUpgrade_v1 does and adds only the missing ones, so it
        // can be called repeatedly.
        Cursor cursor = mSqliteDatabase.query(TABLE_GOODS, null, null, null,
                null, null, null);
        if (cursor != null) {
            if(-1 == cursor.getColumnIndex(CATEGORY_NAME)) {
                String UPGRADE_GOODS_TABLE_SQL_V21 = "ALTER TABLE " +
                        TABLE_GOODS +
                        " ADD " + CATEGORY_NAME + " INTEGER DEFAULT 0";
                mSqliteDatabase.execSQL(UPGRADE_GOODS_TABLE_SQL_V21);
            }
            if (-1 == cursor.getColumnIndex(FREQUENCY)) {
                String UPGRADE_GOODS_TABLE_SQL_V2 = "ALTER TABLE " + TABLE_GOODS
                        + " ADD " + FREQUENCY + " INTEGER DEFAULT 0";
                mSqliteDatabase.execSQL(UPGRADE_GOODS_TABLE_SQL_V2);
            }

            cursor.close();
        }
    }

    public ArrayList<StatisticsItem> getMonthStaticsByCategory(long from, long to) {
        ArrayList<StatisticsItem> statisticsItems = new ArrayList<StatisticsItem>();
        // Sums price per category in [from, to) over every type. The type column is not
        // aggregated, so SQLite takes it from one row of each category group.
        String sql = "select sum(" + TABLE_CREDIT + "." + PRICE + ") as total" + ", " + CATEGORY +
                ", " + TYPE +
                " from " + TABLE_CREDIT +
                " where " + CREDIT_TIMESTAMP + " >= %d" + " and " + CREDIT_TIMESTAMP + " < %d" +
                " group by " + CATEGORY;

        Cursor cursor = mSqliteDatabase.rawQuery(String.format(sql, from, to), null);
        if(cursor != null) {
            if(!cursor.moveToFirst()) {
                cursor.close();
            }else {
                do {
                    int index = cursor.getColumnIndex("total");
                    double total = cursor.getDouble(index);

                    String category = cursor.getString(cursor.getColumnIndex(CATEGORY));
                    int _type = cursor.getInt(cursor.getColumnIndex(TYPE));
                    StatisticsItem statisticsItem = new StatisticsItem();
                    statisticsItem.category = category;
                    statisticsItem.price = total;
                    statisticsItem.type = _type;
                    statisticsItems.add(statisticsItem);
                }while(cursor.moveToNext());
                cursor.close();
            }
        }
        return statisticsItems;
    }

    /**
     * Runs the caller's SQL as given and maps each row with Credit.createFromCursor; a row that
     * fails is skipped.
     */
    public ArrayList<Credit> search(String sql) {
        ArrayList<Credit> list = new ArrayList<Credit>();

        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);

        if(cursor != null) {
            if(!cursor.moveToFirst()) {
                cursor.close();
            }else {
                do {
                    try {
                        Credit credit = (Credit) Credit.createFromCursor(cursor, Credit.class);
                        list.add(credit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }while(cursor.moveToNext());
                cursor.close();
            }
        }

        return list;
    }

    // 0 has the min value, 1 has the max value;
    public long[] getCreditMaxMinTimeStamp(int account) {
        // account -1 means all accounts; any other value is matched against ac_type. After an
        // ascending sort, the first row is the minimum and the last row is the maximum: timestamps
        // 5, 9 and 20 give {5, 20}. Returns null when no row matches.
        String sql = "select " + CREDIT_TIMESTAMP + " from " + TABLE_CREDIT + " order by "
                + CREDIT_TIMESTAMP;

        if(account != -1) {
            sql = "select " + CREDIT_TIMESTAMP + " from " + TABLE_CREDIT + " where " + AC_TYPE + "="
                    + account + " order by " + CREDIT_TIMESTAMP;
        }

        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);

        if(cursor != null) {
            if(!cursor.moveToFirst()) {
                cursor.close();
            } else {
                int count = cursor.getCount();
                if(count <= 0) {
                    cursor.close();
                    return null;
                }
                int index = cursor.getColumnIndex(CREDIT_TIMESTAMP);
                long minTimeStamp = cursor.getLong(index);
                cursor.moveToPosition(count - 1);
                long maxTimeStamp = cursor.getLong(index);
                cursor.close();
                return new long[] { minTimeStamp, maxTimeStamp};
            }
        }

        return null;
    }

    /**
     * Matches on name only, and closes the cursor on both branches.
     */
    public boolean hasMember(String name) {
        boolean exist = false;
        Cursor cursor = mSqliteDatabase.query(Member.class.getSimpleName(), null, NAME + "=?", new String[] {name}, null, null, null);

        if(cursor != null && cursor.getCount() > 0) {
            exist = true;
            cursor.close();
        } else {
            if(null != cursor)
                cursor.close();
        }
        return  exist;
    }

    // This function is used as creating db and upgrade db
    public static void createTable(SQLiteDatabase db, Class<?> clazz) {
        Log.d(TAG, "createTab");
        Field[] fields = clazz.getFields();
        if(fields != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ");
            sb.append(clazz.getSimpleName());
            sb.append('(');
            for (int i = 0; i < fields.length; i++) {
                Field field = fields[i];
                if(!Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) { // ignore static and final fields
                    Class<?> type = field.getType();
                    String fieldName = field.getName();
                    if (type == long.class || type == Long.class) {
                        sb.append(fieldName + " LONG");
                    } else if (type == int.class || type == Integer.class) {
                        if (fieldName.equals(ID)) {
                            sb.append(ID + " INTEGER PRIMARY KEY AUTOINCREMENT");
                        } else {
                            sb.append(fieldName + " INTEGER");
                        }
                    } else if (type == String.class) {
                        sb.append(fieldName + " TEXT");
                    } else if (type == double.class || type == Double.class) {
                        sb.append(fieldName + " DOUBLE");
                    }
                    if (i != fields.length - 1) {
                        sb.append(',');
                    }
                }
            }
            if(sb.lastIndexOf(",") == sb.length() - 1) {
                sb.deleteCharAt(sb.length() - 1);
            }
            sb.append(')');
            String createStr = sb.toString();
            Log.d(TAG, "createTable=" + createStr);
            db.execSQL(createStr);
        }else {
            Log.d(TAG, "createTable " + clazz.getSimpleName() + "failure!");
        }
    }

    /**
     * Has no IF EXISTS, so execSQL throws when the table is missing.
     */
    public void dropTable(Class<?> clazz) {
        String name = clazz.getSimpleName();
        mSqliteDatabase.execSQL("DROP TABLE " + name);
    }

    /**
     * convert obj to ContentValues
     **/
    public ContentValues convertToContentValues(Object obj)
            throws IllegalArgumentException, IllegalAccessException {
        ContentValues values = null;
        // Uses the same field filter as createTable and also skips _id, so inserts get a new id
        // and updates never change it. Fields of other types are left out, and a null String is
        // stored as NULL.
        Class<?> clazz = obj.getClass();

        Field[] fields = clazz.getFields();

        if(fields != null) {
            values = new ContentValues();
            for (Field field : fields) {

                if(Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) // ignore static and final fields
                    continue;

                String fieldName = field.getName();
                Class<?> type = field.getType();
                if (fieldName.equals(ID))
                    continue;

                if (type == String.class) {
                    values.put(fieldName, (String) field.get(obj));
                } else if (type == int.class || type == Integer.class) {
                    values.put(fieldName, field.getInt(obj));
                } else if (type == long.class || type == Long.class) {
                    values.put(fieldName, field.getLong(obj));
                } else if (type == double.class || type == Double.class) {
                    values.put(fieldName, field.getDouble(obj));
                }
            }
        }
        return values;
    }

    /**
     * The table is the simple name of the object's runtime class, so an instance of a subclass
     * goes to the subclass's table. Returns -1 when reflection fails or the insert fails.
     */
    public long addEntity(Object obj) {
        long rowId = -1;
        try {
            ContentValues values = convertToContentValues(obj);
            if (values != null) {
                rowId = mSqliteDatabase.insert(obj.getClass()
                        .getSimpleName(), null, values);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return rowId;
    }

    /**
     * The try wraps the whole loop, so the first row that fails to map ends it and only the rows
     * before it are returned; getCreditsInternal skips a bad row instead.
     */
    public ArrayList<T> query(Class<?> clazz, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        ArrayList<T> result = new ArrayList<T>();
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, columns,
                selection, selectionArgs, null, null,
                orderBy);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                try {
                    do {
                        T obj = (T)Entity.createFromCursor(cursor,
                                clazz);
                        result.add(obj);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Same as query(Class) but with an ordering, and the list is typed as Object.
     */
    public ArrayList<Object> query(Class<?> clazz, String orderBy) {
        ArrayList<Object> result = new ArrayList<Object>();
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                null, null, null, null,
                orderBy);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                try {
                    do {
                        Object obj = Entity.createFromCursor(cursor,
                                clazz);
                        result.add(obj);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Reads every row of the class's table, with the same stop-at-first-failure behaviour as the
     * other overloads.
     */
    public ArrayList<T> query(Class<?> clazz) {
        ArrayList<T> result = new ArrayList<T>();
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                null, null, null, null,
                null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                try {
                    do {
                        T obj = (T)Entity.createFromCursor(cursor,
                                clazz);
                        result.add(obj);
                    } while (cursor.moveToNext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            cursor.close();
        }

        return result;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getQueryCursor (Class<?> clazz) {
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                null, null, null, null,
                null);
        return cursor;
    }

    public boolean has(Class<?> clazz, int id) {
        return has(clazz, ID + "=?", new String[] { String.valueOf(id)});
    }

    /**
     * Passes a null limit, so every matching row is counted before getCount is checked.
     */
    public boolean has(Class<?> clazz, String selection, String[] selectionArgs) {
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                selection, selectionArgs, null, null,
                null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        return  false;
    }

    /**
     * The class's table must have a name column; otherwise the query throws.
     */
    public boolean existItem(Class<?> clazz, String name) {
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                NAME + "=?", new String[]{name}, null, null,
                null, null);
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        return  false;
    }

    public Cursor getQueryCursor (Class<?> clazz, String orderBy) {
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                null, null, null, null,
                orderBy);
        return cursor;
    }

    public Cursor getQueryCursor (Class<?> clazz, String selection, String[] selectionArgs, String orderBy) {
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                selection, selectionArgs, null, null,
                orderBy);
        return cursor;
    }

    /**
     * Maps only the first matching row. Returns null when no row matches or when mapping throws
     * any of the caught exceptions.
     */
    public Object query(Class<?> clazz, String selection,
            String[] selectionArgs) {
        String table = clazz.getSimpleName();
        Cursor cursor = mSqliteDatabase.query(table, null,
                selection, selectionArgs, null, null,
                null);

        if(cursor != null) {
            if(cursor.moveToFirst()) {
                try {
                    return Entity.createFromCursor(cursor, clazz);
                } catch (SecurityException e) {
                    e.printStackTrace();
                    return null;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return null;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    return null;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    return null;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                    return null;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    cursor.close();
                }
            }
            cursor.close();
        }
        return null;
    }

    public Object query(Class<?> clazz, int id) {
        return query(clazz, ID + "=?",
                new String[] { String.valueOf(id)});
    }

    /**
     * True when the delete reports a non-zero count; an empty table gives false.
     */
    public boolean removeAll(Class<?> clazz) {
        String table = clazz.getSimpleName();
        int ret = mSqliteDatabase.delete(table, null, null);
        return ret != 0;
    }

    /**
     * True when a row with that id was deleted.
     */
    public boolean delete(Class<?> clazz, int id) {
        String table = clazz.getSimpleName();
        long ret = mSqliteDatabase.delete(table, ID + "=?",
                new String[] { String.valueOf(id)});
        return ret != 0;
    }

    public long update(int id, Object obj) {
        Class<?> clazz = obj.getClass();
        return update(clazz, id, obj);
    }

    /**
     * Writes every mapped field, so defaults and nulls in obj overwrite stored values. Returns the
     * number of rows changed, or -1 when reflection fails.
     */
    public long update(Class<?> clazz, int id, Object obj) {
        String table = clazz.getSimpleName();
        long ret = -1;
        try {
            ContentValues values = convertToContentValues(obj);
            if(values != null) {
                ret = mSqliteDatabase.update(table, values,
                        ID + "=?",
                        new String[] { String.valueOf(id)});
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * where is inserted into the SQL as given and must not be empty, because "where " with nothing
     * after it is invalid SQL.
     */
    public int getAllItemCount(Class clazz, String where) {
        String sql = "select count(*) as allCount from " + clazz.getSimpleName() + " where " + where;

        Cursor cursor = mSqliteDatabase.rawQuery(sql, null);
        int count = 0;
        if(cursor != null) {
            if(cursor.moveToFirst()) {
                int index = cursor.getColumnIndex("allCount");
                count = cursor.getInt(index);
            }
            cursor.close();
        }
        return count;
    }
}
