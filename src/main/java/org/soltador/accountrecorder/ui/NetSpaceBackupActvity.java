/*
 * Lists the backups held by a remote sync source and lets the user restore or delete one, upload a
 * fresh backup of the local database, or unbind the account. onCreate builds the views and gets a
 * source for the "type" intent extra, then autoLogin logs in on a worker thread; a successful
 * login fetches the backup list, sorts it and posts it to mHandler. Network and database work runs
 * on background threads, which report progress only as message codes sent to mHandler; its cases
 * update the views, dialogs and toasts. The adapter holds the list on screen, and list positions
 * index into it for import and delete.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.ILoginListener;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.SyncItem;
import org.soltador.accountrecorder.sync.VDiskSyncSource;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.ListItemContextDialog;
import org.soltador.oauth.OAuthInvalidTokenException;

public class NetSpaceBackupActvity extends BaseActivity implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Message codes posted by worker threads. Each value selects one case in mHandler, so the
     * values must stay distinct.
     */
    private static final int MSG_GET_BACKUPS_SUCCESS = 0;
    private static final int MSG_GET_BACKUPS_FAILURE = 1;
    private static final int MSG_DELETE_FILE_SUCCESS = 2;
    private static final int MSG_DELETE_FILE_FAILURE = 3;
    private static final int MSG_BEGIN_DOWNLOAD_FILE = 4;
    private static final int MSG_DOWNLOAD_FILE_FINISH = 5;
    private static final int MSG_IMPORT_SUCCESS = 6;
    private static final int MSG_IMPORT_FAILURE = 7;
    private static final int MSG_LOGIN_SUCCESS = 8;
    private static final int MSG_LOGIN_FAILURE = 9;
    private static final int MSG_BEGIN_BACKUP = 10;
    private static final int MSG_FINISH_BACKUP = 11;
    private static final int MSG_BEGIN_UPLOAD = 12;
    private static final int MSG_FINISH_UPLOAD = 13;
    private static final int MSG_BACKUP_FAILURE = 14;
    private static final int MSG_UPLOAD_FAILURE = 15;

    ListView mListView;
    /**
     * Panel that covers the list while loading; it is reused to show the empty-list and
     * load-failure text by hiding its progress bar.
     */
    LinearLayout mLoadding;
    NetSpaceBackupAdapter mAdapter;
    /**
     * Last menu opened by onShowMenu, null until the first one. Result messages dismiss it once an
     * operation started from it has finished.
     */
    ListItemContextDialog mContextDialog;
    DB mDB;
    /**
     * Created once in onCreate, used from worker threads for login, listing, download, delete and
     * upload, and closed in onDestroy.
     */
    ISyncSource mISyncSource;
    /**
     * Source type from the intent. It is passed to the source factory and decides which bound flag
     * the unbind button clears.
     */
    int mType;
    /**
     * Created in onCreate and shared by the download/import flow and the backup/upload flow. Each
     * flow shows it at its first step and cancels it at its last.
     */
    ProgressDialog mProgressDialog;
    /**
     * Set only on a successful login, so the list is fetched once even if both the listener
     * callback and login's return value report success, while a retry after failure can still load
     * it.
     */
    protected boolean mIsLogin = false;

    Button mBackupButton;
    Button mUnbindButton;

    /**
     * Created while the activity is constructed, so the cases run on that thread's looper. Worker
     * threads never touch views and only send codes and objects here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj is the list already sorted by sortSyncItems. It replaces the adapter's
                // list, so positions from this point refer to it.
                case MSG_GET_BACKUPS_SUCCESS: {
                    mLoadding.setVisibility(View.GONE);
                    ArrayList<SyncItem> fileInfos = (ArrayList<SyncItem>) msg.obj;
                    mAdapter.setSyncItems(fileInfos);
                    mAdapter.notifyDataSetChanged();
                    // With an empty list, the panel comes back with its spinner hidden and shows
                    // the no-backup text instead of an empty list.
                    if (fileInfos.size() <= 0) {
                        mLoadding.setVisibility(View.VISIBLE);
                        TextView text = (TextView) mLoadding.findViewById(R.id.text);
                        ProgressBar progressBar = (ProgressBar) mLoadding.findViewById(R.id.progress);
                        progressBar.setVisibility(View.GONE);
                        text.setText(getString(R.string.noBackupData));
                    }
                    if (mContextDialog != null) {
                        mContextDialog.dismiss();
                    }
                    break;
                }
                // The adapter is left as it was; only the panel switches from the spinner to the
                // failure text.
                case MSG_GET_BACKUPS_FAILURE: {
                    mLoadding.setVisibility(View.VISIBLE);
                    ProgressBar progressBar = (ProgressBar) mLoadding.findViewById(R.id.progress);
                    progressBar.setVisibility(View.GONE);
                    TextView text = (TextView) mLoadding.findViewById(R.id.text);
                    text.setText(getString(R.string.loadFailure));
                    if (mContextDialog != null) {
                        mContextDialog.dismiss();
                    }
                    break;
                }
                // arg1 carries the position captured in onDeleteBackup. The row is removed locally
                // instead of fetching the list again.
                case MSG_DELETE_FILE_SUCCESS:
                    Toast.makeText(NetSpaceBackupActvity.this, "删除成功", Toast.LENGTH_LONG).show();
                    mAdapter.remove(msg.arg1);
                    mAdapter.notifyDataSetChanged();
                    if (mContextDialog != null) {
                        mContextDialog.dismiss();
                    }
                    break;
                case MSG_DELETE_FILE_FAILURE:
                    Toast.makeText(NetSpaceBackupActvity.this, "删除失败", Toast.LENGTH_LONG).show();
                    if (mContextDialog != null) {
                        mContextDialog.dismiss();
                    }
                    break;
                // The dialog is made non-cancelable so the user cannot dismiss it while the
                // download and restore run. It is created again only if it is missing.
                case MSG_BEGIN_DOWNLOAD_FILE:
                    if (mProgressDialog == null) {
                        mProgressDialog = new ProgressDialog(NetSpaceBackupActvity.this);
                    }
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage("正在下载文件...");
                    mProgressDialog.show();
                    break;
                // This keeps the dialog shown by MSG_BEGIN_DOWNLOAD_FILE open and only changes its
                // text; the second setMessage replaces the first.
                case MSG_DOWNLOAD_FILE_FINISH:
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setMessage("下载文件完成...");
                    mProgressDialog.setMessage("开始导入...");
                    break;
                // The list is not reloaded because a restore writes the local database, not the
                // remote list. Both the menu and the progress dialog are closed.
                case MSG_IMPORT_SUCCESS:
                    mProgressDialog.setMessage("导入完成");
                    Toast.makeText(NetSpaceBackupActvity.this, "导入成功", Toast.LENGTH_LONG).show();
                    if (mContextDialog != null) {
                        mContextDialog.dismiss();
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    break;
                case MSG_IMPORT_FAILURE:
                    mProgressDialog.setMessage("导入失败");
                    Toast.makeText(NetSpaceBackupActvity.this, "导入失败", Toast.LENGTH_LONG).show();
                    if (mContextDialog != null) {
                        mContextDialog.dismiss();
                    }
                    if (mProgressDialog != null) {
                        mProgressDialog.cancel();
                    }
                    break;
                case MSG_LOGIN_SUCCESS:
                case MSG_LOGIN_FAILURE:
                    String username = mISyncSource.getUserName();
                    if (!TextUtils.isEmpty(username)) {
                        TextView textView = (TextView) findViewById(R.id.accountTextView);
                        textView.setText(username);
                        final int index = username.lastIndexOf('@');
                        if (index != -1) {
                            // mail domain of the account, without the '@'
                            final String tail = username.substring(index + 1);
                            final TextView helpTipsView = (TextView) findViewById(R.id.helpTip);
                            helpTipsView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(NetSpaceBackupActvity.this, WebBrowserActivity.class);
                                    intent.putExtra("url", "http://mail." + tail);
                                    startActivity(intent);
                                }
                            });
                        }
                    }
                    break;
                // This is the first backup step, so it is what shows the dialog created in
                // onCreate.
                case MSG_BEGIN_BACKUP:
                    mProgressDialog.setMessage("开始备份...");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                case MSG_FINISH_BACKUP:
                    mProgressDialog.setMessage("完成备份...");
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                case MSG_BEGIN_UPLOAD:
                    mProgressDialog.setMessage("开始上传...");
                    mProgressDialog.show();
                    break;
                // These three closing cases hide the shared dialog and report the outcome in a
                // toast.
                case MSG_FINISH_UPLOAD:
                    mProgressDialog.cancel();
                    Toast.makeText(NetSpaceBackupActvity.this, "上传成功", Toast.LENGTH_LONG).show();
                    break;
                case MSG_BACKUP_FAILURE:
                    mProgressDialog.cancel();
                    Toast.makeText(NetSpaceBackupActvity.this, "备份失败", Toast.LENGTH_LONG).show();
                    break;
                case MSG_UPLOAD_FAILURE:
                    mProgressDialog.cancel();
                    Toast.makeText(NetSpaceBackupActvity.this, "上传失败", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * The adapter and panel are set up before autoLogin so that handler messages from the login
     * thread find them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.netspace_backup_layout);
        setTitle("网络备份管理");

        ((TextView) findViewById(R.id.helpTip)).setText("邮件里的备份没有？以前的备份没法恢复？点击用网页登录下载备份文件来恢复吧！");

        mProgressDialog = new ProgressDialog(this);
        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        mAdapter = new NetSpaceBackupAdapter(this);
        mListView.setAdapter(mAdapter);

        mBackupButton = (Button) findViewById(R.id.backup);
        mUnbindButton = (Button) findViewById(R.id.unbind);
        mBackupButton.setOnClickListener(this);
        mUnbindButton.setOnClickListener(this);

        mLoadding = (LinearLayout) findViewById(R.id.loading);
        mLoadding.setVisibility(View.VISIBLE);

        // Shared database instance, used by restore and by the unbind flags.
        mDB = DB.getInstance(this);
        // A missing "type" extra defaults to 1.
        int type = getIntent().getIntExtra("type", 1);
        mType = type;
        // Must be assigned before autoLogin, whose thread reads mISyncSource straight away.
        mISyncSource = AbstractSyncSource.createDefaultSyncSource(this, type);
        autoLogin();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the source when the activity goes away. The null check covers an onCreate that
        // ended before assignment.
        if (mISyncSource != null) {
            mISyncSource.close();
        }
    }

    /**
     * A long press skips the menu and goes straight to the delete confirmation. Returning true
     * consumes the event, so onItemClick does not also fire.
     */
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        onDeleteBackup(position);
        return true;
    }

    /**
     * A tap opens the import/delete menu, anchored to the row's arrow view.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        View image = view.findViewById(R.id.arrow);
        onShowMenu(image, position);
    }

    /**
     * Asks for confirmation first. Only the positive button starts onImport; the negative button
     * just closes the dialog.
     */
    private void onRestore(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定恢复指定的备份文件?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onImport(position);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    /**
     * The item is read on the UI thread before the worker starts. The worker then downloads its
     * data by key and restores it through BackupAndRestore.restoreData with false as the last
     * argument. Every path ends in MSG_IMPORT_SUCCESS or MSG_IMPORT_FAILURE, and both close the
     * progress dialog opened by MSG_BEGIN_DOWNLOAD_FILE.
     */
    private void onImport(final int position) {
        final SyncItem syncItem = (SyncItem) mAdapter.getItem(position);
        new Thread(new Runnable() {
            @Override
            public void run() {
                mHandler.sendEmptyMessage(MSG_BEGIN_DOWNLOAD_FILE);
                try {
                    String data = mISyncSource.getSyncData(syncItem.key);
                    // Empty downloaded data skips the restore and counts as an import failure.
                    if(!TextUtils.isEmpty(data)){
                        mHandler.sendEmptyMessage(MSG_DOWNLOAD_FILE_FINISH);
                        if (BackupAndRestore.restoreData(mDB, data, false)) {
                            mHandler.sendEmptyMessage(MSG_IMPORT_SUCCESS);
                        } else {
                            mHandler.sendEmptyMessage(MSG_IMPORT_FAILURE);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_IMPORT_FAILURE);
                    }
                } catch (OAuthInvalidTokenException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_IMPORT_FAILURE);
                }
            }
        }).start();
    }

    /**
     * Builds a two-button menu for one row and keeps it in mContextDialog so the handler can
     * dismiss it after the chosen operation finishes.
     */
    private void onShowMenu(View v, final int position) {
        ListItemContextDialog.Builder builder = new ListItemContextDialog.Builder(this);
        builder.addButton("导入", new View.OnClickListener() {
            public void onClick(View v) {
                onRestore(position);
            }
        });
        builder.addButton("删除", new View.OnClickListener() {
            public void onClick(View v) {
                onDeleteBackup(position);
            }
        });
        mContextDialog = builder.create(v);
        mContextDialog.show();
    }

    /**
     * The item is looked up only when the user confirms. The delete runs on a worker thread, and
     * the success message carries the same position so the handler removes that row.
     */
    private void onDeleteBackup(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否真的删除此备份,删除后将无法恢复?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final SyncItem syncItem = (SyncItem) mAdapter.getItem(position);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mISyncSource.deleteData(syncItem.key)) {
                                Message msg = mHandler.obtainMessage(MSG_DELETE_FILE_SUCCESS, position, -1);
                                mHandler.sendMessage(msg);
                            } else {
                                // On a failed delete the source's last error code is logged before
                                // the failure is reported.
                                Log.d("netspacebackupactivity", String.valueOf(mISyncSource.getLastError()));
                                mHandler.sendEmptyMessage(MSG_DELETE_FILE_FAILURE);
                            }
                        } catch (OAuthInvalidTokenException e) {
                            e.printStackTrace();
                            mHandler.sendEmptyMessage(MSG_DELETE_FILE_FAILURE);
                        }
                    }
                }).start();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).show();
    }

    // newest backups first
    private void sortSyncItems(ArrayList<SyncItem> list) {
        // Subtracting lhs from rhs sorts descending. For lhs 100 and rhs 200 the result is 100,
        // which is positive, so rhs (the newer item) comes first.
        Collections.sort(list, new Comparator<SyncItem>() {
            @Override
            public int compare(SyncItem lhs, SyncItem rhs) {
                return (int)(rhs.timestamp - lhs.timestamp);
            }
        });
    }

    /**
     * Runs on a worker thread, either autoLogin's or the one delivering the listener callback. The
     * login message is posted first so the account name appears, then the list is fetched and
     * sorted before it is posted.
     */
    private void onLoginSuccess() {
        if (!mIsLogin) {
            mIsLogin = true;
            mHandler.sendEmptyMessage(MSG_LOGIN_SUCCESS);
            try {
                ArrayList<SyncItem> list = mISyncSource.getSyncItems();
                sortSyncItems(list);
                Message msg = mHandler.obtainMessage(
                        MSG_GET_BACKUPS_SUCCESS, list);
                mHandler.sendMessage(msg);
            } catch (OAuthInvalidTokenException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(MSG_GET_BACKUPS_FAILURE);
            }
        }
    }

    /**
     * Loads the source settings, then logs in on a new thread. A true result from login goes
     * straight to onLoginSuccess, and the listener stub routes an asynchronous success there too.
     * Failure callbacks are ignored.
     */
    private void autoLogin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mISyncSource.getSetting(false);
                try {
                    ILoginListener listener = new ILoginListener.Stub() {
                        @Override
                        public void onLoginSuccess() throws RemoteException {
                            NetSpaceBackupActvity.this.onLoginSuccess();
                        }

                        @Override
                        public void onLoginFailure(String msg) throws RemoteException {
                        }
                    };
                    if (mISyncSource.login(listener)) {
                        onLoginSuccess();
                    } else {
                        // On failure the handler still refreshes the account text, the source
                        // settings are reset and the failure panel is shown.
                        mHandler.sendEmptyMessage(MSG_LOGIN_FAILURE);
                        mISyncSource.resetSetting(false);
                        mHandler.sendEmptyMessage(MSG_GET_BACKUPS_FAILURE);
                        // Only for a VDiskSyncSource whose last error is neither 0 nor 1 does the
                        // authorization UI open.
                        if (mISyncSource instanceof VDiskSyncSource) {
                            int errorCode = mISyncSource.getLastError();
                            if (errorCode != 0 && errorCode != 1) {
                                mISyncSource.showOAuthUI(NetSpaceBackupActvity.this, false, 0);
                            }
                        }
                    }
                } catch (OAuthInvalidTokenException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_GET_BACKUPS_FAILURE);
                    // An invalid token always leads to the authorization UI, whatever the source
                    // type.
                    mISyncSource.showOAuthUI(NetSpaceBackupActvity.this, false, 0);
                }
            }
        }).start();
    }

    /**
     * When request code 0 returns RESULT_OK, the panel goes back to its spinner and loading text
     * and login runs again. Because mIsLogin is still false after a failure, the list can then
     * load.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            ProgressBar progressBar = (ProgressBar) mLoadding.findViewById(R.id.progress);
            progressBar.setVisibility(View.VISIBLE);
            TextView text = (TextView) mLoadding.findViewById(R.id.text);
            text.setText(getString(R.string.loading));
            autoLogin();
        }
    }

    /**
     * Shorthand used by BackupThread to post a code with no data.
     */
    private void sendMessage(int msg) {
        mHandler.sendEmptyMessage(msg);
    }

    /**
     * Runs one backup in stages: it builds the backup text from the local database and uploads it
     * under a time-based key. After a successful upload it fetches and sorts the list again, so
     * the new backup appears. Each stage posts its own code to drive the shared progress dialog.
     */
    private class BackupThread extends Thread {

        int mType;

        public BackupThread(int type) {
            mType = type;
        }

        @Override
        public void run() {
            super.run();
            sendMessage(MSG_BEGIN_BACKUP);
            DB db = DB.getInstance(NetSpaceBackupActvity.this);
            String data = BackupAndRestore.getBackupData(db);
            // Empty backup text means nothing is uploaded and MSG_BACKUP_FAILURE is posted.
            if (!TextUtils.isEmpty(data)) {
                sendMessage(MSG_FINISH_BACKUP);
                sendMessage(MSG_BEGIN_UPLOAD);
                try {
                    // The upload key is the current time written as "yyyy-M-d HH:mm:ss", as Sync
                    // writes it.
                    long timestamp = System.currentTimeMillis();
                    // Month and day are written without leading zeros, and hours, minutes and
                    // seconds with two digits, in the default time zone. The java.sql.Date passes
                    // to format as a java.util.Date.
                    boolean success = mISyncSource.putSyncData(new SimpleDateFormat("yyyy-M-d HH:mm:ss").format(new Date(timestamp)), data);
                    if (!success) {
                        sendMessage(MSG_UPLOAD_FAILURE);
                    } else {
                        sendMessage(MSG_FINISH_UPLOAD);
                        ArrayList<SyncItem> list = mISyncSource.getSyncItems();
                        sortSyncItems(list);
                        Message msg = mHandler.obtainMessage(
                                MSG_GET_BACKUPS_SUCCESS, list);
                        mHandler.sendMessage(msg);
                    }
                } catch (OAuthInvalidTokenException e) {
                    e.printStackTrace();
                    sendMessage(MSG_UPLOAD_FAILURE);
                    // Besides reporting the upload failure, an invalid token opens the
                    // authorization UI so the user can sign in again.
                    mISyncSource.showOAuthUI(NetSpaceBackupActvity.this, false, 0);
                }
            } else {
                sendMessage(MSG_BACKUP_FAILURE);
            }
        }
    }

    /**
     * Each tap on the backup button starts a new BackupThread. Unbind clears the bound flag,
     * resets the source settings and closes the screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backup:
                new BackupThread(mType).start();
                break;
            case R.id.unbind:
                // Types 0 to 3 have a binded flag. Any other type still resets the source
                // settings and closes the screen.
                if (mType == 1) {
                    // Types 0, 1 and 2 store their flag as the string "0" in the database
                    // settings.
                    mDB.updateSetting("vdisk_binded", "0");
                } else if (mType == 2) {
                    mDB.updateSetting("kuaipan_binded", "0");
                } else if (mType == 0) {
                    mDB.updateSetting("email_binded", "0");
                } else if (mType == 3) {
                    // Type 3 keeps its flag as a boolean in shared preferences instead of the
                    // database.
                    Utility.saveToSharedPrefrence(this, "baidu_binded", false);
                }
                if (mISyncSource != null) {
                    mISyncSource.resetSetting(false);
                }
                finish();
                break;
        }
    }

    /**
     * Backs the list with the SyncItem list last given to setSyncItems. Every row has id 0, so
     * rows are identified by position only.
     */
    class NetSpaceBackupAdapter extends BaseAdapter {

        ArrayList<SyncItem> mBackupFileInfos = new ArrayList<SyncItem>();
        Context mContext;

        public NetSpaceBackupAdapter(Context context) {
            mContext = context;
        }

        public void setSyncItems(ArrayList<SyncItem> syncItems) {
            // The reference from the handler message is stored as it is, not copied.
            mBackupFileInfos = syncItems;
        }

        public void remove(int position) {
            // Later items shift down one position, so positions captured before this call now
            // point one row further on.
            mBackupFileInfos.remove(position);
        }

        @Override
        public int getCount() {
            return mBackupFileInfos.size();
        }

        @Override
        public Object getItem(int position) {
            return mBackupFileInfos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row view is reused and a new one is inflated only when none is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.local_backup_list_item, null);
            }
            TextView textView = (TextView) convertView.findViewById(R.id.text);
            TextView textView2 = (TextView) convertView.findViewById(R.id.text2);
            SyncItem syncItem = (SyncItem) getItem(position);
                try {
                    // SyncItem.timestamp is treated as seconds and scaled to milliseconds for
                    // Date, so 1000 becomes 1000000 ms. The format pads month and day to two
                    // digits.
                    long timestamp = syncItem.timestamp * 1000L;
                    Date date = new Date(timestamp);
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String str = format.format(date);
                    // Any exception while formatting is swallowed, leaving the title text as it
                    // was.
                    textView.setText(str + " 的备份");
                } catch (Exception e) {
                }

                String sizeString = Utility.getSizeString(syncItem.size);
                // The size line is hidden only when getSizeString returns exactly "0 byte".
                // Visibility is set in both branches because a recycled row may arrive in the
                // other state.
                if (sizeString.equals("0 byte")) {
                    textView2.setVisibility(View.GONE);
                } else {
                    textView2.setVisibility(View.VISIBLE);
                    textView2.setText(String.valueOf(sizeString));
                }
            convertView.findViewById(R.id.arrow);
            return convertView;
        }
    }
}
