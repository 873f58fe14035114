/*
 * Robolectric tests of data management: JSON backup to external storage and restore from it,
 * reset, CSV, TXT and HTML exports with the send dialog, import from two third-party CSV layouts,
 * and the daily backup alarm. setUp resets the app, points shadow external storage at the parent
 * of the app's backup folder and wipes that folder. tearDown wipes it again, so every test starts
 * with no backups or exports on disk. Each test reaches a screen by launching the main activity
 * through AppRunner and following the activity it starts. It then clicks views by id, confirms
 * dialogs, and waits on a toast or dialog for background work to end.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Account;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.data.GroupCredit;
import org.soltador.accountrecorder.data.Template;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.DataManagerActivity;
import org.soltador.accountrecorder.ui.ImportFromThridPartActivity;
import org.soltador.accountrecorder.ui.LocalBackupActivity;
import org.soltador.accountrecorder.ui.SettingActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Data management: local backup and restore, exports, third-party CSV import, reset, daily backup.
 * The reminder after days without records: SettingsTest.reminderChoiceIsWhatTheDailyCheckUses.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * The Robolectric application, set again before each test.
     */
    private Application app;
    /**
     * The app's backup folder, the one setUp and tearDown delete.
     */
    private File dir;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
        // The app's folder is fixed when BackupAndRestore loads: point this test's external storage at it.
        dir = new File(BackupAndRestore.BACKUP_RESTORE_DIR);
        ShadowEnvironment.setExternalStorageDirectory(dir.getParentFile().toPath());
        // The folder path is the same in every test, so files left by an earlier test are removed
        // first.
        delete(dir);
    }

    @After
    public void tearDown() {
        delete(dir);
    }

    /**
     * Deletes children before the folder itself, because File.delete fails on a directory that is
     * not empty. listFiles returns null for a plain file or a missing path, so both cases end in a
     * single delete. Failures are ignored.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }

    /**
     * clear() zeroes every field, including seconds and milliseconds. month is 1-based here and
     * shifted to Calendar's 0-based month. For example, time(2014, 3, 5, 0, 0) is midnight on 5
     * March 2014 in the default time zone.
     */
    private static long time(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    /** A bill on day d (yyyy-m-d) at 12:34:00.567, so that a restore must keep its exact time. */
    private static Credit addCredit(int type, double price, String goods, String d, int account) {
        String[] ymd = d.split("-");
        long time = time(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]), 12, 34) + 567;
        return AppRunner.addBill(type, price, goods, "食品", time, account);
    }

    private static void clickRow(ListView list, int position) {
        AppRunner.idleFor(100); // lets the pending frame run, so new windows are measured and laid out
        View row = list.getChildAt(position);
        // Clicks the laid-out child if one exists. Otherwise it asks the adapter to build the row
        // view, so a row that is not yet on screen can still be clicked. The position is also
        // passed as the item id.
        list.performItemClick(row != null ? row : list.getAdapter().getView(position, null, list), position, position);
        // Runs what the click posted, such as a popup, dialog or started activity.
        AppRunner.idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static DataManagerActivity openDataManager() {
        Activity main = AppRunner.launch();
        // Menu item 0 on the main screen opens data management. follow() returns the activity that
        // this click started.
        shadowOf(main).clickMenuItem(0);
        return (DataManagerActivity) AppRunner.follow();
    }

    /** Opens the row's popup in LocalBackupActivity and picks item (0 import, 1 delete, 2 send). */
    private void popup(LocalBackupActivity screen, int row, int item) {
        clickRow((ListView) screen.findViewById(R.id.list), row);
        // The popup is read as the application's most recent one, and its own list holds the
        // import, delete and send items.
        ListView items = (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.list);
        clickRow(items, item);
    }

    private void restore(LocalBackupActivity screen, int row, String expected) {
        // Clearing toasts first means the wait below can only match a toast produced by this
        // restore.
        ShadowToast.reset();
        popup(screen, row, 0);
        AppRunner.confirmDialog();
        // The restore's outcome is known only from its toast, so the helper waits until the latest
        // toast equals the expected text.
        AppRunner.waitFor(expected, () -> expected.equals(toast()));
    }

    private static void write(File file, String text, String charset) throws Exception {
        // Creates any missing parent folders. The charset parameter lets a test write GB18030
        // files as well as UTF-8.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(Charset.forName(charset)));
        }
    }

    @Test
    public void backupResetAndRestoreBringBillsBack() throws Exception {
        DB db = DB.getInstance(app);
        Account card = new Account();
        card.name = "工资卡";
        card.type = 1;
        // addAccount returns the new row id as a long. It is narrowed to int to serve as a bill's
        // ac_type.
        int cardId = (int) db.addAccount(card);
        Credit gone = addCredit(1, 1, "删掉的", "2014-3-1", 1);
        addCredit(1, 12.5, "午餐", "2014-3-5", cardId);
        Credit party = addCredit(2, 90, "聚餐", "2014-3-6", 1);
        // This bill is removed before the backup is taken, so it must not come back after the
        // restore.
        db.removeCredit(gone._id);
        // Two members with shares of 30 and 60 are attached to the 90 group bill (type 2).
        AppRunner.addGroupMember(party, "张三", "1381", 30);
        AppRunner.addGroupMember(party, "李四", "1382", 60);
        // A snapshot of the bills, compared field by field with the restored ones.
        ArrayList<Credit> before = db.query(Credit.class);

        // The main screen's third page opens data management.
        DataManagerActivity screen = (DataManagerActivity) AppRunner.clickPage(AppRunner.launch(), 2, 0);

        screen.findViewById(R.id.btnExportToSDCard).performClick();
        AppRunner.confirmDialog();
        assertEquals("备份成功!", toast());
        // Backups go to BACKUP_RESTORE_DIR2. There must be exactly one, named by digits followed
        // by .json.
        File[] backups = new File(BackupAndRestore.BACKUP_RESTORE_DIR2).listFiles();
        assertEquals(1, backups.length);
        assertTrue(backups[0].getName().matches("\\d+\\.json"));
        // After a backup, the restore button's lower-left label shows the last backup time.
        assertTrue(text(screen.findViewById(R.id.btnImportFromSDCard), R.id.txtLeftBottom).startsWith("最后备份时间"));

        screen.findViewById(R.id.btnResetData).performClick();
        AppRunner.confirmDialog();
        // Reset runs behind a ProgressDialog. The reset counts as done once that dialog is the
        // latest one and no longer showing.
        AppRunner.waitFor("reset", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
        assertTrue(db.query(Credit.class).isEmpty());
        assertTrue(db.query(GroupCredit.class).isEmpty());
        // the reset keeps one default-data checksum, the one sync compares with
        assertEquals(1, DatabaseUtils.queryNumEntries(db.getSqLiteDatabase(), "Setting", "name=?", new String[] {"default_data_md5"}));

        screen.findViewById(R.id.btnImportFromSDCard).performClick();
        LocalBackupActivity local = (LocalBackupActivity) AppRunner.follow();
        // Only the single backup made above is listed.
        assertEquals(1, ((ListView) local.findViewById(R.id.list)).getAdapter().getCount());
        restore(local, 0, "导入成功！");

        ArrayList<Credit> after = db.query(Credit.class);
        assertEquals(before.size(), after.size());
        // Rows are compared by position, which relies on query returning them in the same order
        // before and after the restore.
        for (int i = 0; i < after.size(); i++) {
            assertEquals(before.get(i).goods, after.get(i).goods);
            assertEquals(before.get(i).date, after.get(i).date);
            assertEquals(before.get(i).credit_timestamp, after.get(i).credit_timestamp);
            assertEquals(before.get(i).ac_type, after.get(i).ac_type);
        }
        // The restored first bill still points to an account named 工资卡, so the link between bill
        // and account survives the reset and restore.
        assertEquals("工资卡", ((Account) db.query(Account.class, after.get(0).ac_type)).name);
        // after.get(1) is the group bill, the second of the two bills that remain.
        List<GroupCredit> members = db.getMembersByCreditId(after.get(1)._id);
        assertEquals(2, members.size());
        assertEquals("张三", members.get(0).contact);
        assertEquals(60, members.get(1).price, 0.001);

        // a bill that JSON can't hold fails the backup, and no partial file is kept
        addCredit(1, Double.POSITIVE_INFINITY, "午餐", "2014-3-7", 1);
        screen.findViewById(R.id.btnExportToSDCard).performClick();
        AppRunner.confirmDialog();
        assertEquals("导出失败", toast());
        // Still only the earlier backup: no file is left for the failed export.
        assertEquals(1, new File(BackupAndRestore.BACKUP_RESTORE_DIR2).listFiles().length);
    }

    @Test
    public void localBackupsListPickedFolderNewestFirstAndReportRestoreResult() throws Exception {
        // A Download folder beside the app folder, under the same shadow external storage.
        File other = new File(dir.getParentFile(), "Download");
        // An older backup without credit_timestamp: the time comes from the date. Its loan entry
        // without a timestamp belongs to the loan whose id it names.
        write(new File(other, "1500000000000.json"), "{\"credits\":[{\"type\":1,\"price\":8.5,\"goods\":\"早餐\","
                + "\"category\":\"食品\",\"date\":\"2014-3-5\",\"timestamp\":1394000000000,\"ac_type\":1},"
                + "{\"_id\":2,\"type\":3,\"price\":20,\"date\":\"2014-3-6\",\"timestamp\":1394100000000},"
                + "{\"_id\":3,\"type\":3,\"price\":30,\"date\":\"2014-3-7\",\"timestamp\":1394200000000}],"
                + "\"BorrowReturn\":[{\"credit_id\":3,\"contact\":\"李四\",\"price\":30,\"type\":3}],"
                + "\"templates\":[{\"name\":\"早饭\",\"type\":1,\"price\":8.5,\"goods\":\"早餐\",\"date\":\"2014-3-5\"}]}", "utf-8");
        // This file is valid JSON but holds none of the backup keys. Its restore must report
        // failure.
        write(new File(other, "1600000000000.json"), "{\"broken\":1}", "utf-8");
        // This file sits in the app's backup folder and is the only one listed before the folder
        // is changed.
        write(new File(BackupAndRestore.BACKUP_RESTORE_DIR2, "1400000000000.json"), "{}", "utf-8");

        openDataManager().findViewById(R.id.btnImportFromSDCard).performClick();
        LocalBackupActivity local = (LocalBackupActivity) AppRunner.follow();
        ListView list = (ListView) local.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());

        // "keep N" box: unchecking keeps every backup.
        local.findViewById(R.id.checkBox).performClick();
        // "-1" is the stored value meaning that every backup is kept.
        assertEquals("-1", DB.getInstance(app).getSetting("only_save_backups"));

        // "change dir": the file picked names the folder to list.
        local.findViewById(R.id.btnChangeDir).performClick();
        // The screen starts a chooser for the file pick. Its intent is taken here so a result can
        // be delivered to it.
        Intent pick = shadowOf(local).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // Answers with a file inside Download. The screen then lists that file's folder, so both
        // JSON files there appear.
        shadowOf(local).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(other, "1500000000000.json"))));
        AppRunner.idle();
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: 1600000000000.json is listed before 1500000000000.json.
        assertTrue(((LocalBackupActivity.BackupInfo) list.getAdapter().getItem(0)).path.endsWith("1600000000000.json"));

        // Row 0 is the file with no backup keys. Its restore fails and adds no bills.
        restore(local, 0, "导入失败！");
        DB db = DB.getInstance(app);
        assertTrue(db.query(Credit.class).isEmpty());

        restore(local, 1, "导入成功！");
        Credit credit = (Credit) db.query(Credit.class).get(0);
        assertEquals("早餐", credit.goods);
        // This bill has no credit_timestamp, so its time becomes midnight of its date rather than
        // its timestamp field.
        assertEquals(time(2014, 3, 5, 0, 0), credit.credit_timestamp);
        Template template = (Template) db.query(Template.class).get(0);
        assertEquals(time(2014, 3, 5, 0, 0), template.credit_timestamp);
        ArrayList<Credit> credits = db.query(Credit.class);
        // The second bill, _id 2 in the file, is named by no BorrowReturn entry, so it gets no
        // loan row. The entry with credit_id 3 attaches to the third bill.
        assertNull(db.getBorrowReturnItemByCreditId(credits.get(1)._id));
        assertEquals("李四", db.getBorrowReturnItemByCreditId(credits.get(2)._id).contact);
    }

    @Test
    public void exportsCsvTxtAndHtmlThenOffersToSend() throws Exception {
        addCredit(1, 12.5, "午餐", "2014-3-5", 1);
        addCredit(0, 100, "工资", "2014-3-6", 1);
        DataManagerActivity screen = openDataManager();
        // Exports are written to an exports subfolder of the app folder.
        File exports = new File(dir, "exports");

        screen.findViewById(R.id.btnExportCSVToSDCard).performClick();
        AppRunner.idle();
        File[] files = exports.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".csv"));
        String csv = new String(java.nio.file.Files.readAllBytes(files[0].toPath()), "utf-8");
        // The summary line totals the two bills: income 100.00 and spending 12.50.
        assertTrue(csv, csv.contains("午餐") && csv.contains("收入:100.00 支出:12.50"));

        // The view/send dialog: send attaches the file.
        ListView items = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        clickRow(items, 1);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started intent is a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(files[0]), send.getParcelableExtra(Intent.EXTRA_STREAM));

        screen.findViewById(R.id.btnExportTxt).performClick();
        AppRunner.idle();
        // The CSV is still in the folder, so the TXT file is found by its extension.
        File txt = Arrays.stream(exports.listFiles()).filter(f -> f.getName().endsWith(".txt")).findFirst().get();
        assertTrue(new String(java.nio.file.Files.readAllBytes(txt.toPath()), "utf-8").contains("午餐"));

        screen.findViewById(R.id.btnExportHTMLToSDCard).performClick();
        AppRunner.idle();
        File html = new File(exports, "我的账本.html");
        String page = new String(java.nio.file.Files.readAllBytes(html.toPath()));
        assertTrue(page, page.contains("<td>午餐</td>") && page.contains("消费:<span class='fc_red'>12.50¥</span>"));
        // The toast reports where the export was written.
        assertTrue(toast().startsWith("文件己导出到"));
    }

    @Test
    public void importsBothThirdPartyCsvFormats() throws Exception {
        // The 随手记 layout: a title line before the header, signed amounts, and GB18030 encoding.
        File shuishouji = new File(dir.getParentFile(), "随手记.csv");
        write(shuishouji, "随手记导出文件\n"
                + "类别,日期,二级分类,商户名称,用户,账户,币种,金额,成员,标签,备注,地址\n"
                + "支出,2013-02-01 12:30:00,早餐,包子,,招行卡,人民币,-5.5,,,早饭,\n"
                + "支出,2013-02-01 12:45:00,午餐,面条,,招行卡,人民币,-12,,,午饭,\n"
                + "转账,2013-02-01 13:00:00,转账,,,招行卡,人民币,-50,,,,\n"
                + "收入,2013-02-02 09:00:00,工资,工资,,招行卡,人民币,3000,,,二月,\n"
                // Rows read within one millisecond must all be kept.
                + String.join("", java.util.Collections.nCopies(20, "支出,2013-02-02 10:00:00,早餐,豆浆,,招行卡,人民币,-2,,,,\n")),
                "GB18030");
        File superMoney = new File(dir.getParentFile(), "supermoney.csv");
        write(superMoney, "日期,总流水号,金额,收入与支出,分类名称,备注,帐户名称,地址,图片名称\n"
                + "2013-02-03,1,25.5,消费,餐饮,和同事,建行卡,北京,img1.jpg\n"
                + "2013-02-04,2,100,收入,奖金,年终,建行卡,上海,\n"
                + "2013-02-05,3,4,消费,交通,,,,\n", "utf-8");

        DataManagerActivity screen = openDataManager();
        screen.findViewById(R.id.btnImportFromThirdPart).performClick();
        ImportFromThridPartActivity importer = (ImportFromThridPartActivity) AppRunner.follow();
        ((EditText) importer.findViewById(R.id.import_path)).setText(shuishouji.getAbsolutePath());
        importer.findViewById(R.id.import_button).performClick();
        // Of the 24 data rows, 23 become bills. These include all twenty copies that share one
        // time.
        AppRunner.waitFor("imported", () -> "成功导入23条记录".equals(toast()));

        DB db = DB.getInstance(app);
        ArrayList<Credit> credits = db.query(Credit.class);
        assertEquals(23, credits.size());
        ArrayList<Account> cards = db.query(Account.class, null, "name=?", new String[]{"招行卡"}, null);
        // The account is created only once, although every row names it.
        assertEquals(1, cards.size());
        assertEquals(cards.get(0)._id, credits.get(1).ac_type);
        // The time comes from the row's date and time column: 12:30 on 1 February 2013.
        assertEquals(time(2013, 2, 1, 12, 30), credits.get(0).credit_timestamp);
        assertEquals("早饭", credits.get(0).memo);

        ShadowToast.reset();
        // Switches the importer to the supermoney layout before the path is set and the import
        // runs.
        importer.findViewById(R.id.import_type_supermoney).performClick();
        ((EditText) importer.findViewById(R.id.import_path)).setText(superMoney.getAbsolutePath());
        importer.findViewById(R.id.import_button).performClick();
        AppRunner.waitFor("imported", () -> "成功导入3条记录".equals(toast()));

        // The 随手记 rows are dated 1–2 February, so date ≥ "2013-02-03" selects only the three
        // supermoney rows. The zero-padded strings compare in date order.
        credits = db.query(Credit.class, null, "date>=?", new String[]{"2013-02-03"}, null);
        assertEquals(3, credits.size());
        assertEquals("和同事", credits.get(0).memo);
        cards = db.query(Account.class, null, "name=?", new String[]{"建行卡"}, null);
        assertEquals(1, cards.size());
        assertEquals(cards.get(0)._id, credits.get(0).ac_type);
        assertEquals(cards.get(0)._id, credits.get(1).ac_type);
        cards = db.query(Account.class, null, "name=?", new String[]{"现金"}, null);
        assertEquals(1, cards.size());
        // The row with an empty account column is assigned to an account named 现金, created once.
        assertEquals(cards.get(0)._id, credits.get(2).ac_type);
    }

    /**
     * Collects the title of every posted notification. String.valueOf turns a missing title into
     * the text "null" instead of throwing.
     */
    private static List<String> notificationTitles() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    @Test
    public void dailyBackupRunsAtSetTimeRearmsAndStopsWhenSwitchedOff() throws Exception {
        // Ten older backups are seeded, so the daily run must prune the oldest one to keep ten.
        for (int i = 0; i < 10; i++) {
            write(new File(BackupAndRestore.BACKUP_RESTORE_DIR2, (1000000000000L + i) + ".json"), "{}", "utf-8");
        }
        Activity main = AppRunner.launch();
        AppRunner.idleFor(2000); // AccountService sets up its alarms a second after it starts
        ShadowAlarmManager.ScheduledAlarm alarm = AppRunner.alarm(AccountService.ACTION_WAKEUP_ALARM);
        assertNotNull(alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The wake-up alarm is set for hour 23 and lies in the future.
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());

        // Fires the alarm by sending its PendingIntent directly.
        alarm.operation.send();
        AppRunner.idle();
        File[] backups = new File(BackupAndRestore.BACKUP_RESTORE_DIR2).listFiles();
        // 10 seeded backups plus 1 new one is 11. Removing the oldest, 1000000000000.json, leaves
        // 10.
        assertEquals(10, backups.length);
        assertFalse(new File(BackupAndRestore.BACKUP_RESTORE_DIR2, "1000000000000.json").exists());
        assertTrue(notificationTitles().contains("备份数据成功"));
        assertFalse(DB.getInstance(main).getSetting("LastBackupTime").isEmpty());
        ShadowAlarmManager.ScheduledAlarm next = AppRunner.alarm(AccountService.ACTION_WAKEUP_ALARM);
        // The re-armed alarm lies more than a minute ahead, so the backup does not immediately
        // fire again.
        assertTrue(next.triggerAtTime > System.currentTimeMillis() + 60 * 1000);
        // a backup that cannot be written is reported, and the next day's alarm is still set
        File dir = new File(BackupAndRestore.BACKUP_RESTORE_DIR2);
        for (File f : dir.listFiles()) {
            f.delete();
        }
        // Replaces the backup folder with a plain file of the same name, so writing the next
        // backup fails.
        assertTrue(dir.delete() && dir.createNewFile());
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).fireAlarm(next);
        AppRunner.idle();
        assertTrue(notificationTitles().contains("备份数据失败"));
        assertNotNull(AppRunner.alarm(AccountService.ACTION_WAKEUP_ALARM));
        // Removes the placeholder file. The field dir, cleaned by tearDown, is a different folder.
        dir.delete();

        // Menu item 3 on the main screen opens settings.
        shadowOf(main).clickMenuItem(3);
        SettingActivity settings = (SettingActivity) AppRunner.follow();
        AppRunner.idleFor(1000);
        // Toggling auto backup off stores "0" and cancels the wake-up alarm.
        settings.findViewById(R.id.btnAutoBackup).performClick();
        AppRunner.follow();
        assertEquals("0", DB.getInstance(main).getSetting("alarm_backup_enabled"));
        assertEquals(null, AppRunner.alarm(AccountService.ACTION_WAKEUP_ALARM));
    }
}
