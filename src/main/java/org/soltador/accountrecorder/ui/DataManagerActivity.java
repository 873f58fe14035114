/*
 * Data-management hub that wires backup, restore, reset, sync management, third-party CSV import
 * and CSV/TXT/HTML export to buttons, all routed through one onClick switch on view id. A
 * successful backup stores the current time in the DB setting "LastBackupTime", which onCreate and
 * updateBackupTime read back to label the restore item. Exports go into the exports folder under
 * BackupAndRestore.BACKUP_RESTORE_DIR and then hand the file to showAction, which offers to view
 * or send it. Reset runs on a worker thread and reports to the UI through mHandler messages 0
 * (show progress) and 1 (dismiss).
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.ExtendListItem;
import org.soltador.utils.ExportUtil;
import org.soltador.utils.Feedback;

public class DataManagerActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Created only when mHandler handles message 0. Messages 1 and 2 cancel it, so they rely on a
     * message 0 having been handled first.
     */
    ProgressDialog mProgressDialog;


    /**
     * Built by a field initializer on the thread that creates the activity, so it is bound to the
     * main looper. This lets the reset worker thread drive the progress dialog by posting messages
     * here. Codes: 0 shows a non-cancelable dialog with msg.obj as its text, 1 cancels it, and 2
     * cancels it and toasts msg.obj.
     */
    Handler mHandler = new Handler() {

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // super.dispatchMessage has already run any Runnable callback. This check limits the
            // switch to plain what-coded messages, so posted Runnables are not also treated as
            // codes.
            if (msg.getCallback() == null) {
                switch (msg.what) {
                    case 0:
                        mProgressDialog = new ProgressDialog(DataManagerActivity.this);
                        mProgressDialog.setMessage(msg.obj.toString());
                        // Non-cancelable so the user cannot dismiss the dialog while db.reset is
                        // still running.
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        break;
                    case 1:
                        mProgressDialog.cancel();
                        break;
                    case 2:
                        mProgressDialog.cancel();
                        Toast.makeText(DataManagerActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.data_manager_layout);
        setTitle("数据管理");

        Button btnOpenDataDir = (Button)findViewById(R.id.openDataDir);
        btnOpenDataDir.setOnClickListener(this);

        TextView helpTip = (TextView)findViewById(R.id.helpTip);
        helpTip.setText(getString(R.string.data_manager_warning));


        Button btnResetData = (Button)findViewById(R.id.btnResetData);
        btnResetData.setOnClickListener(this);

        Button btnManageSyncData = (Button)findViewById(R.id.btnManageSyncData);
        btnManageSyncData.setOnClickListener(this);

        ExtendListItem btnImportFromSDCard = (ExtendListItem)findViewById(R.id.btnImportFromSDCard);
        btnImportFromSDCard.setImageView(R.drawable.import_from);
        btnImportFromSDCard.setLeftTopText("从SD卡导入备份数据");
        final DB db = DB.getInstance(this);
        // The value is epoch milliseconds stored as a decimal string by onBackup. An empty or
        // missing value means no backup has been made, and the "never backed up" subtitle is kept.
        String str = db.getSetting("LastBackupTime");
        String lastBackupTime = "";
        if (!TextUtils.isEmpty(str)) {
            long time = Long.parseLong(str);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            lastBackupTime = sdf.format(new Date(time));
        }
        if(TextUtils.isEmpty(lastBackupTime)) {
            btnImportFromSDCard.setLeftBottomText("您还没有备份过");
        } else
            btnImportFromSDCard.setLeftBottomText("最后备份时间 " + lastBackupTime);

        btnImportFromSDCard.setOnClickListener(this);

        ExtendListItem btnExportToSDCard = (ExtendListItem) findViewById(R.id.btnExportToSDCard);
        btnExportToSDCard.setImageView(R.drawable.export_to);
        btnExportToSDCard.setLeftTopText("导出备份数据到SD卡");
        btnExportToSDCard.setLeftBottomText("备份到/sdcard/AccountRecorder/backups");
        btnExportToSDCard.setOnClickListener(this);

        ExtendListItem btnExportHTMLToSDCard = (ExtendListItem) findViewById(R.id.btnExportHTMLToSDCard);
        btnExportHTMLToSDCard.setImageView(R.drawable.export_html);
        btnExportHTMLToSDCard.setLeftTopText("导出HTML");
        btnExportHTMLToSDCard.setLeftBottomText("可以使用网页浏览器如IE,Chrome等查看");
        btnExportHTMLToSDCard.setOnClickListener(this);

        ExtendListItem btnExportCSVToSDCard = (ExtendListItem) findViewById(R.id.btnExportCSVToSDCard);
        btnExportCSVToSDCard.setImageView(R.drawable.export_csv);
        btnExportCSVToSDCard.setLeftTopText("导出CSV");
        btnExportCSVToSDCard.setLeftBottomText("可以使用Excel或文本工具查看");
        btnExportCSVToSDCard.setOnClickListener(this);

        // 更新备份时间
        updateBackupTime();
        // 导出TXT

        ExtendListItem btnExportText = (ExtendListItem) findViewById(R.id.btnExportTxt);
        btnExportText.setLeftTopText("导出TXT");
        btnExportText.setImageView(R.drawable.export_txt);
        btnExportText.setLeftBottomText("使用文本阅读器如WPS查看");
        btnExportText.setOnClickListener(this);


        ExtendListItem btnImportFrom = (ExtendListItem) findViewById(R.id.btnImportFromThirdPart);
        btnImportFrom.setLeftTopText("从第三方CSV导入");
        btnImportFrom.setImageView(R.drawable.import_from_csv);
        btnImportFrom.setLeftBottomText("从随手记、超级理财等软件导出的CSV文件导入数据");
        btnImportFrom.setOnClickListener(this);

        // Both views are forced visible here, whatever the layout XML sets.
        View firstLineImage = findViewById(R.id.firstLineImage);
        firstLineImage.setVisibility(View.VISIBLE);
        btnExportCSVToSDCard.setVisibility(View.VISIBLE);

        checkAdFore();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Called from onCreate after the subtitle above has been set, and again after a successful
     * backup, so the label refreshes without reopening the screen. When a time exists it
     * overwrites the subtitle using this minute-precision format. When the setting is empty it
     * does nothing, and the existing text stays.
     */
    private void updateBackupTime() {
        String value = DB.getInstance(this).getSetting("LastBackupTime");
        if (!TextUtils.isEmpty(value)) {
            ExtendListItem btnImportFromSDCard = (ExtendListItem) findViewById(R.id.btnImportFromSDCard);

            long time = Long.parseLong(value);
            Date date = new Date(time);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            btnImportFromSDCard.setLeftBottomText(String.format("最后备份时间:%s", sdf.format(date)));
        }
    }



    /**
     * Set true in onResume and false in onPause, so it reflects whether the activity is in the
     * foreground.
     */
    boolean mIsActive = false;

    /**
     * Runs on the UI thread after confirmation. It first ensures the backup directory exists, then
     * writes the backup with backup_v2. The time is recorded and the label refreshed only if both
     * steps succeed. A failure at either step toasts and returns, so LastBackupTime is left
     * unchanged.
     */
    private void onBackup() {
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定备份数据到sdcard?")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        DB db = DB.getInstance(DataManagerActivity.this);

                        if (!BackupAndRestore.checkBackupDir()) {
                            Toast.makeText(DataManagerActivity.this, "创建备份目录失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 备份
                        if (!BackupAndRestore.backup_v2(db)) {
                            Toast.makeText(DataManagerActivity.this, "导出失败", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // 将当前时间记录下来
                        long time = System.currentTimeMillis();
                        // Stored in the same millisecond-string form that onCreate and
                        // updateBackupTime parse with Long.parseLong.
                        db.updateSetting("LastBackupTime", String.valueOf(time));

                        updateBackupTime();

                        Toast.makeText(DataManagerActivity.this, "备份成功!", Toast.LENGTH_LONG).show();
                    }

                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
    }

    /**
     * Builds a CSV of every Credit row returned by db.query. The export is given a header
     * timestamp and a "v"-prefixed app version. On success it opens showAction for the new file;
     * on failure it only toasts.
     */
    public void doExportCSV() {
        DB db = DB.getInstance(this);
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateString = sdf.format(date);

        // Stays "?" if the package lookup throws NameNotFoundException; otherwise it becomes "v"
        // followed by versionName.
        String version = "?";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(),0);
            String appVersion = pi.versionName;
            version = "v"+appVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日-HH时mm分");

        // 导出到 SD卡/AccountRecorder/exports目录下
        File dir = new File(BackupAndRestore.BACKUP_RESTORE_DIR + "/exports");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The single %s is filled with the sdf2 timestamp. Because that timestamp has minute
        // precision, two exports started within the same minute resolve to the same path.
        String outputFilename = String.format(BackupAndRestore.BACKUP_RESTORE_DIR + "/exports/我的账本%s.csv", sdf2.format(date));


        ArrayList<Credit> credits = db.query(Credit.class);
        if (ExportUtil.exportCSV(this,version, dateString, credits, outputFilename)) {
            Toast.makeText(DataManagerActivity.this, "导出成功！如果打开乱码请将文件保存为UTF8编码！", Toast.LENGTH_LONG).show();
            showAction(outputFilename);

        } else {
            Toast.makeText(DataManagerActivity.this, "导出失败!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Follows doExportCSV step for step and differs only in the .txt suffix and the call to
     * ExportUtil.exportTEXT. Changes to naming, versioning or the target folder need to be made in
     * both methods to keep them alike.
     */
    public void doExportTXT() {
        DB db = DB.getInstance(this);
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String dateString = sdf.format(date);

        String version = "?";
        PackageManager pm = getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(getPackageName(),0);
            String appVersion = pi.versionName;
            version = "v"+appVersion;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy年MM月dd日-HH时mm分");

        // 导出到 SD卡/AccountRecorder/exports目录下
        File dir = new File(BackupAndRestore.BACKUP_RESTORE_DIR + "/exports");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String outputFilename = String.format(BackupAndRestore.BACKUP_RESTORE_DIR + "/exports/我的账本%s.txt", sdf2.format(date));


        ArrayList<Credit> credits = db.query(Credit.class);
        if (ExportUtil.exportTEXT(this, version, dateString, credits, outputFilename)) {
            Toast.makeText(DataManagerActivity.this, "导出成功！如果打开乱码请将文件保存为UTF8编码！", Toast.LENGTH_LONG).show();
            showAction(outputFilename);

        } else {
            Toast.makeText(DataManagerActivity.this, "导出失败!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Thin entry point used by the onClick switch; the export work happens in doExportCSV.
     */
    public void onExportCSV() {
        doExportCSV();
    }


    /**
     * Thin entry point used by the onClick switch; the export work happens in doExportTXT.
     */
    public void onExportText() {
        doExportTXT();
    }


    /**
     * Shows a two-item list for a freshly exported file. Position 0 opens the file for viewing and
     * position 1 shares it.
     */
    private void showAction(final String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] items = {"查看","发送到..."};
        builder.setTitle("温馨提示");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if(position == 0) {
                    // Only the HTML export path ends in "html". CSV and TXT files take the else
                    // branch.
                    if(path.endsWith("html")) {
                        Uri.Builder builder = Uri.parse(path).buildUpon();
                        final String authority = "com.android.htmlfileprovider";
                        final String scheme = "content";
                        builder.encodedAuthority(authority);
                        builder.scheme(scheme);
                        builder.encodedPath(path);
                        Uri contentUri = builder.build();
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setDataAndType(contentUri, "text/html");
                        startActivity(i);
                    } else {
                        // Other files are opened through a file URI built from the path. It
                        // is typed text/plain.
                        Uri uri = Uri.fromFile(new File(path));
                        Intent i = new Intent("android.intent.action.VIEW");
                        i.setDataAndType(uri, "text/plain");
                        startActivity(i);
                    }

                } else if(position == 1) {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822"); // 设置邮件格式
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{}); // 接收人
                    i.putExtra(Intent.EXTRA_SUBJECT, "我的账本导出数据"); // 主题
                    i.putExtra(Intent.EXTRA_TEXT, "来自我的账本"); // 正文
                    Uri uri = Uri.fromFile(new File(path));
                    i.putExtra(Intent.EXTRA_STREAM, uri); // 添加附件，支持文件
                    startActivity(Intent.createChooser(i, "发送"));

                }
            }
        });
        builder.show();

    }

    /**
     * Collects credits one day at a time using the date list from getAllCreditDatesList, writes
     * them to a fixed file name in the exports folder, and opens showAction only on success.
     * Unlike the CSV and TXT exports, a failure shows no toast.
     */
    public void onExportHTML() {
        DB db = DB.getInstance(this);
        // 导出到 SD卡/AccountRecorder/exports目录下
        File dir = new File(BackupAndRestore.BACKUP_RESTORE_DIR + "/exports");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        ArrayList<Credit> credits = new ArrayList<Credit>();

        ArrayList<String> dateList = db.getAllCreditDatesList();

        // Walks the date list from the last index to the first, so days come out in the reverse of
        // the list's order. For example, a list [d1, d2, d3] yields the credits of d3, then d2,
        // then d1.
        for(int i = dateList.size() - 1; i>=0; i--) {
            ArrayList<Credit> dayCredits = db.getCreditsByDate(dateList.get(i));
            credits.addAll(dayCredits);
        }

        String outputFilename = dir.getAbsolutePath() + "/我的账本.html";

        if(ExportUtil.exportHtml(this, credits, outputFilename)) {

            showAction(outputFilename);
        }

        // Reported after the export attempt, whether or not exportHtml succeeded.
        Feedback.feedbackExportEvent(this, "html");


    }


    /**
     * Only defers to super. The result of LocalBackupActivity, started with request code 1, is not
     * acted on here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Every clickable item on this screen registers this activity as its listener, so each one
        // is dispatched from this switch by view id.
        switch (v.getId()) {

            case R.id.btnResetData:
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("重置数据会清除现有数据，使用同步可以帮您恢复最后同步的数据，您确定要重置吗？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                                // The worker sends message 0 before db.reset so the progress
                                // dialog is up while the reset runs. Sync status is cleared after
                                // the local data, and message 1 then closes the dialog.
                                Thread t = new Thread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // obtainMessage sets what to 0 and obj to the text that
                                        // the handler uses as the dialog message.
                                        Message msg = mHandler.obtainMessage(0, "正在重置数据，请等待");
                                        mHandler.sendMessage(msg);

                                        DB db = DB.getInstance(DataManagerActivity.this);
                                        db.reset();

                                        Sync sync = Sync.getInstance(DataManagerActivity.this);
                                        sync.resetStatus();
                                        mHandler.sendEmptyMessage(1);
                                    }

                                });
                                t.start();

                            }

                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create().show();
                break;
            case R.id.btnManageSyncData:

                String ret = DB.getInstance(this).getSetting("sync_enabled");

                // An empty or "0" sync_enabled setting means sync is off, and the user is offered
                // LoginActivity to set it up. Any other value opens SyncDataManagerActivity
                // directly.
                if (TextUtils.isEmpty(ret) || ret.equals("0")) {
                    new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("您还没有开启同步功能，是否现在开启并完成设置？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Thread t = new Thread(new Runnable() {

                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(DataManagerActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                        }

                                    });
                                    t.start();

                                }

                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create().show();
                } else {
                    Intent intent = new Intent(DataManagerActivity.this, SyncDataManagerActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.btnImportFromSDCard:
                Intent intent = new Intent(this, LocalBackupActivity.class);
                // Request code 1 is passed, but onActivityResult does not check it.
                startActivityForResult(intent, 1);
                break;
            case R.id.btnExportToSDCard:
                onBackup();
                break;
            case R.id.btnExportCSVToSDCard:
                onExportCSV();
                break;
            case R.id.btnExportHTMLToSDCard:
                onExportHTML();
                break;
            case R.id.btnExportTxt:
                onExportText();
                break;
            case R.id.btnImportFromThirdPart:
                Intent intent2 = new Intent(this, ImportFromThridPartActivity.class);
                startActivity(intent2);
                break;
            case R.id.openDataDir:
                // The path travels in EXTRA_TEXT, and setPackage limits the intent to a single
                // file-manager package. If that package is not installed, startActivity throws
                // ActivityNotFoundException.
                Intent intent3 = new Intent(Intent.ACTION_VIEW);
                intent3.putExtra(Intent.EXTRA_TEXT, "/sdcard/AccountRecorder/");
                intent3.setPackage("com.meizu.filemanager");
                startActivity(intent3);
                break;

        }
    }

}
