/*
 * Gives the app one remote folder, named by DIR_NAME, directly under the root directory. It wraps
 * a single VDiskAPI, so token, dologid and error state live there. login gets a token and then
 * confirms it with keepToken, while autoLogin only confirms a token set through setToken.
 * createDir or hasDir must succeed before listDir and uploadFile, since both use mDirID, which is
 * 0 until hasDir finds the folder.
 */
package org.soltador.api.sinavdisk;

import java.util.ArrayList;

public class VDiskClient {

    private static final String DIR_NAME = "我的账本";
    private static VDiskClient sInstance = null;

    private VDiskAPI mVDiskAPI;
    /**
     * Set only by a successful hasDir; it stays 0 until then.
     */
    private long mDirID;

    /**
     * Returns one shared instance, created on first call; newInstance instead gives a separate
     * client with its own token and error state.
     */
    public static VDiskClient getInstance() {
        if(sInstance == null) {
            sInstance = new VDiskClient();
        }
        return sInstance;
    }

    public static VDiskClient newInstance() {
        return new VDiskClient();
    }

    private VDiskClient() {
        mVDiskAPI = new VDiskAPI();
    }

    public int getLastError() {
        return mVDiskAPI.getErrorCode();
    }

    public String getLastErrorMessage() {
        return mVDiskAPI.getErrorMessage();
    }

    public String getToken() {
        return mVDiskAPI.getToken();
    }

    public void setToken(String token) {
        mVDiskAPI.setToken(token);
    }

    public boolean autoLogin() {
        boolean autoLoginSuccess = mVDiskAPI.keepToken();
        return autoLoginSuccess;
    }

    public boolean login(String account, String password, boolean userWeibo) {
        boolean isGetTokenOk = mVDiskAPI.getToken(account, password, userWeibo);
        if(isGetTokenOk) {
            boolean loginSuccess = mVDiskAPI.keepToken();
            return loginSuccess;
        }
        return false;
    }

    public ArrayList<VDiskInfo> listDir () {
        ArrayList<VDiskInfo> list = mVDiskAPI.listDir(mDirID);
        return list;
    }

    public boolean createDir() {
        // hasDir runs only when creation reports success, which includes the already-exists code
        // 6, and it is needed to fill in mDirID.
        return mVDiskAPI.createDir(0, DIR_NAME) && hasDir();
    }

    public boolean hasDir() {

        boolean result = false;
        // /我的账本/
        long dir_id = mVDiskAPI.getDirID("/" + DIR_NAME + "/");
        if(-1 != dir_id) {
            result = true;
            mDirID = dir_id;
        }
        return result;
    }

    public boolean deleteFile(long fid) {
        return mVDiskAPI.deleteFile(fid);
    }

    public String downloadFile(String url) {
        return mVDiskAPI.downloadFile(url);
    }

    public boolean uploadFile(String path) {
        boolean result;
        result = mVDiskAPI.uploadFile(mDirID, path);
        return result;
    }

    public VDiskFileInfo getFileInfo(long fid) {
        return mVDiskAPI.getFileInfo(fid);
    }

}
