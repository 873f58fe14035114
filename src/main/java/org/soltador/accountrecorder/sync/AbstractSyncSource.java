/*
 * Base class for sync backends that stores the credentials, the error fields and a login flag.
 * Subclasses report a login outcome through notifyLoginResult, which sets the flag on success, and
 * isLogin exposes it; nothing here resets it to false. The static factories map Sync type
 * constants to concrete sources and return null for an unmatched type. createSyncConfig builds the
 * Bundle that createSyncSource reads.
 */
package org.soltador.accountrecorder.sync;

import android.content.Context;
import android.os.Bundle;

import org.soltador.accountrecorder.PluginHelper;

public abstract class AbstractSyncSource implements ISyncSource {
    protected Context mContext;
    protected String mUserName = "";
    protected String mPassword = "";
    protected int mErrorCode = 0;
    protected String mLastErrorMsg = "";
    protected boolean mIsLogin = false;

    public AbstractSyncSource(Context context) {
        mContext = context;
    }

    @Override
    public void setUserName(String name) {
        mUserName = name;
    }

    @Override
    public String getUserName() {
        return mUserName;
    }

    @Override
    public void setPassword(String pwd) {
        mPassword = pwd;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    /**
     * mIsLogin is set only when a listener is given and ret is true. It is set before the
     * callback, so it stays true even if onLoginSuccess throws. Exceptions thrown by a listener
     * are printed and not rethrown.
     */
    protected void notifyLoginResult(ILoginListener listener, boolean ret, String msg) {
        try {
            if (listener != null) {
                if (ret) {
                    mIsLogin = true;
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFailure(msg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys written here are the ones createSyncSource reads back.
     */
    public static Bundle createSyncConfig(String username, String password) {
        Bundle data = new Bundle();
        data.putString("username", username);
        data.putString("password", password);
        return data;
    }

    /**
     * create with default sync source, but no userName/password
     */
    public static ISyncSource createDefaultSyncSource(Context context, int type) {
        // Stays null for any type not matched below.
        ISyncSource source = null;
        if (type == Sync.TYPE_EMAIL) {
            source = new Mail(context);
        } else if (type == Sync.TYPE_VDISK) {
            VDiskSyncSource vdisk = new VDiskSyncSource(context);
            source = vdisk;
            vdisk.setToken("");
        } else if (type == Sync.TYPE_KUAIPAN) {
            // The two plugin-backed sources differ only in their bind action string and plugin
            // constant, and the type is passed through.
            source = new PluginSyncSource(context, "org.soltador.api.kuaipan.BIND_SERVICE", PluginHelper.KUAIPAN_PLUGIN, type);
        } else if (type == Sync.TYPE_BAIDU) {
            source = new PluginSyncSource(context, "org.soltador.api.baidupcs.BIND_SERVICE", PluginHelper.BAIDUPCS_PLUGIN, type);
        } else if (type == Sync.TYPE_WDZB) {
            source = new WDZBSyncSource(context);
        }
        return source;
    }

    /**
     * create sync source with user info
     *
     * @param data    : see {@link #createSyncConfig(String, String)}
     */
    public static ISyncSource createSyncSource(Context context, int type, Bundle data) {
        ISyncSource source = null;
        // Missing keys fall back to empty strings. data itself must not be null.
        String username = data.getString("username", "");
        String password = data.getString("password", "");
        if (type == Sync.TYPE_EMAIL) {
            Mail mail = new Mail(context);
            source = mail;
            mail.setUserName(username);
            mail.setPassword(password);
        } else if (type == Sync.TYPE_VDISK) {
            VDiskSyncSource vdisk = new VDiskSyncSource(context);
            source = vdisk;
            vdisk.setUserName(username);
            vdisk.setPassword(password);
            // createSyncConfig never sets this key, so it is true unless the caller adds it to the
            // Bundle.
            boolean isUserWeibo = data.getBoolean("use_weibo", true);
            vdisk.setUseWeibo(isUserWeibo);
            vdisk.setToken("");
        } else if (type == Sync.TYPE_KUAIPAN) {
            // These three types ignore the username and password in data and are built the same
            // way as in createDefaultSyncSource.
            source = new PluginSyncSource(context, "org.soltador.api.kuaipan.BIND_SERVICE", PluginHelper.KUAIPAN_PLUGIN, type);
        } else if (type == Sync.TYPE_BAIDU) {
            source = new PluginSyncSource(context, "org.soltador.api.baidupcs.BIND_SERVICE", PluginHelper.BAIDUPCS_PLUGIN, type);
        } else if (type == Sync.TYPE_WDZB) {
            source = new WDZBSyncSource(context);
        }
        return source;
    }

    public boolean isLogin() {
        return mIsLogin;
    }
}
