package stubplugin;

import android.os.RemoteException;

import org.soltador.accountrecorder.sync.ILoginListener;
import org.soltador.accountrecorder.sync.ISyncService;
import org.soltador.accountrecorder.sync.SyncItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * SyncPluginService: stands in for the bound service of the Kuaipan and Baidu sync plug-in apps
 * (packages org.soltador.api.kuaipan and org.soltador.api.baidupcs, action <package>.BIND_SERVICE),
 * which are separate apps. It answers ISyncService and keeps in memory what it is given: backups by
 * key (with the time they were put, in seconds, and their size), the login and the saved setting.
 * The plug-in's own account screen is not part of this app: login() signs in as the user name given
 * to the constructor and answers from its own thread, as the plug-in does. The host's part (install the package, answer bindService with this
 * binder) is done by the launcher under Robolectric (AppRunner.installPlugins).
 */
public class SyncPluginService extends ISyncService.Stub {
    private final String mUserName;
    private boolean mLogin;
    private boolean mSaved;
    private int mLastError;
    private final LinkedHashMap<String, SyncItem> mItems = new LinkedHashMap<String, SyncItem>();

    public SyncPluginService(String userName) {
        mUserName = userName;
    }

    @Override
    public synchronized String getUserName() {
        return mLogin ? mUserName : null;
    }

    /** Like the plug-in, which signs in on its own, it answers later from another thread. */
    @Override
    public void login(final ILoginListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (SyncPluginService.this) {
                    mLogin = true;
                    mLastError = 0;
                }
                try {
                    listener.onLoginSuccess();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }, "sync-plugin").start();
    }

    @Override
    public synchronized List<SyncItem> getSyncItems() {
        ArrayList<SyncItem> list = new ArrayList<SyncItem>();
        for (SyncItem item : mItems.values()) {
            SyncItem copy = copy(item);
            copy.data = null;
            list.add(copy);
        }
        return list;
    }

    @Override
    public synchronized SyncItem getSyncItem(String key) {
        SyncItem item = find(key);
        return item == null ? null : copy(item);
    }

    @Override
    public synchronized boolean putSyncData(String key, String data) {
        if (!mLogin) {
            mLastError = -3;
            return false;
        }
        SyncItem item = new SyncItem();
        item.key = key;
        item.data = data;
        item.size = data.getBytes().length;
        item.timestamp = System.currentTimeMillis() / 1000;
        mItems.remove(key);
        mItems.put(key, item);
        mLastError = 0;
        return true;
    }

    /** An empty key gives the latest backup. */
    @Override
    public synchronized String getSyncData(String key) {
        SyncItem item = find(key);
        mLastError = item == null ? -2 : 0;
        return item == null ? null : item.data;
    }

    @Override
    public synchronized int getLastError() {
        return mLastError;
    }

    @Override
    public synchronized boolean deleteData(String key) {
        boolean found = mItems.remove(key) != null;
        mLastError = found ? 0 : -2;
        return found;
    }

    @Override
    public synchronized boolean autoLogin(String username) {
        mLogin = mSaved && mUserName.equals(username);
        return mLogin;
    }

    /** Reads the saved setting: signed in again if it was saved. */
    @Override
    public synchronized void getSetting(boolean isLogin) {
        mLogin = mSaved;
    }

    @Override
    public synchronized void resetSetting(boolean isLogin) {
        mSaved = false;
        mLogin = false;
    }

    @Override
    public synchronized void saveSetting(boolean isLogin) {
        mSaved = mLogin;
    }

    @Override
    public synchronized String getLastErrorMessage() {
        return mLastError == 0 ? "" : mLastError == -2 ? "备份不存在" : "没有登录";
    }

    private SyncItem find(String key) {
        if (key == null || key.length() == 0) {
            SyncItem last = null;
            for (SyncItem item : mItems.values()) {
                last = item;
            }
            return last;
        }
        return mItems.get(key);
    }

    private static SyncItem copy(SyncItem item) {
        SyncItem c = new SyncItem();
        c.key = item.key;
        c.data = item.data;
        c.size = item.size;
        c.timestamp = item.timestamp;
        return c;
    }
}
