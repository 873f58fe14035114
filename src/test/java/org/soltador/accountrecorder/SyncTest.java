/*
 * Exercises account sign-up, sign-in, the profile, cloud sync and the sync reminder alarm against
 * an in-process stub server started before each test. Tests create server accounts with
 * newAccount(), which stores the double-MD5 form of the password. They then either sign in through
 * the real login screen or mark an earlier sign-in through AppRunner. Buttons are driven while
 * AppRunner.waitFor polls, because network work runs off the main thread. Results are read back
 * through Sync, the database and toasts, and freshInstall() wipes local state to play a second
 * phone on the same account.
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
import android.content.Context;
import android.widget.EditText;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.WDZBSyncSource;
import org.soltador.accountrecorder.ui.LoginActivity;
import org.soltador.accountrecorder.ui.ModifyProfileActivity;
import org.soltador.accountrecorder.ui.ProfileActivity;
import org.soltador.accountrecorder.ui.RegisterActivity;
import org.soltador.accountrecorder.ui.RegisterHintActivity;
import org.soltador.accountrecorder.ui.SyncDataManagerActivity;
import org.soltador.http.HttpRequestManager;
import org.soltador.oauth.MD5Util;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubserver.StubServer;

/** The app's own account and cloud sync, against stubserver.StubServer. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Taken after resetApp; used for the database, Sync, preferences and shadows.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
        // Started in each setUp; its return value also serves as the lock that
        // serverNotAnsweringEndsTheSignIn holds.
        StubServer.start();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String md5md5(String password) {
        // MD5 applied twice; the server keeps each password in this form.
        return MD5Util.MD5Encode(MD5Util.MD5Encode(password));
    }

    /** A new account on the server; returns its name. */
    static String newAccount(String password) {
        // nanoTime makes each name unique, so accounts made by different tests never collide on
        // the server.
        String name = "u" + System.nanoTime() + "@mail.example";
        StubServer.addUser(name, md5md5(password));
        return name;
    }

    private List<String> goods() {
        List<String> list = new ArrayList<>();
        // Goods of every stored bill, in the order the query returns them. Callers compare with
        // containsAll or a one-element list, so that order does not matter.
        for (Object o : DB.getInstance(app).query(Credit.class)) {
            list.add(((Credit) o).goods);
        }
        return list;
    }

    private void signIn(Activity main, String name, String password) {
        // Without a signed-in account, the head layout opens the login screen.
        main.findViewById(R.id.headLayout).performClick();
        Activity login = AppRunner.follow();
        assertTrue(String.valueOf(login), login instanceof LoginActivity);
        type(login, R.id.login_name, name);
        type(login, R.id.login_pwd, password);
        login.findViewById(R.id.login_button).performClick();
        // A successful sign-in finishes the login screen; a refused one leaves it open and the
        // wait fails.
        AppRunner.waitFor("signed in", login::isFinishing);
    }

    private void pressSync(Activity main) {
        main.findViewById(R.id.btnSync).performClick();
        AppRunner.idle();
        // The wait needs both the button enabled again and Sync not syncing; the idle that follows
        // lets the screen show the result.
        AppRunner.waitFor("sync ended", () -> main.findViewById(R.id.btnSync).isEnabled() && !Sync.getInstance(app).isSyncing());
        AppRunner.idle();
    }

    private int serverRecords() throws Exception {
        Sync sync = Sync.getInstance(app);
        // Counts the items Sync reports for the account, which the tests use as the number of
        // backups the server holds.
        return sync.getSyncItems().size();
    }

    @Test
    public void registerThenTakenNameAndMismatchRefused() throws Exception {
        Activity main = AppRunner.launch();
        main.findViewById(R.id.headLayout).performClick();
        Activity login = AppRunner.follow();
        login.findViewById(R.id.register).performClick();
        Activity register = AppRunner.follow();
        assertTrue(register instanceof RegisterActivity);
        String name = "reg" + System.nanoTime() + "@mail.example";
        type(register, R.id.login_name, name);
        type(register, R.id.login_pwd, "secret1");
        type(register, R.id.confirmPwd, "secret1");
        register.findViewById(R.id.login_button).performClick();
        // Submitting opens the hint screen for a result, and its next button sends the request to
        // the server.
        Activity hint = AppRunner.openForResult(register);
        assertTrue(hint instanceof RegisterHintActivity);
        hint.findViewById(R.id.btnNext).performClick();
        AppRunner.waitFor("register answered", hint::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(hint).getResultCode());
        // Passing the OK result back makes the register screen finish.
        AppRunner.deliverResult(hint);
        assertTrue(register.isFinishing());
        // the server keeps md5(md5(password)): a sign-in with it is accepted
        assertTrue(postLogin(name, md5md5("secret1")).contains("\"code\":0"));

        // the same name again: the server's refusal is shown
        Activity again = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(again, R.id.login_name, name);
        type(again, R.id.login_pwd, "other");
        type(again, R.id.confirmPwd, "other");
        again.findViewById(R.id.login_button).performClick();
        Activity refused = AppRunner.openForResult(again);
        refused.findViewById(R.id.btnNext).performClick();
        AppRunner.waitFor("register answered", refused::isFinishing);
        assertEquals("用户名已存在", ShadowToast.getTextOfLatestToast());
        // The refusal returns RESULT_CANCELED, and the register screen stays open for the next
        // attempt.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        // a confirmation that differs: refused before anything is sent
        while (shadowOf(again).getNextStartedActivityForResult() != null) {
            // earlier screens
        }
        // othe differs from other by one letter. The mismatch is caught on the device with a
        // toast, and no screen is started.
        type(again, R.id.confirmPwd, "othe");
        again.findViewById(R.id.login_button).performClick();
        assertEquals("再次密码输入不一样", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    private static String postLogin(String name, String pwd) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://app-server.example/index.php/account/login").openConnection();
        c.setDoOutput(true);
        // The form body holds the URL-encoded name and the hashed password, which is hex and needs
        // no encoding.
        c.getOutputStream().write(("name=" + java.net.URLEncoder.encode(name, "UTF-8") + "&pwd=" + pwd).getBytes(StandardCharsets.UTF_8));
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void signInShowsAccountProfileAndModifiesIt() throws Exception {
        String name = newAccount("pw123");
        // A 14-byte backup: {"credits":[]} is 14 characters, so the profile's size line must read
        // Utility.getSizeString(14).
        StubServer.addBackup(name, "{\"credits\":[]}".getBytes(StandardCharsets.UTF_8), 1700000000L);
        Activity main = AppRunner.launch();
        assertEquals("未登录", text(main, R.id.account));
        signIn(main, name, "pw123");
        DB db = DB.getInstance(app);
        // Signing in turns sync on and selects the app's own server as the sync type.
        assertEquals("1", db.getSetting("sync_enabled"));
        assertEquals(String.valueOf(Sync.TYPE_WDZB), db.getSetting("sync_type"));

        // Opening the left menu refreshes the account line from 未登录 to the account name.
        main.findViewById(R.id.btnOpenLeftMenu).performClick();
        AppRunner.idle();
        assertEquals(name, text(main, R.id.account));
        main.findViewById(R.id.headLayout).performClick();
        Activity profile = AppRunner.follow();
        assertTrue(String.valueOf(profile), profile instanceof ProfileActivity);
        // Waits for the server's answer to fill the backup line before the other fields are read.
        AppRunner.waitFor("profile loaded", () -> text(profile, R.id.text).startsWith("2023-11-1"));
        assertEquals(name, text(profile, R.id.account));
        assertEquals("男", text(profile, R.id.sex));
        assertEquals(Utility.getSizeString(14), text(profile, R.id.text2));

        profile.findViewById(R.id.modify).performClick();
        Activity modify = AppRunner.openForResult(profile);
        assertTrue(modify instanceof ModifyProfileActivity);
        // Picks female and sets a summary. Saving returns RESULT_OK, and delivering that result
        // makes the profile reload from the server.
        modify.findViewById(R.id.profile_female).performClick();
        type(modify, R.id.profile_summary, "记账达人");
        modify.findViewById(R.id.profile_save).performClick();
        AppRunner.waitFor("saved", modify::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
        AppRunner.deliverResult(modify);
        AppRunner.waitFor("profile reloaded", () -> text(profile, R.id.sex).equals("女"));
        assertEquals("记账达人", text(profile, R.id.summary));
    }

    @Test
    public void syncNowUploadsAndAFreshInstallGetsTheDataBack() throws Exception {
        String name = newAccount("pw123");
        AppRunner.signedInEarlier(name, "pw123");
        long time = 1700000012345L;
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            // Each goods text is unique, since 号 repeats i + 1 times. It is also long: the
            // 13-character phrase 40 times gives 520 characters, over 1500 bytes in UTF-8.
            expected.add("午餐" + i + "号".repeat(i + 1) + "在公司楼下的快餐店吃的套餐".repeat(40)); // over 1 KB each
            // Timestamps time + i keep the twenty bills distinct.
            AppRunner.addBill(1, 10 + i, expected.get(i), "食品", time + i, 1);
        }
        Activity main = AppRunner.launch();
        pressSync(main);
        assertTrue(text(main, R.id.lastBackupTimeTextView), text(main, R.id.lastBackupTimeTextView).endsWith("同步过"));
        DB db = DB.getInstance(app);
        String uploaded = BackupAndRestore.getBackupData(db);
        // The MD5 recorded for the last sync equals that of the current local backup data, so what
        // went up matches the local data.
        assertEquals(Utility.getStringMd5(uploaded), db.getLastSyncItem().md5);
        assertEquals(1, serverRecords());

        // another phone: a fresh install with one spending of its own, signed in to the same account
        freshInstall();
        // The second phone's own bill, at a timestamp none of the twenty bills uses.
        AppRunner.addBill(1, 5, "早餐", "食品", time + 100, 1);
        main = AppRunner.launch();
        signIn(main, name, "pw123");
        pressSync(main);
        expected.add("早餐");
        List<String> goods = goods();
        // The 20 restored bills plus the local 早餐 make 21, and containsAll checks that the long
        // texts came back whole.
        assertEquals(21, goods.size());
        assertTrue("restored intact", goods.containsAll(expected));
        assertTrue(text(main, R.id.lastBackupTimeTextView).endsWith("同步过"));
        // the merged data went up once and is recorded as synced: a second press uploads nothing
        assertEquals(2, serverRecords());
        pressSync(main);
        assertEquals(2, serverRecords());
        // a bill that JSON can't hold fails the sync, and nothing partial goes up
        AppRunner.addBill(1, Double.POSITIVE_INFINITY, "晚餐", "食品", time + 200, 1);
        pressSync(main);
        assertEquals(2, serverRecords());
    }

    /** Drops the app's database, settings and singletons, as a new install on another phone has none. */
    private void freshInstall() throws Exception {
        // The path is taken before the reset; afterwards the database must be gone, either deleted
        // here or already missing.
        File dbFile = app.getDatabasePath("AccoutRecorder");
        AppRunner.resetApp();
        assertTrue(app.deleteDatabase("AccoutRecorder") || !dbFile.exists());
        // commit writes synchronously, so the next launch finds no stored account or settings.
        app.getSharedPreferences(Utility.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }

    @Test
    public void syncDataManagerListsImportsAndKeepsWhatCannotBeDeleted() throws Exception {
        String name = newAccount("pw123");
        AppRunner.signedInEarlier(name, "pw123");
        // One local bill; the newer backup below is this data with its goods renamed, so an import
        // of it visibly replaces the bill.
        AppRunner.addBill(1, 1, "本地", "食品", 1700000012345L, 1);
        // The older record, whose body is not backup data.
        StubServer.addBackup(name, "not json".getBytes(StandardCharsets.UTF_8), 1700000100L);
        StubServer.addBackup(name, BackupAndRestore.getBackupData(DB.getInstance(app)).replace("本地", "服务器").getBytes(StandardCharsets.UTF_8), 1700000200L);

        // from the profile, which opens for the stored account without a sign-in in this run
        Activity main = AppRunner.launch();
        main.findViewById(R.id.btnOpenLeftMenu).performClick();
        main.findViewById(R.id.headLayout).performClick();
        Activity profile = AppRunner.follow();
        assertTrue(String.valueOf(profile), profile instanceof ProfileActivity);
        assertEquals(name, text(profile, R.id.account));
        AppRunner.waitFor("profile loaded", () -> text(profile, R.id.text).startsWith("2023-11-1"));
        profile.findViewById(R.id.syncData).performClick();
        Activity manager = AppRunner.follow();
        assertTrue(String.valueOf(manager), manager instanceof SyncDataManagerActivity);
        ListView list = (ListView) manager.findViewById(R.id.syncItemsListView);
        // Records are listed newest first: position 0 is the renamed backup and position 1 is the
        // record that is not JSON.
        AppRunner.waitFor("records listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // a reused row shows its own record, the one an import from it takes
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000100L * 1000)) + "的备份",
                ((TextView) reused.findViewById(R.id.text)).getText().toString());

        // import the newest record: the local data is replaced by it
        clickMenu(list, 0, "导入");
        AppRunner.waitFor("imported", () -> "导入成功".equals(ShadowToast.getTextOfLatestToast()));
        // The newest record replaces the local bill, so only 服务器 remains.
        assertEquals("[服务器]", goods().toString());

        // a record that is not backup data: the import fails and the local data stays
        clickMenu(list, 1, "导入");
        AppRunner.waitFor("import failed", () -> "导入失败".equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.idle();
        // The failed import left the local data as it was.
        assertEquals("[服务器]", goods().toString());

        // the own server keeps its records: the row stays
        clickMenu(list, 1, "删除");
        AppRunner.waitFor("delete answered", () -> "暂不支持删除".equals(ShadowToast.getTextOfLatestToast()));
        AppRunner.idle();
        // The server refuses deletion, so both rows stay listed.
        assertEquals(2, list.getAdapter().getCount());

        // the data manager opens it too
        main.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(0));
        Activity data = AppRunner.follow();
        data.findViewById(R.id.btnManageSyncData).performClick();
        assertEquals(SyncDataManagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens a row's menu, takes the button, confirms the dialog. */
    private void clickMenu(ListView list, int position, String button) {
        // A freshly built row is passed as the clicked view, and the screen answers with a popup
        // of buttons.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        AppRunner.idle();
        assertTrue(clickText(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), button));
        AppRunner.idle();
        // The chosen button raises a confirmation dialog, and 确定 on it carries out the action.
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(clickText(confirm.getWindow().getDecorView(), "确定"));
        AppRunner.idle();
    }

    private static boolean clickText(android.view.View v, String label) {
        // Depth-first search for the first TextView whose text equals label. Buttons are
        // TextViews, so this also finds dialog buttons. contentEquals compares against the
        // CharSequence as it is, styled text included.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            // Returns performClick's answer, which is true only when a click listener ran, so a
            // matching label with no listener fails the caller's assertTrue.
            return v.performClick();
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                if (clickText(g.getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void notSyncedForSevenDaysReminds() {
        String name = newAccount("pw123");
        AppRunner.signedInEarlier(name, "pw123");
        // The last sync is set to 8 days ago: 8 * 86400000 ms.
        DB.getInstance(app).updateSetting("last_sync_time", String.valueOf(System.currentTimeMillis() - 8 * 86400000L));
        AppRunner.launch();
        AppRunner.idleFor(1500); // the service sets its alarms a second after it starts
        ShadowAlarmManager.ScheduledAlarm day = AppRunner.alarm(AccountService.ACTION_REPEAT_ALARM_DAY);
        assertNotNull(day);
        // The day alarm repeats every AlarmManager.INTERVAL_DAY.
        assertEquals(AlarmManager.INTERVAL_DAY, day.getIntervalMs());
        fire(day);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(NotificationHelper.ID);
        assertNotNull(n);
        assertEquals("您已经超过7天没同步了", shadowOf(n).getContentTitle().toString());

        // synced two days ago: no reminder
        nm.cancelAll();
        // Two days ago is under the seven days that the reminder's title names.
        DB.getInstance(app).updateSetting("last_sync_time", String.valueOf(System.currentTimeMillis() - 2 * 86400000L));
        fire(day);
        assertNull(shadowOf(nm).getNotification(NotificationHelper.ID));
    }

    private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
        try {
            // send() can throw a checked exception; wrapping it keeps callers free of throws
            // clauses, and idle() runs the work the alarm started.
            alarm.operation.send();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        AppRunner.idle();
    }

    @Test
    public void loginAnsweredBeforeTheWaitAndAfterATokenError() throws Exception {
        String name = newAccount("pw123");
        // Email sync is selected with no account stored.
        DB.getInstance(app).updateSetting("sync_type", String.valueOf(Sync.TYPE_EMAIL));
        Sync sync = Sync.getInstance(app);
        // the mail source has no account: it answers at once, through the token-error path
        assertFalse(loginInWorker(sync));
        // the same Sync, now with a good account of the own server, signs in
        sync.setSyncType(Sync.TYPE_WDZB, AbstractSyncSource.createSyncConfig(name, "pw123"));
        sync.setUserName(name);
        sync.setPassword("pw123");
        assertTrue(loginInWorker(sync));
    }

    /** Runs Sync.login() on a worker thread as the app does, serving the main looper meanwhile. */
    private static boolean loginInWorker(Sync sync) throws Exception {
        // Index 0 holds login()'s result and index 1 a done flag; the array lets the lambda write
        // both.
        final boolean[] result = new boolean[2];
        Thread t = new Thread(() -> {
            try {
                result[0] = sync.login();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flag is set even after an exception, so the wait ends and a failed call reads as
            // false.
            result[1] = true;
        });
        t.start();
        // waitFor keeps serving the main looper, so any work login() hands to the main thread can
        // run while the worker blocks.
        AppRunner.waitFor("login() returned", () -> result[1]);
        return result[0];
    }

    @Test
    public void serverNotAnsweringEndsTheSignIn() throws Exception {
        String name = newAccount("pw123");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_name, name);
        type(login, R.id.login_pwd, "pw123");
        synchronized (StubServer.start()) { // the server takes no request until the client gives up
            login.findViewById(R.id.login_button).performClick();
            AppRunner.waitFor("sign-in failed", () -> "登录失败，请检查用户名和密码".equals(ShadowToast.getTextOfLatestToast()));
        }
        // The failed sign-in leaves the login screen open.
        assertFalse(login.isFinishing());
    }

    /** Turning sync off in the settings clears the stored account: SettingsTest.syncRowNamesWhatATapDoesAndTurningOffResets. */
    @Test
    public void profileWithAUidThatIsNoNumberAndSmallSlips() throws Exception {
        String name = newAccount("pw123");
        AppRunner.signedInEarlier(name, "pw123");
        // Stores a uid of x1, which is no number.
        DB.getInstance(app).addOrReplace(WDZBSyncSource.WDZB_UID, "x1");
        // a stored uid that is no number: the profile does not crash, the server's answer is shown
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(name, text(profile, R.id.account));
        // The profile finishes after showing the server's refusal.
        AppRunner.waitFor("profile answered", profile::isFinishing);
        assertEquals("用户不存在", ShadowToast.getTextOfLatestToast());

        // Cookie parsing splits at the first '=' only and drops the attributes after ';', so a
        // value ending in == keeps its trailing characters.
        assertEquals("a=b==", HttpRequestManager.Cookie.parse("sid=a=b==; path=/").value);
        assertEquals(Sync.TYPE_WDZB, new WDZBSyncSource(app).getSyncType());
    }
}
