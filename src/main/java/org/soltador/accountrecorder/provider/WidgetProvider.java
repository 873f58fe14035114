/*
 * Home-screen widget that shows day, week and month totals, with buttons to add spending or
 * income, open the app and start a sync. onUpdate fills the totals and wires the buttons. The sync
 * button sends SYNC_ACTION as a broadcast, and onReceive answers it by running a sync on a new
 * thread. That thread posts messages 0 and 1 to mHandler, which toggles the progress indicator and
 * the sync button, refreshes the totals and partially updates every instance. onReceive and the
 * handler share mContext and mRemoteViews.
 */
package org.soltador.accountrecorder.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.ui.AddIncomeCreditActivity;
import org.soltador.accountrecorder.ui.AddSpendCreditActivity;
import org.soltador.accountrecorder.ui.SetupSyncActivity;
import org.soltador.accountrecorder.ui.StartUpActivity;
import org.soltador.oauth.OAuthInvalidTokenException;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * SYNC_ACTION is the action this class broadcasts from the sync button and checks in
     * onReceive.
     */
    private static final String ADD_SPEND_ACTION = "org.soltador.accountrecorder.action.spend.click";
    private static final String ADD_INCOME_ACTION = "org.soltador.accountrecorder.action.income.click";
    private static final String MAIN_ACTION = "org.soltador.accountrecorder.action.main.click";
    private static final String SYNC_ACTION = "org.soltador.accountrecorder.action.sync.click";

    /**
     * Set in onUpdate and on the sync click. mHandler does nothing while mContext is null.
     */
    Context mContext;
    /**
     * Views the handler pushes with partial updates; onUpdate sets them only when still null, and
     * each handler message replaces them.
     */
    RemoteViews mRemoteViews;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        mContext = context;

        Log.i("widget", "onUpdate");
        for (int i : appWidgetIds) {
            Log.e("widget", "i=" + i);
        }

        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        if (mRemoteViews == null) {
            mRemoteViews = view;
        }

        // The totals are filled before the click targets are wired, and the full updateAppWidget
        // at the end replaces the whole layout of each listed instance.
        doStatistics(context, view);
        
        Intent spendIntent = new Intent(context, AddSpendCreditActivity.class);
        spendIntent.putExtra("fromWidget", true);
        // type uses the credit type codes seen in CSVUtils: 1 for spending, 0 for income.
        spendIntent.putExtra("type", 1);

        Intent incomeIntent = new Intent(context, AddIncomeCreditActivity.class);
        incomeIntent.putExtra("fromWidget", true);
        incomeIntent.putExtra("type", 0);

        Intent mainIntent = new Intent(context, StartUpActivity.class);
        mainIntent.putExtra("fromWidget", true);

        addPendingIntent(context, view, spendIntent, R.id.addSpend);
        addPendingIntent(context, view, incomeIntent, R.id.addIncome);
        addPendingIntent(context, view, mainIntent, R.id.statisticsLayout);

        Intent syncEnableIntent = new Intent(SYNC_ACTION);
        // Request code 0 and no flags; the broadcast carries only the action, which onReceive
        // compares.
        PendingIntent pendingIntent4 = PendingIntent.getBroadcast(context, 0, syncEnableIntent, 0);
        view.setOnClickPendingIntent(R.id.btnSync, pendingIntent4);

        appWidgetManager.updateAppWidget(appWidgetIds, view);

    }

    private void checkSync(final Context context) {
        // The sync runs off the calling thread. Messages 0 and 1 bracket it, so the handler shows
        // the progress indicator first and brings back the sync button after startSync returns,
        // even when startSync only opened the setup screen.
        final Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                 mHandler.sendEmptyMessage(0);
                 startSync(context);
                 mHandler.sendEmptyMessage(1);
            }
        });
        
        t.start();
    }
    
    /**
     * A sync runs only when the setting sync_enabled is exactly "1" and no sync is already in
     * progress. When the setting is anything else, or the token is rejected, the setup screen
     * opens. FLAG_ACTIVITY_NEW_TASK is required because this context is not an Activity.
     */
    private void startSync(Context context) {
        DB db = DB.getInstance(context);
        String strSyncEnabled = db.getSetting("sync_enabled");
        if (!TextUtils.isEmpty(strSyncEnabled) && strSyncEnabled.equals("1")) {
            Sync sync = Sync.getInstance(context);
            if (!sync.isSyncing()) {
                Log.e("MainActivity", "startSync");
                try {
                    sync.sync();
                } catch (OAuthInvalidTokenException e) {
                    e.printStackTrace();
                    Intent intent = new Intent(context, SetupSyncActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                Log.e("MainActivity", "sync end");
            }
        }else {
            Intent intent = new Intent(context, SetupSyncActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        
    }
    /**
     * Handler() binds to the Looper of the thread that constructs the provider, so these updates
     * run there, not on the sync thread. Each message rebuilds the views from the layout, sets the
     * visibility of the progress indicator and sync button, refreshes the totals, and partially
     * updates every instance of this widget.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mContext != null) {
                mRemoteViews = new RemoteViews(mContext.getPackageName(),
                        R.layout.widget_layout);
                switch (msg.what) {
                case 0:
                    mRemoteViews.setViewVisibility(R.id.progress_small_title,
                            View.VISIBLE);
                    mRemoteViews.setViewVisibility(R.id.btnSync, View.GONE);
                    break;

                case 1:
                    if (mRemoteViews == null) {
                        return;
                    }
                    mRemoteViews.setViewVisibility(R.id.progress_small_title,
                            View.GONE);
                    mRemoteViews.setViewVisibility(R.id.btnSync, View.VISIBLE);
                    break;
                }

                doStatistics(mContext, mRemoteViews);

                AppWidgetManager appWidgetManager = AppWidgetManager
                        .getInstance(mContext);
                ComponentName componentName = new ComponentName(mContext,
                        WidgetProvider.class);
                int[] appWidgetIds = appWidgetManager
                        .getAppWidgetIds(componentName);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, mRemoteViews);

            }
        };
    };

    /**
     * Lets other code refresh the three totals; the partial update changes only those texts and
     * keeps the click handlers set in onUpdate.
     */
    public static void updateWidget(Context context) {
        RemoteViews view = new RemoteViews(context.getPackageName(),
                R.layout.widget_layout);
        doStatistics(context, view);
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        ComponentName componentName = new ComponentName(context,
                WidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetIds, view);
    }
    
    /**
     * The view id doubles as the request code, so each button keeps its own PendingIntent, and
     * FLAG_UPDATE_CURRENT replaces the extras of an existing one.
     */
    private void addPendingIntent(Context context, RemoteViews view,
            Intent intent, int id) {
        PendingIntent pendingIntent = PendingIntent.getActivity(context, id,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(id, pendingIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        Log.i("widget", "onReceiver");
        // Only the sync action is handled here; the update broadcasts reach onUpdate through
        // super.onReceive.
        if (intent.getAction().equals(SYNC_ACTION)) {
            Log.i("widget", "SYNC_ACTION");
            mContext = context;
            checkSync(context);

        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.i("widget", "onEnabled");

    }

    /**
     * Copies the dayTotal, weekTotal and monthTotal entries from Utility.doStatistics into the
     * three text views; a missing key sets that text to null.
     */
    private static void doStatistics(Context context, RemoteViews view) {
        HashMap<String, String> map = Utility.doStatistics(context);
        String dateTotal = map.get("dayTotal");
        String weekTotal = map.get("weekTotal");
        String monthTotal = map.get("monthTotal");
        view.setTextViewText(R.id.textViewDateTotal, dateTotal);
        view.setTextViewText(R.id.textViewWeekTotal, weekTotal);
        view.setTextViewText(R.id.textViewMonthTotal, monthTotal);
    }
}
