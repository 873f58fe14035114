/*
 * Drives a grid of plugins for a host activity. It fills a GridView from the list PluginHelper
 * builds, and on a tap it opens, uninstalls or offers to download a plugin. It also keeps the grid
 * current as packages change. A main-looper Handler carries progress and failure signals from the
 * download worker thread back to the UI. The constructor registers a package broadcast receiver,
 * so the owner must call onActivityDestroy once to unregister it. The adapter and the progress
 * dialog are shared by the listeners, the handler and the receiver.
 */
package org.soltador.accountrecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.umeng.common.net.a;

import java.util.ArrayList;

import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.ui.PluginAdapter;
import org.soltador.accountrecorder.ui.WebBrowserActivity;
import org.soltador.utils.Feedback;

public class PluginsGridHelper {

    /**
     * Only stored and returned here through setNeedFresh and needRefresh; callers decide what it
     * triggers.
     */
    protected boolean mNeedRefresh = false;
    protected PluginAdapter mPluginAdapter;
    protected Activity mActivity;
    /**
     * A new dialog is created for each message 0 and cancelled on message 1 or 2, all on the main
     * thread.
     */
    ProgressDialog mProgressDialog;
    PackageInstallReceiver mPackageInstallReceiver = new PackageInstallReceiver();

    public PluginsGridHelper(Activity activity) {
        mActivity = activity;
        // Package added, replaced and removed broadcasts carry a package: URI, so the "package"
        // data scheme is needed for them to match this filter.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        intentFilter.addDataScheme("package");
        mActivity.registerReceiver(mPackageInstallReceiver, intentFilter);
    }

    public void setNeedFresh(boolean needFresh) {
        mNeedRefresh = needFresh;
    }

    public boolean needRefresh() {
        return mNeedRefresh;
    }

    /**
     * Bound to the main looper so the worker thread can reach the UI: 0 shows the progress dialog,
     * 1 cancels it, and 2 shows a failure toast and cancels it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    //start get plugin info.
                    mProgressDialog = new ProgressDialog(mActivity);
                    mProgressDialog.setMessage("正在获取插件信息...");
                    mProgressDialog.show();
                    break;
                case 1:
                    //download plug
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                    break;
                case 2:
                    //no download url found.
                    Toast.makeText(mActivity, "下载失败",
                            Toast.LENGTH_LONG).show();
                    if (mProgressDialog != null)
                        mProgressDialog.cancel();
                    break;
            }
        }

    };

    /**
     * A long press uninstalls an enabled plugin unless it is the host app itself. Returning true
     * consumes the press so the ordinary click does not also fire; false lets a disabled or host
     * item fall through.
     */
    AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            Plugin plug = mPluginAdapter.getItem(position);
            if (plug.enabled && !plug.pkgName.equals(mActivity.getPackageName())) {
                //uninstall
                PluginHelper.uninstallAPK(mActivity, plug.pkgName);
                return true;
            }
            return false;
        }

    };

    AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final Plugin plugin = mPluginAdapter.getItem(position);
            if (plugin.enabled) {
                // A non-empty jumpUrl opens in WebBrowserActivity, passed both as the "url" extra
                // and as intent data. Otherwise the plugin activity is started for a result with
                // request code Utility.REQUEST_GET_PRODUCT_INFO.
                if (!TextUtils.isEmpty(plugin.jumpUrl)) {
                    Intent intent = new Intent(mActivity, WebBrowserActivity.class);
                    intent.putExtra("url", plugin.jumpUrl);
                    intent.setData(Uri.parse(plugin.jumpUrl));
                    mActivity.startActivity(intent);
                } else {
                    // Extras are created lazily and then kept on the plugin, so the "from" marker
                    // is written into the same Bundle on every launch.
                    if (plugin.extras == null) {
                        plugin.extras = new Bundle();
                    }
                    plugin.extras.putString("from", "PluginApps");
                    PluginHelper.startPluginActivityFromResult(mActivity, plugin,
                            plugin.extras, Utility.REQUEST_GET_PRODUCT_INFO);
                }
                // Reports the package name, falling back to the display name when the package name
                // is empty or is the host app's own. For example, an item whose pkgName equals
                // mActivity.getPackageName() reports plugin.name.
                String name = plugin.pkgName;
                if (TextUtils.isEmpty(name)) {
                    name = plugin.name;
                } else {
                    if (name.equals(mActivity.getPackageName())) {
                        name = plugin.name;
                    }
                }
                Feedback.feedbackLauchPlugin(mActivity, name);
            } else {
                // A disabled plugin gets a confirmation dialog. On OK, with a network, message 0
                // is queued before the worker starts, so the dialog exists before message 1 or 2
                // from tryDownloadPlugin is handled.
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!Utility.isNetworkAvailable(mActivity)) {
                            Toast.makeText(mActivity, "您的网络不可用，请检查网络！", Toast.LENGTH_LONG).show();
                        } else {
                            mHandler.sendEmptyMessage(0);
                            // the download URL may come from the cloud disk: not on the UI thread
                            new Thread(new Runnable() {
                                public void run() {
                                    tryDownloadPlugin(plugin);
                                }
                            }).start();
                        }
                    }
                };
                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                Utility.showPluginAlertDialog(mActivity, plugin, okListener, cancelListener);
            }
        }
    };

    /**
     * Runs on the worker thread because getDownloadUrl may block. Message 1 and the posted
     * runnable enter the same main-thread queue in that order, so the dialog is cancelled before
     * the toast shows and a is built from the plugin name and URL. An empty or null URL sends 2
     * instead.
     */
    protected void tryDownloadPlugin(final Plugin plugin) {
        final String downloadUrl = PluginHelper.getDownloadUrl(plugin);
        if (!TextUtils.isEmpty(downloadUrl)) {
            mHandler.sendEmptyMessage(1);
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(mActivity, "开始下载...", Toast.LENGTH_LONG).show();
                    a update = new a(mActivity, "update", plugin.name, downloadUrl, null);
                    update.a();
                }
            });
        } else {
            mHandler.sendEmptyMessage(2);
        }
    }

    /**
     * The adapter is built only on the first call and reused afterwards. Listeners and adapter are
     * bound only when it holds at least one item, so an empty plugin list leaves the grid
     * untouched.
     */
    public void initPluginListView(Context context, GridView appList) {
        final PluginHelper helper = PluginHelper.getInstance(context);
        ArrayList<Plugin> list = helper.buildPlugins(context);
        if (mPluginAdapter == null)
            mPluginAdapter = new PluginAdapter(context, list);
        if (mPluginAdapter != null && mPluginAdapter.getCount() > 0) {
            appList.setOnItemClickListener(mItemClickListener);
            appList.setAdapter(mPluginAdapter);
            appList.setOnItemLongClickListener(mItemLongClickListener);
            mPluginAdapter.notifyDataSetChanged();
            appList.requestLayout();
        }
    }

    /**
     * Repaints the grid from the adapter's current plugin states; does nothing before
     * initPluginListView has created the adapter.
     */
    public void onActivityResume() {
        if (mPluginAdapter != null) {
            mPluginAdapter.notifyDataSetChanged();
        }
    }

    public void onActivityPause() {
    }

    /**
     * Pairs with the registration in the constructor; unregisterReceiver throws
     * IllegalArgumentException if the receiver was already removed.
     */
    public void onActivityDestroy() {
        mActivity.unregisterReceiver(mPackageInstallReceiver);
    }

    /**
     * Updates the enabled state of the shown plugins whenever a package other than the host app is
     * added, replaced or removed.
     */
    class PackageInstallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // getDataString() looks like "package:com.example.app"; dropping the 8-character
            // "package:" prefix leaves the bare package name.
            String packageName = intent.getDataString().substring(8).trim();
            if (!packageName.equals("org.soltador.accountrecorder")) {
                Log.v(PluginsGridHelper.class.getSimpleName(), "install apk " + packageName + ".");
                ArrayList<String> installs = new ArrayList<String>();
                ArrayList<String> uninstalls = new ArrayList<String>();
                // The current plugins are split into the two lists that splitPlugin fills, and
                // those lists are then passed to enableAppState and disableAppState to update each
                // plugin's flags.
                if (mPluginAdapter != null) {
                    ArrayList<Plugin> plugins = mPluginAdapter.getPlugins();
                    PluginHelper.splitPlugin(mActivity, plugins, installs, uninstalls);

                    //这里根据plugin来判断apk安装状态
                    PluginHelper.enableAppState(mActivity, plugins, installs);
                    PluginHelper.disableAppState(mActivity, plugins, uninstalls);
                }
                //延迟一秒通用刷新
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (mPluginAdapter != null) {
                            mPluginAdapter.notifyDataSetChanged();
                        }
                    }
                }, 1000);
            }
        }

    }
}
