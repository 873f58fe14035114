/*
 * Runs a chain of startup steps for an activity as a small state machine. run() handles the step
 * named by mState, always increments mState, and calls next() (which re-enters run()) only when
 * the step finished at once. A step that opens a dialog or starts work pauses the chain until a
 * button listener or a handler message calls next(). Background threads report to mHandler on the
 * main looper: message 0 opens a progress dialog, and 1 or 2 close it and advance. startFixData
 * rebuilds the database by exporting it to a JSON file, resetting it and importing that file back.
 */
package org.soltador.accountrecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.File;

import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.ui.LoginActivity;
import org.soltador.accountrecorder.widget.AlertDialog;

public class LauchHelper {
    public static final int STATE_FIRST_WIZARD = 0;
    public static final int STATE_CHECK_VIP = 1;
    public static final int STATE_CHECK_FIX = 2;
    public static final int STATE_SHOW_WARNING = 3;
    public static final int STATE_CHECK_SYNC = 4;
    public static final int STATE_CHECK_UPDATE = 5;

    protected Activity mContext;
    /**
     * Index of the step run() will handle on its next call. Because run() bumps it before pausing,
     * a later next() resumes at the following step.
     */
    protected int mState = STATE_FIRST_WIZARD;

    ProgressDialog mProgressDialog = null;

    public LauchHelper(Activity context) {
        mContext = context;
    }

    public void start () {
        run();
    }

    /**
     * Both buttons call next(), so the chain continues whatever the choice. -1 is the value of
     * DialogInterface.BUTTON_POSITIVE.
     */
    protected void showVipTipsConfirmDialog() {
        final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == -1) {
                    Utility.showVipApp(mContext);
                }
                next();
            }
        };
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle("温馨提示");
        ad.setMessage("我的账本VIP版适配了SmartBar，可以使用所有功能无任何限制且无任何广告，还有更清新的界面，去应用中心下载试试?");
        ad.setPositiveButton("是", ocl);
        ad.setNegativeButton("否", ocl);
        ad.setCancelable(false);
        ad.show();
    }

    public interface IOnFixLisenter {
        public void onFixFinish(boolean isOK);
    }


    /**
     * Runs on a new thread. The listener is called on that thread, before the matching handler
     * message is processed on the main thread.
     */
    public void startFixData(final IOnFixLisenter lisenter) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Message 0 opens the progress dialog. Messages 1 and 2 below close it and call
                // next(), so finishing the fix also advances the startup chain.
                Message message = mHandler.obtainMessage(0, "正在修复...");
                mHandler.sendMessage(message);
                DB db = DB.getInstance(mContext);
                if (!BackupAndRestore.checkBackupDir()) {
                    Message msg = mHandler.obtainMessage(2, "创建备份目录失败");
                    mHandler.sendMessage(msg);
                    if (lisenter != null) {
                        lisenter.onFixFinish(false);
                    }
                    return;
                } else {
                    File file = new File("/sdcard/AccountRecorder/backups/");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }
                // The current time in milliseconds names the file, so each run writes a new backup
                // instead of reusing an old one.
                long timeStamp = System.currentTimeMillis();
                final String backupFile = "/sdcard/AccountRecorder/backups/" + String.valueOf(timeStamp) + ".json";
                boolean ret = false;
                ret = BackupAndRestore.backup(db, backupFile);
                if (!ret) {
                    Message msg = mHandler.obtainMessage(2, "导出数据失败");
                    mHandler.sendMessage(msg);
                    if (lisenter != null) {
                        lisenter.onFixFinish(false);
                    }
                    return;
                }
                // The reset comes only after a successful export, so the data already sits in the
                // file when the tables are cleared. The restore then reads back that same file.
                db.reset();
                ret = BackupAndRestore.restore(db, backupFile);
                if (!ret) {
                    Message msg = mHandler.obtainMessage(2, "导入数据失败");
                    mHandler.sendMessage(msg);
                    if (lisenter != null) {
                        lisenter.onFixFinish(false);
                    }
                    return;
                } else {
                    if (lisenter != null) {
                        lisenter.onFixFinish(true);
                    }
                    mHandler.sendEmptyMessage(1);
                }
            }
        };
        new Thread(runnable).start();
    }

    protected void showCheckFixError() {
        final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Positive starts the fix without a listener, and negative only shows a hint.
                // Neither button calls next() directly, but the fix's final handler message does.
                if (which == -1) {
                    startFixData(null);
                } else if (which == -2) {
                    Toast.makeText(mContext, "您可以在数据管理中导出数据后再恢复来修复！", Toast.LENGTH_LONG).show();
                }
            }
        };
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle("温馨提示");
        ad.setMessage("旧版本存在一些错误数据会导致账目清单错乱或统计错误等问题，现在可以进行一次修复，是否现在就修复？");
        ad.setPositiveButton("是", ocl);
        ad.setNegativeButton("否", ocl);
        ad.setCancelable(false);
        ad.show();
    }

    /**
     * States 0, 2 and 3 pass straight through. State 1 pauses while its dialog is shown, and state
     * 4 never sets isContinue. State 5 has no break and falls into default, and states past 5 only
     * increment mState.
     */
    public void run() {
        boolean isContinue = false;
        switch (mState) {
            case STATE_FIRST_WIZARD: {
                isContinue = true;
                break;
            }
            case STATE_CHECK_VIP: {
                // The preference is set to false as the dialog opens, so later runs skip straight
                // to the next step.
                boolean isShowVipTips = Utility.getSharedPrefrenceBooleanValue(mContext, "isShowVipTips", true);
                if (isShowVipTips && Utility.isMeizuDevice()) {
                    showVipTipsConfirmDialog();
                    Utility.saveToSharedPrefrence(mContext, "isShowVipTips", false);
                } else {
                    isContinue = true;
                }
                break;
            }
            case STATE_CHECK_FIX: {
                isContinue = true;
                break;
            }
            case STATE_SHOW_WARNING: {
                isContinue = true;
                break;
            }
            case STATE_CHECK_SYNC: {
                onShowSyncWarning();
                break;
            }
            case STATE_CHECK_UPDATE: {

            }
            default: {
                break;
            }
        }
        mState++;
        if (isContinue) {
            next();
        }
    }

    /**
     * Clears two sync settings, backs up locally and resets Sync. It then reports success through
     * message 1, which closes the progress dialog and calls next(), before opening the login
     * screen.
     */
    private void onUpdateSync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DB db = DB.getInstance(mContext);

                db.removeSetting("sync_type");
                db.removeSetting("sync_status");

                Message msg = mHandler.obtainMessage(0, "正在备份到本地...");
                mHandler.sendMessage(msg);
                BackupAndRestore.backup_v2(db);
                Sync sync = Sync.getInstance(mContext);
                sync.reset();

                msg = mHandler.obtainMessage(1, "完成备份，请登录云服务");
                mHandler.sendMessage(msg);

                Intent intent = new Intent(mContext, LoginActivity.class);
                mContext.startActivity(intent);
            }
        }).start();
    }

    /**
     * The dialog appears only when sync is enabled with a type other than 4. Otherwise, or when
     * the negative button is chosen, nothing calls next(), so the chain stops at this state.
     */
    private void onShowSyncWarning() {
        Sync sync = Sync.getInstance(mContext);
        if (sync.isSyncEnable() && sync.getSyncType() != 4) {
            final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == -1) {
                        onUpdateSync();
                    }
                }
            };
            AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
            ad.setTitle("同步提示");
            ad.setMessage("尊敬的用户，我的账本己自主开发了更可靠稳定的云服务同步功能，原邮箱同步将被废弃，原同步数据可用网络备份或者手动下载备份文件恢复，具体查看常见问题，是否开始使用？");
            ad.setPositiveButton("是", ocl);
            ad.setNegativeButton("否", ocl);
            ad.setCancelable(false);
            ad.show();
        }
    }

    Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    // A dialog is created only if none is open, so a later message 0 does not
                    // change the text of one already shown.
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(mContext);
                        mProgressDialog.setMessage((String)msg.obj);
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                    }
                    break;
                }

                case 1: {
                    // startFixData's success message carries no text.
                    if (msg.obj != null) {
                        Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                        mProgressDialog = null;
                    }
                    next();
                    break;
                }
                case 2: {
                    if (msg.obj != null) {
                        Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                        mProgressDialog = null;
                    }
                    next();
                    break;
                }
            }
        }
    };

    /**
     * Posted to mHandler, so the check runs on the main thread. The dialog is offered once, only
     * when credits exist, and the preference is then turned off. This path never calls next().
     */
    public void onCheckFix() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase.releaseMemory();
                boolean isShowFixError = Utility.getSharedPrefrenceBooleanValue(mContext, "isShowFixError", true);
                boolean isHasData = true;
                DB db = DB.getInstance(mContext);
                int num = db.getAllCreditsCount();
                if (num == 0) {
                    isHasData = false;
                } else {
                    isHasData = true;
                }
                if (isShowFixError && isHasData) {
                    showCheckFixError();
                    Utility.saveToSharedPrefrence(mContext, "isShowFixError", false);
                }
            }
        };
        mHandler.post(runnable);
    }

    protected void showWarning() {
        // Both buttons share a listener with an empty body, so nothing calls next() from this
        // dialog.
        final DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
        ad.setTitle("温馨提示");
        ad.setMessage("由于同步邮箱功能限制较多，为保证您的数据完整正常，建议使用网络备份功能！因个人原因导致的数据丢失问题由用户个人承担，特此声明！");
        ad.setPositiveButton("是", ocl);
        ad.setNegativeButton("否", ocl);
        ad.setCancelable(false);
        ad.show();
    }

    /**
     * Shows the warning once and turns its preference off. On later calls it calls next() instead,
     * on the main thread through mHandler.
     */
    public void nShowWarning() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean isShowWarning = Utility.getSharedPrefrenceBooleanValue(mContext, "showWarning", true);
                if (isShowWarning) {
                    showWarning();
                    Utility.saveToSharedPrefrence(mContext, "showWarning", false);
                } else {
                    next();
                }
            }
        };
        mHandler.post(runnable);
    }

    /**
     * Re-enters run() synchronously, so consecutive pass-through states nest calls on the stack
     * rather than looping.
     */
    public void next() {
        run();
    }
}
