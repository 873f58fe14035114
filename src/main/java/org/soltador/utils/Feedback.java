/*
 * Thin wrappers that report user and app events through the MobclickAgent analytics library, so
 * callers only pick the method. All but feedbackonItemChecked send a fixed event id with one label
 * string, such as a plugin name, view name, ad id or sync result.
 */
package org.soltador.utils;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class Feedback {
    public static void feedbackEnablePluginEvent(Context context, String pluginName) {
        MobclickAgent.onEvent(context, "enable_plugin", pluginName);
    }

    public static void feedbackEnableSyncEvent(Context context, int syncType) {
        // The int sync type is sent as its decimal string, so 2 becomes "2".
        MobclickAgent.onEvent(context, "enable_sync", String.valueOf(syncType));
    }

    public static void feedbackLauchPlugin(Context context, String pluginName) {
        MobclickAgent.onEvent(context, "click_plugin", pluginName);
    }

    public static void feedbackExportEvent(Context context, String type) {
        MobclickAgent.onEvent(context, "export", type);
    }

    public static void feedbackClick(Context context, String viewName) {
        MobclickAgent.onEvent(context, "click", viewName);
    }

    public static void feedbackOpen(Context context, String viewName) {
        MobclickAgent.onEvent(context, "open", viewName);
    }

    public static void feedbackOnItemClick(Context context, String viewName) {
        MobclickAgent.onEvent(context, "onItemClick", viewName);
    }

    public static void feedbackOnMenuClick(Context context, String viewName) {
        MobclickAgent.onEvent(context, "onMenuClick", viewName);
    }

    /**
     * Unlike the other methods, the view name itself is the event id and the int value is passed
     * as the third argument.
     */
    public static void feedbackonItemChecked(Context context, String viewName, int value) {
        MobclickAgent.onEvent(context, viewName, value);
    }

    public static void feedbackAdConfigChange(Context context, String adConfig) {
        MobclickAgent.onEvent(context, "ad_config_change", adConfig);
    }

    /**
     * Success and failure go to separate event ids, each labelled with the ad id.
     */
    public static void feedbackAdDownloadSuccess(Context context, String adId) {
        MobclickAgent.onEvent(context, "ad_download_success", adId);
    }

    public static void feedbackAdDownloadFailure(Context context, String adId) {
        MobclickAgent.onEvent(context, "ad_download_failure", adId);
    }

    public static void feedbackStartSync(Context context, String syncData) {
        MobclickAgent.onEvent(context, "sync", syncData);
    }

    public static void feedbackSyncResult(Context context, String result) {
        MobclickAgent.onEvent(context, "sync_result", result);
    }

}
