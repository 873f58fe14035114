/*
 * Adapts a VDiskClient so the app can back up and restore JSON records on remote storage. login
 * either reuses a stored token or signs in with the user name and password held by the base class,
 * and then makes sure the remote directory exists. After that, the listing, download, upload and
 * delete methods all go through the same client instance, which keeps the session token and the
 * last error code. Records are keyed by the decimal text of the remote file id. Token and user
 * name are saved in shared preferences under one of two key pairs, chosen by the boolean passed to
 * getSetting, saveSetting and resetSetting.
 */
package org.soltador.accountrecorder.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.SetupSyncActivity;
import org.soltador.api.sinavdisk.VDiskClient;
import org.soltador.api.sinavdisk.VDiskFileInfo;
import org.soltador.api.sinavdisk.VDiskInfo;
import org.soltador.oauth.OAuthInvalidTokenException;

public class VDiskSyncSource extends AbstractSyncSource implements IBackupHelper {
    /**
     * Preference keys for the non-sync mode; the _FOR_SYNC keys hold the sync mode's values, so
     * the two modes keep separate credentials.
     */
    private static final String VDISK_TOKEN = "vdisk_token";
    private static final String VDISK_TOKEN_FOR_SYNC = "vdisk_token_for_sync";
    private static final String VDISK_USERNAME = "vdisk_username";
    private static final String VDISK_USERNAME_FOR_SYNC = "vdisk_username_forsync";
    /**
     * A single client per source; it carries the login token and the last error code that
     * getLastError and getLastErrorMessage report.
     */
    VDiskClient mVDiskClient = VDiskClient.newInstance();
    boolean mUseWeibo = false;
    Context mContext;
    /**
     * Empty means there is no stored token, which sends login down the user name and password
     * path.
     */
    String mToken = "";

    public VDiskSyncSource(Context context) {
        super(context);
        mContext = context;
    }

    public void setUseWeibo(boolean use) {
        this.mUseWeibo = use;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    @Override
    public boolean login(ILoginListener lisenter) throws OAuthInvalidTokenException {

        boolean ret;
        // With a token, autoLogin reuses it. On failure the listener gets a fixed message and the
        // method returns before the directory check.
        if (!TextUtils.isEmpty(mToken)) {
            mVDiskClient.setToken(mToken);
            if (!(ret = mVDiskClient.autoLogin())) {
                notifyLoginResult(lisenter, ret, "登录失败");
                return false;
            }
        } else {
            // No token and no user name: the setup screen is opened for a result and false is
            // returned without notifying the listener. The context given to the constructor must
            // be an Activity here, or the cast throws ClassCastException.
            if (TextUtils.isEmpty(mUserName)) {
                Intent intent = new Intent(mContext, SetupSyncActivity.class);
                intent.putExtra("type", Sync.TYPE_VDISK);
                intent.putExtra("isSync", false);
                ((Activity) mContext).startActivityForResult(intent, 1);
                return false;
            }

            // This is a password login. The client's token is copied into mToken so that a later
            // saveSetting persists it.
            ret = mVDiskClient.login(mUserName, mPassword, mUseWeibo);
            Log.w("Vdisk", "error=" + mVDiskClient.getLastError());
            mToken = mVDiskClient.getToken();
        }
        // Creates the remote directory if it is absent, so getSyncItems and getSyncData can list
        // it later. This runs after either login path.
        if (!mVDiskClient.hasDir()) {
            mVDiskClient.createDir();
        }
        // The message comes from the base class's mLastErrorMsg, not from the client.
        notifyLoginResult(lisenter, ret, mLastErrorMsg);
        return ret;
    }

    @Override
    public void close() {

    }

    @Override
    public ArrayList<SyncItem> getSyncItems() throws OAuthInvalidTokenException{
        // Only VDiskFileInfo entries become items; other VDiskInfo entries are skipped. The key is
        // the file id as text, so id 42 gives key "42", which getSyncItem and deleteData parse
        // back with Long.parseLong.
        ArrayList<SyncItem> ret = new ArrayList<SyncItem>();
        if (mVDiskClient.hasDir()) {
            ArrayList<VDiskInfo> infos = mVDiskClient.listDir();
            for (VDiskInfo info : infos) {
                if (info instanceof VDiskFileInfo) {
                    VDiskFileInfo v = (VDiskFileInfo) info;
                    SyncItem syncItem = new SyncItem();
                    syncItem._id = v.id;
                    syncItem.key = String.valueOf(v.id);
                    syncItem.md5 = v.md5;
                    syncItem.timestamp = v.ctime;
                    syncItem.size = v.byteL;
                    ret.add(syncItem);
                }
            }
        } else {
            // If the directory is missing and the client's last error is 702,
            // OAuthInvalidTokenException goes to the caller. Any other error yields an empty list.
            if (mVDiskClient.getLastError() == 702) {
                // 授权表过期
                throw new OAuthInvalidTokenException(mVDiskClient.getLastErrorMessage());
            }
        }

        return ret;
    }

    @Override
    public SyncItem getSyncItem(String key) throws OAuthInvalidTokenException{
        try {
            // A non-numeric key throws NumberFormatException, which is caught below. The metadata
            // lookup supplies the s3_url used for the content download.
            long id = Long.parseLong(key);
            VDiskFileInfo info = mVDiskClient.getFileInfo(id);
            String data = mVDiskClient.downloadFile(info.s3_url);

            SyncItem syncItem = new SyncItem();
            syncItem.key = String.valueOf(id);
            syncItem.md5 = info.md5;
            syncItem.timestamp = info.ctime;
            syncItem.data = data;
            return syncItem;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including parse and network errors, ends in null unless the client's
            // last error is 702, in which case an invalid-token exception is thrown instead.
            if (mVDiskClient.getLastError() == 702) {
                // 授权表过期
                throw new OAuthInvalidTokenException(mVDiskClient.getLastErrorMessage());
            }
        }
        return null;
    }

    @Override
    public boolean putSyncItem(SyncItem syncItem) throws OAuthInvalidTokenException{

        return false;
    }


    @Override
    public boolean putSyncData(String key, String json) throws OAuthInvalidTokenException {
        // The JSON is written to filesDir/<key>.json, that file is uploaded, and then the local
        // copy is deleted.
        File filesDir = mContext.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        String destName = filesDir.getAbsolutePath() + "/" + key + ".json";
        File destFile = new File(destName);

        try {
            FileOutputStream fos = new FileOutputStream(destFile);
            try {
                fos.write(json.getBytes());
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write removes the partial file and returns false before any network call.
            destFile.delete();
            return false;
        }

        // Refreshes the session before uploading. Only error 702 aborts with an exception; after
        // any other login failure the upload is still attempted.
        if (!mVDiskClient.autoLogin()) {
            if (mVDiskClient.getLastError() == 702) {
                // 授权表过期
                throw new OAuthInvalidTokenException(mVDiskClient.getLastErrorMessage());
            }
        }
        boolean ret = mVDiskClient.uploadFile(destFile.getAbsolutePath());
        // The local copy is removed whatever the upload result.
        destFile.delete();

        return ret;
    }

    @Override
    public String getSyncData(String key) throws OAuthInvalidTokenException{
        // 没有指定key时，取云端时间戳最新的文件

        String ret = "";
        long id;
        try {
            // With a null or empty key, the file with the greatest ctime is chosen. For example,
            // files (id 5, ctime 100) and (id 9, ctime 250) give id 9.
            if (TextUtils.isEmpty(key)) {
                // get the newest file
                if(mVDiskClient.hasDir()) {
                    ArrayList<VDiskInfo> list = mVDiskClient.listDir();
                    long id1=0, ts = -1;
                    for (VDiskInfo info : list) {
                        if(info instanceof VDiskFileInfo) {
                            if(((VDiskFileInfo) info).ctime > ts) {
                                ts = ((VDiskFileInfo) info).ctime;
                                id1 = ((VDiskFileInfo) info).id;
                            }
                        }
                    }
                    // id1 stays 0 when the directory holds no file entries, so an empty string is
                    // returned.
                    if(id1 == 0) {
                        return "";
                    }
                    VDiskFileInfo fileInfo = mVDiskClient.getFileInfo(id1);
                    ret = mVDiskClient.downloadFile(fileInfo.s3_url);
                } else {
                    return "";
                }
            } else {
                id = Long.parseLong(key);
                VDiskFileInfo fileInfo = mVDiskClient.getFileInfo(id);
                ret = mVDiskClient.downloadFile(fileInfo.s3_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mVDiskClient.getLastError() == 702) {
                // 授权表过期
                throw new OAuthInvalidTokenException(mVDiskClient.getLastErrorMessage());
            }
            // Other failures yield an empty string, not null.
            ret = "";
        }
        return ret;
    }

    @Override
    public int getLastError() {
        return mVDiskClient.getLastError();
    }

    @Override
    public boolean deleteData(String key) throws OAuthInvalidTokenException {
        // key must be a numeric file id; a NumberFormatException is not caught here.
        long id = Long.parseLong(key);
        return mVDiskClient.deleteFile(id);
    }

    @Override
    public boolean autoLogin(String token) throws OAuthInvalidTokenException{
        // Sets the token on the shared client, so later calls use it; mToken is left unchanged.
        mVDiskClient.setToken(token);
        return mVDiskClient.autoLogin();
    }

    @Override
    public void getSetting(boolean sync) {
        if(sync) {
            // Missing values read as empty strings, which login treats as absent.
            mToken = Utility.getSharedPrefrenceStringValue(mContext, VDISK_TOKEN_FOR_SYNC,"");
            mUserName = Utility.getSharedPrefrenceStringValue(mContext, VDISK_USERNAME_FOR_SYNC,"");
        } else {
            mToken = Utility.getSharedPrefrenceStringValue(mContext, VDISK_TOKEN,"");
            mUserName = Utility.getSharedPrefrenceStringValue(mContext, VDISK_USERNAME,"");
        }


    }

    @Override
    public void resetSetting(boolean sync) {
        if(sync) {
            Utility.removeSharedPrefrenceValue(mContext, VDISK_TOKEN_FOR_SYNC);
            Utility.removeSharedPrefrenceValue(mContext, VDISK_USERNAME_FOR_SYNC);
        } else {
            Utility.removeSharedPrefrenceValue(mContext, VDISK_TOKEN);
            Utility.removeSharedPrefrenceValue(mContext, VDISK_USERNAME);
        }
    }

    @Override
    public void saveSetting(boolean sync) {
        if(sync) {
            // Persisting the token lets the next getSetting and login take the token path.
            Utility.saveToSharedPrefrence(mContext, VDISK_TOKEN_FOR_SYNC, mToken);
            Utility.saveToSharedPrefrence(mContext, VDISK_USERNAME_FOR_SYNC, mUserName);
        } else {
            Utility.saveToSharedPrefrence(mContext, VDISK_TOKEN, mToken);
            Utility.saveToSharedPrefrence(mContext, VDISK_USERNAME, mUserName);
        }
    }

    @Override
    public void showOAuthUI(Activity activity, boolean isSync, int requestCode) {
        // Unlike the intent built in login, this one passes the stored user name, the caller's
        // isSync flag and the caller's requestCode.
        Intent intent = new Intent(activity, SetupSyncActivity.class);
        intent.putExtra("type", Sync.TYPE_VDISK);
        intent.putExtra("username", mUserName);
        intent.putExtra("isSync", isSync);
        intent.putExtra("justForAuth", true);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    public String getLastErrorMessage() {
        return mVDiskClient.getLastErrorMessage();
    }

    @Override
    public int getSyncType() {
        return Sync.TYPE_VDISK;
    }

    @Override
    public boolean isBind() {
        // The bound state is the database setting vdisk_binded, which bind and unBind write as "1"
        // or "0". It defaults to false when unset.
        return DB.getInstance(mContext).getBooleanSetting("vdisk_binded",false);
    }

    @Override
    public void bind() {
        DB.getInstance(mContext).updateSetting(
                "vdisk_binded", "1");

    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void unBind() {
        DB.getInstance(mContext).updateSetting(
                "vdisk_binded", "0");
    }



}
