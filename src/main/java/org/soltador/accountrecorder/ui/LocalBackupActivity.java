/*
 * Lists JSON backup files from a folder and lets the user restore, delete or send one through a
 * popup menu, or pick a file to list its folder instead. refresh builds the rows through init and
 * fills mBackupFiles with the matching absolute paths in the same order, so row i and path i
 * always belong to the same file. Every action that changes the rows must keep both lists in step.
 * A checkbox stores a backup-count limit in the setting only_save_backups. A restore runs on a
 * worker thread and reports back through mHandler, using message 0 to show a progress dialog and
 * messages 2 and 1 to dismiss it, 2 also showing a toast.
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.PopupMenu;
import org.soltador.utils.FileUtils;

public class LocalBackupActivity extends BaseActivity {
    /**
     * Used only as the subtitle text shown in onCreate.
     */
    public static final String mCurrentDir = "当前路径:/sdcard/AccountRecorder/backups";
    /**
     * Replaced on every refresh, so the delete and send handlers always act on the rows currently
     * shown.
     */
    ArrayAdapter mAdapter;
    CheckBox mCheckBox;
    ListView mListView;
    ProgressDialog mProgressDialog;
    /**
     * Absolute paths in the same order as the adapter rows. init clears it and refills it together
     * with the row list.
     */
    ArrayList<String> mBackupFiles = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_backup_layout);
        setTitle("本地备份管理");
        setSubTitle(mCurrentDir);
        Button btnChangeDir = (Button) findViewById(R.id.btnChangeDir);
        btnChangeDir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Utility.isMeizuDevice()) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("text/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    Intent chooser = Intent.createChooser(intent, "选择文件");
                    startActivityForResult(chooser, 0);
                } else {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("text/*");

                    Intent chooser = Intent.createChooser(intent, "选择文件");
                    startActivityForResult(chooser, 0);

                }
            }
        });

        mCheckBox = (CheckBox) findViewById(R.id.checkBox);
        // Checking the box stores the max_backup integer resource as the limit. Unchecking it
        // stores "-1".
        mCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                DB db = DB.getInstance(LocalBackupActivity.this);
                if (on) {
                    db.updateSetting("only_save_backups", String.valueOf(getResources().getInteger(R.integer.max_backup)));
                } else {
                    db.updateSetting("only_save_backups", "-1");
                }

            }
        });
        // A missing or empty setting leaves the checkbox in its layout default. A value that fails
        // to parse keeps num at -1 and unchecks it. The listener is already attached, so a
        // setChecked call that changes the state also rewrites the setting: a stored value such as
        // "5" becomes the max_backup resource value.
        String enabledNum = DB.getInstance(this).getSetting("only_save_backups");
        if (!TextUtils.isEmpty(enabledNum)) {
            int num = -1;
            try {
                num = Integer.parseInt(enabledNum);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (num == -1) {
                mCheckBox.setChecked(false);
            } else {
                mCheckBox.setChecked(true);
            }
        }
        mListView = (ListView) findViewById(R.id.list);
        refresh(BackupAndRestore.BACKUP_RESTORE_DIR);
    }

    /**
     * Rebuilds the row list and the path list for the given folder, then swaps in a new adapter.
     * Rows and paths therefore always come from the same init call.
     */
    private void refresh(String path) {
        ArrayList<BackupInfo> backupFileList = init(path);
        mAdapter = new BackupsAdapter(this, R.layout.simple_item_layout, R.id.text, backupFileList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The popup menu is anchored to the row's arrow view, not to the whole row.
                View button = view.findViewById(R.id.arrow);
                onShowMenu(button, i);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the chooser is cancelled. The folder of the picked file is then listed
        // in place of the default folder.
        if (requestCode == 0 && data != null) {
            Uri uri = data.getData();
            String filePath = getFilePath(uri);
            // If no file-system path can be found, a toast is shown and the current listing stays
            // unchanged.
            String parent = filePath == null ? null : new File(filePath).getParent();
            if (parent == null) {
                Toast.makeText(this, "无法读取所选文件的路径", Toast.LENGTH_LONG).show();
                return;
            }
            refresh(parent);
        }
    }

    /**
     * Turns a picked Uri into a path. A null Uri gives null, a Uri with no scheme or the "file"
     * scheme gives its path, and a "content" Uri is queried for the DATA column of its first row.
     * Any other scheme, a missing column, an empty cursor or an exception gives null. The cursor
     * is closed in finally on every path.
     */
    private String getFilePath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme)) {
            return uri.getPath();
        }
        if (!"content".equals(scheme)) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (column != -1) {
                    return cursor.getString(column);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * One row of the list. fileName is the label shown. timestamp is set only for files named by a
     * millisecond number. size is already formatted by Utility.getSizeString.
     */
    public static class BackupInfo {
        public String fileName;
        public String path;
        public long timestamp;
        public String size;
    }

    /**
     * A single pass is made for any folder other than BACKUP_RESTORE_DIR. For that folder there
     * are two passes. The first adds every .json file there under its own name, in listing order.
     * backups is then replaced by the listing of BACKUP_RESTORE_DIR2, and the second pass runs on
     * that. Directories and non-.json files are skipped in both passes.
     */
    private ArrayList<BackupInfo> init(String path) {
        ArrayList<BackupInfo> backupFileList = new ArrayList<>();
        // paths are kept index-aligned with the list entries
        mBackupFiles.clear();
        File[] backups = BackupAndRestore.listBackups(path);
        if (path.equals(BackupAndRestore.BACKUP_RESTORE_DIR)) {
            if (backups != null) {
                for (File backup : backups) {
                    if (!backup.isFile()) {
                        continue;
                    }
                    if (backup.getName().endsWith(".json")) {
                        BackupInfo backupInfo = new BackupInfo();
                        backupInfo.fileName = backup.getName();
                        backupInfo.path = backup.getAbsolutePath();
                        long size = backup.length();
                        backupInfo.size = Utility.getSizeString(size);
                        backupFileList.add(backupInfo);
                        mBackupFiles.add(backup.getAbsolutePath());
                    }
                }
            }

            backups = BackupAndRestore.listBackups(BackupAndRestore.BACKUP_RESTORE_DIR2);
        }
        if (backups != null) {
            ArrayList<BackupInfo> backupInfos = new ArrayList<>();
            for (File backup : backups) {
                if (!backup.isFile()) {
                    continue;
                }
                if (backup.getName().endsWith(".json")) {
                    try {
                        // Cuts the ".json" suffix off the name: "1234.json" is 9 characters, minus
                        // 5, which leaves "1234". A name such as "abc.json" fails parseLong, and
                        // the catch drops that file from the list.
                        String timestamp = backup.getName().substring(0, backup.getName().length() - ".json".length());
                        long time = Long.parseLong(timestamp);
                        Date date = new Date(time);
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d HH:mm:ss");
                        BackupInfo backupInfo = new BackupInfo();
                        backupInfo.timestamp = time;
                        backupInfo.fileName = sdf.format(date) + " 的备份";
                        backupInfo.path = backup.getAbsolutePath();
                        long size = backup.length();
                        backupInfo.size = Utility.getSizeString(size);
                        backupInfos.add(backupInfo);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // The sorted entries are added to mBackupFiles and backupFileList in the same loop, so
            // the second-pass rows stay index-aligned after the first-pass ones.
            BackupInfo[] backupInfosArray = backupInfos.toArray(new BackupInfo[0]);
            Arrays.sort(backupInfosArray, new BackupInfoComparetor());
            for (BackupInfo backupInfo : backupInfosArray) {
                mBackupFiles.add(backupInfo.path);
                backupFileList.add(backupInfo);
            }
        }
        return backupFileList;
    }

    /**
     * Keeps its own reference to the row list, and getItem and getCount read from it. remove
     * therefore has to take the object out of mBackupInfos as well as calling the base class.
     */
    class BackupsAdapter extends ArrayAdapter<BackupInfo> {
        private List<BackupInfo> mBackupInfos = new ArrayList<>();

        public BackupsAdapter(Context context, int resource, int textViewResourceId, List<BackupInfo> data) {
            super(context, resource, textViewResourceId, data);
            mBackupInfos = data;
        }

        @Override
        public BackupInfo getItem(int position) {
            return mBackupInfos.get(position);
        }

        @Override
        public void remove(BackupInfo object) {
            super.remove(object);
            mBackupInfos.remove(object);
        }

        @Override
        public int getCount() {
            return mBackupInfos.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.local_backup_list_item, null);
            }
            TextView titleView = (TextView) convertView.findViewById(R.id.text);
            TextView sizeView = (TextView) convertView.findViewById(R.id.text2);
            BackupInfo backupInfo = getItem(position);
            titleView.setText(backupInfo.fileName);
            sizeView.setText(backupInfo.size);

            convertView.findViewById(R.id.arrow);

            return convertView;
        }
    }

    protected int mCurrentIndex = -1;

    /**
     * The position is held in mCurrentIndex until the dialog is confirmed. Confirming deletes the
     * file, then removes the adapter row and the path at that same index, which keeps the two
     * lists aligned.
     */
    private void onDeleteBackup(final int position) {
        mCurrentIndex = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("是否真的删除此备份,删除后将无法恢复?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (mCurrentIndex != -1) {
                    String path = mBackupFiles.get(mCurrentIndex);
                    File file = new File(path);
                    file.delete();
                    // The adapter item is fetched by index before the path at that index is
                    // removed, so both removals refer to the same file.
                    mAdapter.remove(mAdapter.getItem(mCurrentIndex));
                    mBackupFiles.remove(mCurrentIndex);
                    mAdapter.notifyDataSetChanged();

                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.show();
    }

    private View.OnClickListener mListBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * Item ids 0, 1 and 2 are handled as restore, delete and send. Each one uses the position
     * captured when the menu was opened.
     */
    private void onShowMenu(View view, final int position) {
        PopupMenu popupMenu = new PopupMenu(this);
        popupMenu.addItem("导入");
        popupMenu.addItem("删除");
        popupMenu.addItem("发送");
        popupMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int id = menuItem.getItemId();
                if (0 == id) {
                    String path = mBackupFiles.get(position);
                    onRestore(path);
                } else if (1 == id) {
                    //delete
                    onDeleteBackup(position);
                } else if (2 == id) {
                    //send
                    BackupInfo backupInfo = (BackupInfo) mAdapter.getItem(position);

                    // Shares the backup as a file Uri in EXTRA_STREAM, with type text/plain,
                    // through a chooser.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    Uri uri = Uri.fromFile(new File(backupInfo.path));
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    Intent intentChooser = Intent.createChooser(intent, "发送");
                    startActivity(intentChooser);
                }
                return false;
            }
        });
        popupMenu.show(view, 0, 0);
    }

    /**
     * Built in a field initializer on the activity's thread, so messages from the restore worker
     * are handled there. What 0 creates and shows a dialog that cannot be cancelled, using msg.obj
     * as its text. What 2 cancels the dialog and shows msg.obj as a long toast. What 1 cancels the
     * dialog.
     */
    Handler mHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            switch (msg.what) {
                case 0:
                    mProgressDialog = new ProgressDialog(LocalBackupActivity.this);
                    mProgressDialog.setMessage(msg.obj.toString());
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.show();
                    break;
                case 1:
                    mProgressDialog.cancel();
                    break;
                case 2:
                    mProgressDialog.cancel();
                    Toast.makeText(LocalBackupActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;

            }
        }
    };


    /**
     * Asks for confirmation first. restoreData runs only when the positive button is pressed.
     */
    private void onRestore(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("确定恢复指定的备份文件?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                restoreData(path);
            }
        })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }

    /**
     * Runs on a new thread. Message 0 is sent first, and one handler dispatches messages in order,
     * so the dialog exists before any later message cancels it. A missing file sends only message
     * 2. Otherwise the result of BackupAndRestore.restore picks the message text for message 2,
     * and message 1 follows.
     */
    private void restoreData(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message msg = mHandler.obtainMessage(0, "正在导入数据，请稍候...");
                mHandler.sendMessage(msg);
                DB db = DB.getInstance(LocalBackupActivity.this);
                if (!FileUtils.isExist(path)) {
                    msg = mHandler.obtainMessage(2, "不存在备份数据");
                    mHandler.sendMessage(msg);
                } else {
                    boolean result = BackupAndRestore.restore(db, path);
                    if (!result) {
                        msg = mHandler.obtainMessage(2, "导入失败！");
                        mHandler.sendMessage(msg);
                    } else {
                        msg = mHandler.obtainMessage(2, "导入成功！");
                        mHandler.sendMessage(msg);
                    }
                    mHandler.sendEmptyMessage(1);
                }
            }
        }).start();
    }
}
