/*
 * Common contract for the sync backends. Callers set credentials, then log in or auto-login with a
 * token, then read and write sync items or keyed string data. Most data calls can throw
 * OAuthInvalidTokenException, and failures are read back through getLastError and
 * getLastErrorMessage.
 */
package org.soltador.accountrecorder.sync;

import android.app.Activity;

import java.util.ArrayList;

import org.soltador.oauth.OAuthInvalidTokenException;

/**
 * 同步源(邮箱, 微盘, 插件网盘, 自有服务器)的公共接口
 */
public interface ISyncSource {
    public void setUserName(String name);

    public String getUserName();

    public void setPassword(String pwd);

    public String getPassword();

    /**
     * 登录, 结果同时通过listener通知(listener可为null)
     */
    public boolean login(ILoginListener listener) throws OAuthInvalidTokenException;

    /**
     * Logs in with a previously obtained token instead of the user name and password.
     */
    public boolean autoLogin(String token) throws OAuthInvalidTokenException;

    public void close();

    public ArrayList<SyncItem> getSyncItems() throws OAuthInvalidTokenException;

    public SyncItem getSyncItem(String key) throws OAuthInvalidTokenException;

    public boolean putSyncItem(SyncItem item) throws OAuthInvalidTokenException;

    public boolean putSyncData(String key, String data) throws OAuthInvalidTokenException;

    public String getSyncData(String key) throws OAuthInvalidTokenException;

    public boolean deleteData(String key) throws OAuthInvalidTokenException;

    /**
     * Error details of the most recent failed call.
     */
    public int getLastError();

    public String getLastErrorMessage();

    /**
     * 读取/清除/保存账号设置, isSync区分自动同步用的账号和备份用的账号
     */
    public void getSetting(boolean isSync);

    public void resetSetting(boolean isSync);

    public void saveSetting(boolean isSync);

    /**
     * 打开授权/登录界面
     */
    public void showOAuthUI(Activity activity, boolean isSync, int requestCode);

    /**
     * Identifies which backend this is.
     */
    public int getSyncType();
}
