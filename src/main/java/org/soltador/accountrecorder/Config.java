/*
 * Reads feature flags for ads, credits, sync and debug from integer and boolean resources. It then
 * looks up the channel string in the application's meta-data and maps it to one of the MARKET_
 * constants, which can also override the credit-display flag. getIntance creates a single shared
 * instance lazily. The getters only read values fixed at construction, except isShowCredit, which
 * also checks a stored preference, and isDebug, which shows a toast as a side effect.
 */
package org.soltador.accountrecorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

/**
 *  功能描述:
 *      自动配置，本类起着多种功能
 *      1.提供开关功能，广告，积分墙功能
 *      2.提供第三方市场支持
 */
public class Config {

    /**
     * Market ids stored in mChannel. 0 is also the field's initial value, so mChannel holds it
     * whenever the channel lookup throws.
     */
    public static final int MARKET_MEIZU = 0;
    public static final int MARKET_XIAOMI = 1;
    public static final int MARKET_APPCHINA = 2;
    public static final int MARKET_GFAN = 3;
    public static final int MARKET_TENCENT = 4;
    public static final int MARKET_HIAPK = 5;
    public static final int MARKET_ANZHI = 6;
    public static final int MARKET_HUAWEI = 7;
    public static final int MARKET_NDUO = 8;

    /**
     * Used for the "update" channel and for any channel string not matched below.
     */
    public static final int MARKET_OTHER = -1;

    /**
     * The integer flags treat exactly 1 as enabled. The constructor replaces every one of these
     * initial values with a resource value.
     */
    private int enable_ad = 1;
    private int enable_credit = 0;
    private int show_credit = 1;
    private int enalbe_sync = 0;
    private boolean is_debug = true;
    private int mChannel = 0;

    private static Config sIntance = null;
    Context mContext;

    private Config(Context context) {
        mContext = context;
        Resources resources = mContext.getResources();
        enable_ad = resources.getInteger(R.integer.enable_ad);
        enable_credit = resources.getInteger(R.integer.enable_credit);
        enalbe_sync = resources.getInteger(R.integer.enable_sync);
        show_credit = resources.getInteger(R.integer.show_credit);
        is_debug = resources.getBoolean(R.bool.debug);

        // Any failure in the lookup, such as missing meta-data or a null channel string making
        // equals throw, is caught and printed. That leaves mChannel at 0 and show_credit at its
        // resource value.
        try {
            ComponentName cn = new ComponentName(context, AccountRecorderApplication.class);
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            String channel = info.metaData.getString("UMENG_CHANNEL");
            Log.v("Config", "channel=" + channel);

            // Each branch, including the final else, sets both mChannel and show_credit, so the
            // resource value of show_credit survives only when this lookup fails.
            if (channel.equals("meizu")) {
                show_credit = 1;
                mChannel = MARKET_MEIZU;
            } else if (channel.equals("xiaomi")) {
                show_credit = 1;
                mChannel = MARKET_XIAOMI;
            } else if (channel.equals("appchina")) {
                show_credit = 1;
                mChannel = MARKET_APPCHINA;
            } else if (channel.equals("gfan")) {
                show_credit = 1;
                mChannel = MARKET_GFAN;
            } else if (channel.equals("hiapk")) {
                show_credit = 0;
                mChannel = MARKET_HIAPK;
            } else if (channel.equals("anzhi")) {
                show_credit = 0;
                mChannel = MARKET_ANZHI;
            } else if (channel.equals("tencent")) {
                show_credit = 1;
                mChannel = MARKET_TENCENT;
            } else if (channel.equals("nduo")) {
                show_credit = 0;
                mChannel = MARKET_NDUO;
            } else if (channel.equals("update")) {
                show_credit = 1;
                mChannel = MARKET_OTHER; //回退为默认市场
            } else {
                show_credit = 0;
                mChannel = MARKET_OTHER;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Not synchronised. The instance keeps the Context given on the first call and ignores
     * contexts passed later.
     */
    public static Config getIntance(Context context) {
        if (null == sIntance) {
            sIntance = new Config(context);
        }
        return sIntance;
    }

    public boolean isAdEnabled() {
        return enable_ad == 1 ? true : false;
    }
    public boolean isCreditEnabled() {
        return enable_credit == 1 ? true : false;
    }
    public boolean isSyncEnabled() {
        return enalbe_sync == 1 ? true : false;
    }
    /**
     * Credits show when the flag is 1 or when the stored addCount preference reaches 5. With the
     * flag at 0, a count of 4 gives false and a count of 5 gives true.
     */
    public boolean isShowCredit() {
        boolean ret = false;
        ret = show_credit == 1 ? true : false;
        int count = Utility.getSharedPrefrenceIntValue(mContext, "addCount", 0);
        if (ret || count >= 5) { //5次以上添加则显示
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }
    /**
     * Each call while debug is on shows a toast, so repeated calls show repeated toasts.
     */
    public boolean isDebug() {
        if (is_debug) {
            Toast.makeText(mContext, "您在测试环境！", Toast.LENGTH_SHORT).show();
        }
        return is_debug;
    }
    public int getChannel() {
        return this.mChannel;
    }
    /**
     * Reads the channel again through the application context rather than mContext. Any exception
     * returns the empty initial value, while a missing key returns what Bundle.getString gives for
     * an absent key, which is null.
     */
    public String getChannelName() {
        String channel = "";
        try{
            Context context = AccountRecorderApplication.getContext();
            ComponentName cn = new ComponentName(context, AccountRecorderApplication.class);
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            channel = info.metaData.getString("UMENG_CHANNEL");
        } catch (Exception e) {

        }
        return channel;
    }
}
