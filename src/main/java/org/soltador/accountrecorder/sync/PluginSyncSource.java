/*
 * Wraps a sync service that lives in another package and is reached with bindService, so the rest
 * of the sync code can use it as a sync source. checkSyncService binds when needed and blocks on
 * mLock until onServiceConnected stores the ISyncService proxy or the bind fails. login runs
 * checkSyncService, calls the remote login with the mLoginListener stub, and waits on the same
 * lock until that stub reports an answer. The data and settings methods forward single calls to
 * the proxy, and the data calls turn any failure into OAuthInvalidTokenException. A separate
 * "binded" flag for the TYPE_KUAIPAN and TYPE_BAIDU types is stored locally, in DB settings or in
 * shared preferences.
 */
package org.soltador.accountrecorder.sync;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.oauth.OAuthInvalidTokenException;

/**
 * This class using for get remote sync service's binder
 */
public class PluginSyncSource extends AbstractSyncSource implements IBackupHelper{

    /**
     * Proxy to the remote service. onServiceConnected sets it, and onServiceDisconnected and
     * close() clear it; checkSyncService and login treat null as not connected. Most forwarding
     * methods do not connect first, so they need an earlier checkSyncService, login or getSetting.
     */
    ISyncService mSyncService;
    /**
     * Intent action and target package used by getSyncService. The one-argument constructor leaves
     * both null.
     */
    String mAction;
    String mPkg;
    /**
     * Sync type constant. It chooses which flag store isBind, bind and unBind use, and getSyncType
     * returns it.
     */
    int mType;
    /**
     * Result of the last bindService call; cleared by close() once the binding is released.
     */
    boolean mBound;
    /**
     * Monitor for waiting on the binder and the login answer. Both connection callbacks and both
     * login callbacks call notifyAll on it; checkSyncService and login wait on it.
     */
    Object mLock = new Object();
    Object mPlugObject;
    /**
     * Caller's listener from the last login(). The internal stub forwards each answer to it before
     * waking the waiter, so showOAuthUI answers also reach it.
     */
    ILoginListener mOutterListener;

    Handler mHandler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
        }

    };

    /**
     * The platform delivers these callbacks on the main thread. Each one publishes the proxy state
     * and wakes every thread waiting on mLock.
     */
    ServiceConnection mServiceConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The proxy is stored before the lock is taken. The waiter only checks it after
            // regaining the monitor, so it sees the new value.
            mSyncService = ISyncService.Stub.asInterface(service);
            Log.w("PluginSyncSource", "onServiceConnected");
            synchronized (mLock) {
                try {
                    mLock.notifyAll();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A disconnect also wakes waiters, but checkSyncService keeps waiting because it only
            // leaves its loop once the binder is non-null or the bind has failed.
            mSyncService = null;
            synchronized (mLock) {
                try {
                    mLock.notifyAll();
                } catch (Exception e) {
                }
            }
        }

    };



    /**
     * The project argument is stored as the package that the bind intent targets. Nothing is bound
     * until checkSyncService runs.
     */
    public PluginSyncSource(Context context, String action, String project, int type) {
        super(context);
        mAction = action;
        mPkg = project;
        mType = type;
    }

    /**
     * Action, package and type stay at their defaults, so getSyncType reports 0, which is
     * Sync.TYPE_EMAIL.
     */
    public PluginSyncSource(Context context) {
        super(context);
    }

    /***
     * Binds the sync service given by action and package
     */
    public void getSyncService() {
        Intent intent = new Intent(mAction);
        // Setting the package makes the intent explicit, so only a service in that package can
        // match.
        intent.setPackage(mPkg);
        // When no service matches, bindService returns false. The false mBound then lets
        // checkSyncService stop waiting instead of blocking.
        mBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public String getUserName() {
        // Only RemoteException is caught, so a call made before the proxy is connected throws
        // rather than returning null.
        String ret = null;
        try {
            ret = mSyncService.getUserName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Blocks the calling thread until the remote binder is connected, unless binding fails. Connection callbacks are
     * delivered on the main thread, so calling this there waits forever.
     */
    public void checkSyncService() {
        // checkSyncService holds the lock while binding and checking. wait() releases it, so the
        // connection callbacks can take mLock and notify. login calls this while already holding
        // mLock, and the monitor is re-entered.
        synchronized(mLock) {
            if(mSyncService == null) {
                getSyncService();
            }
            try {
                // The loop guards against spurious wakeups and against the wakeup from
                // onServiceDisconnected. It ends on connection or when the bind has failed.
                while(mSyncService == null && mBound) {
                    mLock.wait();
                }
            } catch (Exception e) {
                // An interrupt ends the wait with the proxy possibly still null, and callers check
                // for that.
                e.printStackTrace();
            }
        }
    }

    /**
     * Set to true by either callback of mLoginListener once the listener given to login() has run.
     * login() keeps waiting while it is false and the service stays connected.
     */
    boolean mIsLoginResponse = false;

    /**
     * The remote service calls this stub. It records the outcome in mIsLogin, forwards it to the
     * caller's listener, and then signals login() through mIsLoginResponse.
     */
    ILoginListener mLoginListener = new ILoginListener.Stub() {

        @Override
        public void onLoginSuccess() {
            // mIsLogin is written before the locked publish below, so a login() that wakes from
            // that publish reads the matching result.
            mIsLogin = true;
            Log.w("PluginSyncSource", "onLoginSuccess");
            if(mOutterListener != null) {
                try {
                    mOutterListener.onLoginSuccess();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // Setting the flag and notifying under mLock means a login() between its check and its
            // wait cannot miss the answer.
            synchronized (mLock) { mIsLoginResponse = true; mLock.notifyAll(); }
        }

        @Override
        public void onLoginFailure(String message) {
            mIsLogin = false;
            Log.w("PluginSyncSource", "onLoginFailure");
            if(mOutterListener != null) {
                try {
                    mOutterListener.onLoginFailure(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            synchronized (mLock) { mIsLoginResponse = true; mLock.notifyAll(); }
        }

    };

    @Override
    public boolean login(ILoginListener listener) {
        boolean ret = false;
        // Stored before the remote call so the stub can forward an answer that arrives at once.
        mOutterListener = listener;
        synchronized (mLock) {
            checkSyncService();
            if(mSyncService == null) {
                return false;
            }
            try {
                // Clearing the flag first keeps an older answer from ending this wait. A callback
                // that arrives now blocks on mLock until wait() releases it.
                mIsLoginResponse = false;
                mSyncService.login(mLoginListener);
                // The loop ends on an answer or when the proxy is cleared by a disconnect.
                while(mIsLoginResponse == false && mSyncService != null) {
                    mLock.wait();
                }
                ret = mIsLoginResponse && mIsLogin;
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ret;

    }
    @Override
    public void close() {
        // Without a successful bind there is nothing to unbind.
        if(mBound) {
            mContext.unbindService(mServiceConnection);
            mBound = false;
            // With the proxy cleared, the next checkSyncService binds again.
            mSyncService = null;
        }
    }

    @Override
    public ArrayList<SyncItem> getSyncItems()
            throws OAuthInvalidTokenException {
        ArrayList<SyncItem> ret = null;
        try {
            ret = (ArrayList<SyncItem>) mSyncService.getSyncItems();
        } catch (Exception e) {
            // Any failure maps to the token exception, including a call made with no proxy.
            throw new OAuthInvalidTokenException(e.getMessage());
        }
        return ret;
    }

    @Override
    public SyncItem getSyncItem(String key)
            throws OAuthInvalidTokenException {
        SyncItem ret = null;
        try {
            ret = mSyncService.getSyncItem(key);
        } catch (Exception e) {
            throw new OAuthInvalidTokenException(e.getMessage());
        }
        return ret;
    }

    @Override
    public boolean putSyncItem(SyncItem data)
            throws OAuthInvalidTokenException {
        return false;
    }

    @Override
    public boolean putSyncData(String key, String data)
            throws OAuthInvalidTokenException {
        boolean ret = false;
        try {
            // Writes, reads and deletes all pass the key unchanged.
            ret = mSyncService.putSyncData(key, data);
        } catch (Exception e) {
            e.printStackTrace();
            throw new OAuthInvalidTokenException(e.getMessage());
        }
        return ret;
    }

    @Override
    public String getSyncData(String key)
            throws OAuthInvalidTokenException {
        String ret = null;
        try {
            ret = mSyncService.getSyncData(key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new OAuthInvalidTokenException(e.getMessage());
        }
        return ret;
    }

    @Override
    public int getLastError() {
        // Any failure, including a missing proxy, yields 0.
        int ret = 0;
        try {
            ret = mSyncService.getLastError();
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public boolean deleteData(String key)
            throws OAuthInvalidTokenException {
        boolean ret = false;
        try {
            ret = mSyncService.deleteData(key);
        } catch (Exception e) {
            e.printStackTrace();
            throw new OAuthInvalidTokenException(e.getMessage());
        }
        return ret;
    }

    @Override
    public boolean autoLogin(String username)
            throws OAuthInvalidTokenException {
        boolean ret = false;
        try {
            // Only RemoteException is converted to the token exception.
            ret = mSyncService.autoLogin(username);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new OAuthInvalidTokenException(e.getMessage());
        }
        return ret;
    }

    @Override
    public void getSetting(boolean isLogin) {
        try {
            // This settings call connects first. It can block until the service connects, and it
            // waits forever on the main thread. Every failure is ignored.
            checkSyncService();
            mSyncService.getSetting(isLogin);
        } catch (Exception e) {

        }
    }

    @Override
    public void resetSetting(boolean isLogin) {
        try {
            // No connection attempt is made here. Errors, including a missing proxy, are printed
            // and then ignored.
            mSyncService.resetSetting(isLogin);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveSetting(boolean isLogin) {
        try {
            // Needs a proxy from an earlier connection, and failures are ignored silently.
            mSyncService.saveSetting(isLogin);
        } catch (Exception e) {

        }
    }

    @Override
    public void showOAuthUI(Activity activity, boolean isAutoLogin,
            int requestCode) {
        try {
            mIsLoginResponse = false;
            mIsLogin = false;
            // The activity, auto-login flag and request code are not used. Remote login starts
            // without waiting; its answer comes through mLoginListener and is forwarded to the
            // listener from the last login().
            mSyncService.login(mLoginListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getLastErrorMessage() {
        String ret = null;
        try {
            ret = mSyncService.getLastErrorMessage();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    @Override
    public int getSyncType() {
        return mType;
    }

    @Override
    public boolean isBind() {
        boolean ret = false;
        // Each type keeps its flag in a different store. Any other type reports false.
        if(mType == Sync.TYPE_KUAIPAN) {
            DB db = DB.getInstance(mContext);
            ret = db.getBooleanSetting("kuaipan_binded", false);
        } else if(mType == Sync.TYPE_BAIDU) {
            ret = Utility.getSharedPrefrenceBooleanValue(mContext,
                    "baidu_binded", false);
        }
        return ret;
    }

    @Override
    public void bind() {
        if(mType == Sync.TYPE_KUAIPAN) {
            DB db = DB.getInstance(mContext);
            // The DB store holds "1"/"0", while the preference store holds a boolean.
            db.updateSetting("kuaipan_binded", "1");
        } else if(mType == Sync.TYPE_BAIDU) {
            Utility.saveToSharedPrefrence(mContext, "baidu_binded", true);
        }
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public void unBind() {
        if(mType == Sync.TYPE_KUAIPAN) {
            DB db = DB.getInstance(mContext);
            db.updateSetting("kuaipan_binded", "0");
        } else if(mType == Sync.TYPE_BAIDU) {
            Utility.saveToSharedPrefrence(mContext, "baidu_binded", false);
        }
    }




}
