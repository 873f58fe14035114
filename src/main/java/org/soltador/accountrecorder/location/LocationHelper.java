/*
 * Process-wide singleton that finds the device position and turns it into an address line. Each
 * getLocation call runs on its own thread. locate prefers the newest last-known fix from the
 * enabled providers if it is recent; otherwise it requests one update and blocks for up to
 * LOCATE_TIMEOUT. geocode converts the coordinates, and the results go into volatile fields
 * readable from any thread plus one message to the caller's Handler. destroyBMapManager cancels
 * requests still waiting and releases their blocked threads with no result.
 */
package org.soltador.accountrecorder.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 定位并解析地址(单例). 用系统的LocationManager取位置, Geocoder把经纬度转成地址文字.
 * getLocation在后台线程完成, 结果以 what=7, obj=地址(失败时为null) 的消息发给调用方的Handler.
 */
public class LocationHelper {
    private static final String TAG = "LocationHelper";
    /** 返回给Handler的消息号 */
    private static final int MSG_GET_ADDRESS = 7;
    /** 等待一次新定位的最长时间 */
    private static final long LOCATE_TIMEOUT = 20 * 1000;
    /** 最近位置超过这个时间就重新定位 */
    private static final long LOCATION_MAX_AGE = 10 * 60 * 1000;

    /**
     * Created on first getInstance call; the method is synchronized so only one instance is built.
     */
    private static LocationHelper sInstance;

    private Context mContext;
    /**
     * Volatile because worker threads write these fields while other threads read them through the
     * getters.
     */
    private volatile String mAddress;
    private volatile double mLatitude;
    private volatile double mLongitude;
    // 正在等待结果的定位请求, destroyBMapManager时取消
    private final List<LocationListener> mPendingListeners = new ArrayList<LocationListener>();

    private LocationHelper(Context context) {
        // The application context is kept, so the singleton does not hold on to the caller's
        // Activity.
        mContext = context.getApplicationContext();
    }

    public static synchronized LocationHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationHelper(context);
        }
        return sInstance;
    }

    /**
     * 最近一次解析出的地址, 还没有时为null
     */
    public String getAddress() {
        return mAddress;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * 异步定位, 完成后向handler发送 what=7 的消息, obj为地址(定位或解析失败时为null)
     */
    public void getLocation(final Handler handler) {
        // Each call starts a separate thread, so overlapping calls run independently and may
        // overwrite each other's fields.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String address = null;
                try {
                    Location location = locate();
                    if (location != null) {
                        // Coordinates are stored even if geocoding then fails, so they can be
                        // newer than mAddress.
                        mLatitude = location.getLatitude();
                        mLongitude = location.getLongitude();
                        address = geocode(location.getLatitude(), location.getLongitude());
                        // An empty lookup keeps the previous address instead of clearing it.
                        if (!TextUtils.isEmpty(address)) {
                            mAddress = address;
                        }
                    }
                } catch (Exception e) {
                    // 没有权限, 没有定位服务或网络错误
                    Log.w(TAG, "locate failed: " + e);
                }
                // Exactly one message is sent per call, even after an exception. It is delivered
                // on the Handler's own thread.
                handler.obtainMessage(MSG_GET_ADDRESS, TextUtils.isEmpty(address) ? null : address).sendToTarget();
            }
        }, "LocationHelper").start();
    }

    /**
     * 取消还在等待的定位请求(原先用于释放百度地图引擎)
     */
    public void destroyBMapManager() {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<LocationListener> listeners;
        synchronized (mPendingListeners) {
            // The list is copied under the lock and handled outside it, because locate's finally
            // block removes entries concurrently.
            listeners = new ArrayList<LocationListener>(mPendingListeners);
            mPendingListeners.clear();
        }
        for (LocationListener listener : listeners) {
            lm.removeUpdates(listener);
            // 让等待中的定位线程立即结束
            ((SingleLocationListener) listener).finish(null);
        }
    }

    /**
     * 先用不太旧的最近位置, 否则请求一次新定位并等待
     */
    private Location locate() throws InterruptedException {
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<String>();
        // Network is tried before GPS; the first enabled provider in this order serves a fresh
        // request.
        for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
            if (lm.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        // With no enabled provider, getLocation ends up sending a null address.
        if (providers.isEmpty()) {
            return null;
        }

        Location best = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            // Keeps the fix with the latest timestamp across providers.
            if (l != null && (best == null || l.getTime() > best.getTime())) {
                best = l;
            }
        }
        // Example: a 5-minute-old fix is returned directly; an 11-minute-old one triggers a fresh
        // request but remains the fallback.
        if (best != null && System.currentTimeMillis() - best.getTime() < LOCATION_MAX_AGE) {
            return best;
        }

        // 请求一次新定位, 回调在单独的线程里
        HandlerThread thread = new HandlerThread("LocationHelper-looper");
        thread.start();
        SingleLocationListener listener = new SingleLocationListener();
        synchronized (mPendingListeners) {
            mPendingListeners.add(listener);
        }
        try {
            lm.requestSingleUpdate(providers.get(0), listener, thread.getLooper());
            // Blocks the worker for up to 20 s; on timeout the result is null and the older fix
            // stays in best.
            Location fresh = listener.await(LOCATE_TIMEOUT);
            if (fresh != null) {
                best = fresh;
            }
        } finally {
            lm.removeUpdates(listener);
            synchronized (mPendingListeners) {
                mPendingListeners.remove(listener);
            }
            thread.quit();
        }
        return best;
    }

    /**
     * 经纬度转地址文字, 失败返回null
     */
    private String geocode(double latitude, double longitude) {
        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            // Asks for at most one result and uses only its first address line; any exception
            // becomes null.
            List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
            if (list == null || list.isEmpty()) {
                return null;
            }
            return list.get(0).getAddressLine(0);
        } catch (Exception e) {
            Log.w(TAG, "geocode failed: " + e);
            return null;
        }
    }

    /**
     * 等待一次定位结果
     */
    private static class SingleLocationListener implements LocationListener {
        /**
         * A count of 1 means only the first finish call releases the waiter and sets the location.
         */
        private final CountDownLatch mLatch = new CountDownLatch(1);
        private volatile Location mLocation;

        void finish(Location location) {
            // Later calls after release are ignored, so the first result or cancellation wins.
            if (mLatch.getCount() > 0) {
                mLocation = location;
                mLatch.countDown();
            }
        }

        Location await(long timeout) throws InterruptedException {
            mLatch.await(timeout, TimeUnit.MILLISECONDS);
            // Returns null when the wait timed out with no result.
            return mLocation;
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Turning the provider off ends the wait with no location.
            finish(null);
        }
    }
}
