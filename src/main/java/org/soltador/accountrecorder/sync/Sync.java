/*
 * Drives backup synchronisation through one process-wide instance. getInstance builds it from the
 * stored "sync_type" and "sync_status" settings, and it holds an ISyncSource chosen by
 * AbstractSyncSource. sync() logs in first when mIsNeedLogin is set. Then, depending on mStatus,
 * it runs onInit, which reconciles the local backup with the server's latest copy, or onUploaded,
 * which uploads only when the backup's MD5 differs from the last recorded SyncItem. login() waits
 * on this object's monitor, for at most a minute, until mLoginListener sets mLoginDone. Progress
 * is kept in the DB as "sync_status", "last_sync_time" and the last sync item's MD5 and timestamp.
 */
package org.soltador.accountrecorder.sync;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.utils.Feedback;

/**
 * This class is not thread safe, if you use it, you must<br>
 * access it in the same thread<br>
 *
 * 部分方法不是线程安全的
 */
public class Sync {
    private static final String TAG = "Sync";
    public static final int TYPE_EMAIL = 0;//mail sync

    public static final int TYPE_VDISK = 1;//sina vdisk

    public static final int TYPE_KUAIPAN = 2;//kuaipan

    public static final int TYPE_BAIDU = 3;//baidu cloud
    
    public static final int TYPE_WDZB = 4;

    public static final int TYPE_NONE = -1;

    /**
     * Status values are stored in "sync_status" and pick the step that sync() runs.
     */
    public static final int STATUS_INIT = -1;

    public static final int STATUS_DOWNLOADED = 0;

    public static final int STATUS_UPLOADED = 1;

    public static final int STATUS_SYNCING = 2;

    /**
     * Compared with the source's getLastError in onInit, to tell a network failure from an empty
     * server.
     */
    public static final int NETWORK_ERROR = -1;

    public static final int NO_DATA_ERROR = -2;

    public static final int VALIDATE_ERROR = -3;

    public static final int LOGIN_SUCCESS = 0;

    int mStatus = STATUS_INIT;

    /**
     * Keeps sync() from running a step again while one is in progress. cancel, reset and
     * resetStatus clear it.
     */
    boolean mIsSyncing = false;

    /**
     * Stays true until login() succeeds, and becomes true again when the source reports an invalid
     * token.
     */
    boolean mIsNeedLogin = true;

    boolean mIsLoginSuccess = false;

    /**
     * Set when the source's login throws the token exception. login() checks it after the wait.
     */
    boolean mTokenIvalidate = false;

    /**
     * Set by mLoginListener under this object's monitor, so login() can skip the wait when the
     * answer has already arrived.
     */
    boolean mLoginDone = false;

    private Context mContext = null;

    private int mSyncType = TYPE_NONE;

    /**
     * Static, and set by both getInstance and createInstance.
     */
    private static DB mDB;

    /**
     * Cleared by reset(), so the next getInstance rebuilds the instance from the stored settings.
     */
    private static Sync sInstance = null;

    ISyncSource mISyncSource;

    private Sync(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Default listener. It records the result, sets mLoginDone and notifies this object, which is
     * what lets login() end its wait early.
     */
    private ILoginListener mLoginListener = new ILoginListener.Stub() {

        @Override
        public void onLoginSuccess() {
            mIsLoginSuccess = true;
            try {
                synchronized (Sync.this) {
                    mLoginDone = true;
                    Sync.this.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onLoginFailure(String message) {
            Log.w("Sync", "onLoginFailure");
            mIsLoginSuccess = false;
            try {
                synchronized (Sync.this) {
                    mLoginDone = true;
                    Sync.this.notifyAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    };

    private class InnerHandler extends Handler {
        public InnerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Codes 0 and 1 both wake every thread waiting on this Sync. Other codes are ignored.
            switch (msg.what) {
                case 0:
                    try {
                        synchronized (Sync.this) {
                            Sync.this.notifyAll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    try {
                        synchronized (Sync.this) {
                            Sync.this.notifyAll();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

    }

    /**
     * login() ends its wait early only through mLoginDone and a notify on this object. A listener
     * that does neither leaves login() waiting the full 60 seconds.
     */
    public void setLonginListener(ILoginListener login) {
        mLoginListener = login;
    }

    public void cancel() {
        mIsSyncing = false;
    }

    /**
     * Besides clearing the state, this drops the singleton. mIsNeedLogin and mDB keep their
     * values.
     */
    public void reset() {
        mStatus = STATUS_INIT;
        mIsSyncing = false;
        mSyncType = TYPE_NONE;
        mISyncSource = null;
        sInstance = null;
        mIsLoginSuccess = false;
    }

    public boolean isLogin() {
        return mIsLoginSuccess;
    }

    public ISyncSource getSyncSource() {
        return mISyncSource;
    }

    /**
     * The first call reads the stored type, builds its source and loads remembered settings. Every
     * call re-reads "sync_status". Example: stored "1" sets STATUS_UPLOADED, so the next sync()
     * runs onUploaded.
     */
    public static Sync getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new Sync(context);
            mDB = DB.getInstance(context);
            int type = mDB.getIntSetting("sync_type");
            sInstance.mSyncType = type;
            sInstance.mISyncSource = AbstractSyncSource.createDefaultSyncSource(context, type);
            if(sInstance.mISyncSource != null) {
                // For a PluginSyncSource this binds and waits for the connection, which never
                // finishes on the main thread.
                sInstance.mISyncSource.getSetting(true);
            }
        }

        String statusStr = mDB.getSetting("sync_status");
        if (!TextUtils.isEmpty(statusStr)) {
            sInstance.mStatus = Integer.parseInt(statusStr);
        }
        return sInstance;
    }

    /**
     * Marks sync as enabled, persists the type and the source's settings, and stores the source's
     * user name under "sync_accout".
     */
    public void saveSyncInfo() {
        DB db = DB.getInstance(mContext);
        db.updateSetting("sync_enabled", "1");
        db.updateSetting("sync_type", String.valueOf(mSyncType));
        mISyncSource.saveSetting(true);
        Utility.saveToSharedPrefrence(mContext, "sync_accout", mISyncSource.getUserName());
    }

    public int getSyncType() {
        return mSyncType;
    }

    public void setSyncType(int type, Bundle data) {

        sInstance.mSyncType = type;
        // The new type is not persisted until saveSyncInfo.
        sInstance.mISyncSource = AbstractSyncSource.createSyncSource(mContext, type, data);

    }

    /**
     * Returns a separate object that is not stored as the singleton. Its status stays STATUS_INIT
     * and no settings are loaded, but it replaces the shared static mDB.
     */
    public static Sync createInstance(Context context, int syncType) {
        Sync sync = new Sync(context);
        mDB = DB.getInstance(context);
        sync.mSyncType = syncType;
        sync.mISyncSource = AbstractSyncSource.createDefaultSyncSource(context, syncType);
        return sync;
    }

    public void setUserName(String username) {
        mISyncSource.setUserName(username);
    }

    public void setPassword(String password) {
        mISyncSource.setPassword(password);
    }

    public synchronized boolean isSyncing() {
        return mIsSyncing;
    }

    public void resetStatus() {
        mIsSyncing = false;
        mStatus = STATUS_INIT;
    }

    /**
     * When a sync is already running, the method returns false without doing anything. If login
     * fails, it returns false and records the failure. On a token exception it marks login as
     * needed again and rethrows. Example: mStatus 0 runs onDownloaded, which does the same work as
     * onUploaded.
     */
    public synchronized boolean sync() throws OAuthInvalidTokenException {

        boolean ret = false;
        if (mIsSyncing == false) {
            Feedback.feedbackStartSync(mContext, "start");
            if(mIsNeedLogin) {
                if(mISyncSource != null) {
                    // Reloads the remembered credentials before login() uses them.
                    mISyncSource.getSetting(true);
                }
                if(!login()) {
                    mIsLoginSuccess = false;
                    mIsSyncing = false;
                    Feedback.feedbackSyncResult(mContext, "login_failure");
                    return ret;
                }
            }
            mIsSyncing = true;
            try {
                ret = false;
                switch (mStatus) {
                    case STATUS_INIT:
                        ret = onInit();
                        break;

                    case STATUS_DOWNLOADED:
                        ret = onDownloaded();
                        break;

                    case STATUS_UPLOADED:
                        ret = onUploaded();
                        break;

                    default:
                        break;
                }
                if(ret) {
                    // "last_sync_time" is updated only when the step succeeded.
                    long timestamp = System.currentTimeMillis();
                    mDB.getSetting("last_sync_time");
                    mDB.updateSetting("last_sync_time", String.valueOf(timestamp));
                }
                Feedback.feedbackSyncResult(mContext, String.valueOf(ret));
                mIsSyncing = false;
            } catch (OAuthInvalidTokenException e) {
                mIsNeedLogin = true;
                mIsSyncing = false;
                e.printStackTrace();
                throw e;
            }
        }
        return ret;
    }

    /**
     * Stores the data under a key made from the current time. On success it records the MD5 and
     * time as the last sync item, adding the first one or overwriting the existing one.
     */
    private boolean upload(String data, String md5) throws OAuthInvalidTokenException {

        boolean ret = true;
        long timestamp = System.currentTimeMillis();
        String key = getKey(timestamp);
        ret = mISyncSource.putSyncData(key, data);
        if (ret) {
            String lastMd5 = getLastSyncMD5();
            SyncItem syncItem = new SyncItem();
            syncItem.md5 = md5;
            syncItem.timestamp = timestamp;
            if (TextUtils.isEmpty(lastMd5)) {
                mDB.addSyncItem(syncItem);
            } else {
                mDB.updateLastSyncItem(md5, timestamp);
            }

            Log.i(TAG, "upload true " + md5);
        }

        return ret;
    }

    public boolean isSyncEnable() {
        DB db = DB.getInstance(mContext);
        boolean v = db.getBooleanSetting("sync_enabled");
        int type = db.getIntSetting("sync_type");
        // Sync counts as enabled only when the flag is set and the stored type is neither
        // TYPE_NONE nor DB.DEFAULT_INT_VALUE.
        return v && (type != TYPE_NONE) && (type != DB.DEFAULT_INT_VALUE);
    }

    private String getLastSyncMD5() {
        DB db = DB.getInstance(mContext);
        SyncItem item = db.getLastSyncItem();
        // With no recorded item this returns "", which matches no MD5, so onUploaded then uploads.
        return item != null ? item.md5 : "";
    }

    private String getKey(long timestamp) {
        Date date = new Date(timestamp);
        // Month and day have no leading zeros, and the time is in 24-hour form, using the default
        // locale and time zone. Two uploads within the same second get the same key.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
        String subject = formatter.format(date);
        return subject;
    }

    /*
     * 获取最新上传服务器的数据
     */
    private String getLastSyncItemFromServer() throws OAuthInvalidTokenException {

        String data = mISyncSource.getSyncData("");
        return data;
    }

    /**
     * With no server copy: a NETWORK_ERROR returns false and leaves the status unchanged.
     * Otherwise the local backup is uploaded unless its MD5 equals "default_data_md5", and true is
     * returned. With a server copy, it is restored and the local data is backed up again. Example:
     * local MD5 A differs from the default and the restored MD5 is B; B is then uploaded and the
     * status becomes STATUS_UPLOADED. If the restore gives A again, the status becomes
     * STATUS_DOWNLOADED and A is recorded.
     */
    private boolean onInit() throws OAuthInvalidTokenException {

        Log.d(TAG, "status_init");
        boolean ret = false;
        long timestamp;
        String dataLocal = BackupAndRestore.getBackupData(mDB);
        if (dataLocal == null) {
            return false;
        }
        String dataFromServer = getLastSyncItemFromServer();
        String md5 = Utility.getStringMd5(dataLocal);
        String default_md5 = mDB.getSetting("default_data_md5");
        if (TextUtils.isEmpty(dataFromServer)) {
            int error = mISyncSource.getLastError();
            if (error != NETWORK_ERROR) {
                if (!default_md5.equals(md5)) {
                    ret = upload(dataLocal, md5);
                    if (ret) {
                        mStatus = STATUS_UPLOADED;
                    } else {
                        // A failed upload returns before the status is saved, so the next sync()
                        // runs onInit again.
                        return ret;
                    }
                }
                mDB.updateSetting("sync_status", String.valueOf(mStatus));
                ret = true;
            }
        } else {
            Log.i(TAG, "restore data from server");
            ret = BackupAndRestore.restoreData(mDB, dataFromServer, true);
            if (ret) {
                String newData = BackupAndRestore.getBackupData(mDB);
                String newMd5 = Utility.getStringMd5(newData);
                if (!default_md5.equals(md5) && !newMd5.equals(md5)) {
                    ret = upload(newData, newMd5);
                    if (!ret) {
                        return ret;
                    }
                    mStatus = STATUS_UPLOADED;
                    Log.d(TAG, "status_init uploaded");
                } else {
                    mStatus = STATUS_DOWNLOADED;
                    timestamp = System.currentTimeMillis();
                    SyncItem syncItem = new SyncItem();
                    syncItem.md5 = newMd5;
                    syncItem.timestamp = timestamp;
                    String lastMd5 = getLastSyncMD5();
                    if (TextUtils.isEmpty(lastMd5)) {
                        mDB.addSyncItem(syncItem);
                    } else {
                        mDB.updateLastSyncItem(newMd5, timestamp);
                    }
                    Log.d(TAG, "status_init downloaded");
                }

                // The setting is added when missing and updated otherwise.
                if (!mDB.hasSetting("sync_status")) {
                    mDB.addSetting("sync_status", String.valueOf(mStatus));
                } else {
                    mDB.updateSetting("sync_status", String.valueOf(mStatus));
                }
            }
        }

        return ret;
    }

    private boolean onDownloaded() throws OAuthInvalidTokenException {

        return onUploaded();
    }

    /**
     * Uploads only when the current backup's MD5 differs from the last recorded one, then saves
     * STATUS_UPLOADED. Example: recorded X and current X means no upload, and the method returns
     * true.
     */
    private boolean onUploaded() throws OAuthInvalidTokenException {

        boolean ret = true;
        long timestamp;
        String key;
        String data = BackupAndRestore.getBackupData(mDB);
        if (data == null) {
            return false;
        }
        String md5 = Utility.getStringMd5(data);
        String lastMd5 = getLastSyncMD5();
        if (!md5.equals(lastMd5)) {
            Log.i(TAG, "data changed");
            timestamp = System.currentTimeMillis();
            key = getKey(timestamp);
            ret = mISyncSource.putSyncData(key, data);

            if (ret) {
                Log.i(TAG, "upload successful");
                mDB.updateLastSyncItem(md5, timestamp);
            } else {
                // A failed upload returns before the status is written, leaving the stored status
                // as it was.
                return ret;
            }
        } else {
            Log.i(TAG, "no data changed");
        }
        mDB.updateSetting("sync_status", String.valueOf(STATUS_UPLOADED));
        return ret;
    }

    /**
     * Same as reset(), so the singleton is dropped as well.
     */
    public void close() {
        reset();
    }

    public ArrayList<SyncItem> getSyncItems() throws OAuthInvalidTokenException {
        return mISyncSource.getSyncItems();
    }

    public String getSyncData(String key) throws OAuthInvalidTokenException {
        return mISyncSource.getSyncData(key);
    }

    public void getRememberSetting() {
        mISyncSource.getSetting(true);
    }

    public boolean autoLogin() throws OAuthInvalidTokenException  {
        mISyncSource.getSetting(true);
        return login();
    }

    /**
     * Returns true only when the listener reported success and no invalid token was signalled. Any
     * exception in the body is printed and yields false.
     */
    public boolean login() throws OAuthInvalidTokenException{
        boolean ret = false;
        mTokenIvalidate = mLoginDone = false;
        try {
            try {
                mISyncSource.login(mLoginListener);
            } catch (OAuthInvalidTokenException e) {
                e.printStackTrace();
                // An invalid token clears the stored settings. The failure is then reported
                // through the listener, so mLoginDone is set and the wait below is skipped.
                mTokenIvalidate = true;
                mIsNeedLogin = true;
                mISyncSource.resetSetting(true);
                try {
                    mLoginListener.onLoginFailure(e.getMessage());
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
            synchronized (this) {
                // wait releases this monitor, which sync() also holds, so the listener can take it
                // and call notifyAll. A listener that already answered is not waited for; a source
                // that never answers gives up after a minute.
                if (!mLoginDone) {
                    this.wait(60000);
                }
            }
            // If the wait timed out, this value is whatever the last answer left.
            boolean success = mIsLoginSuccess;
            Log.w("Sync", "login ret=" + success);
            if (mTokenIvalidate) {
                throw new OAuthInvalidTokenException();
            }
            if (success) {
                // Success persists the source's settings, and clears mIsNeedLogin so later sync()
                // calls skip logging in.
                mISyncSource.saveSetting(true);
                mIsNeedLogin = false;
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }


    public int getLastSyncError() {
        return mISyncSource.getLastError();
    }

    public String getLastErrorMsg() {
        return mISyncSource.getLastErrorMessage() ;
    }

    /**
     * Only key and data are filled in. All other fields keep their default values.
     */
    public SyncItem getSyncItem(String key) throws OAuthInvalidTokenException {
        String data = mISyncSource.getSyncData(key);
        SyncItem item = new SyncItem();
        item.key = key;
        item.data = data;
        return item;
    }

    public boolean deleteSyncItem(String key) throws OAuthInvalidTokenException {
        return mISyncSource.deleteData(key);
    }

}
