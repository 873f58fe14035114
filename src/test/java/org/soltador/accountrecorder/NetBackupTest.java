/*
 * Robolectric tests for network backup through three kinds of service: mail over IMAP, a cloud
 * disk served by the stub server, and sync plug-ins bound as services. The three main tests bind
 * their service from the selection screen and then share backupAndRestoreJobs, which backs up
 * twice, lists, restores, deletes, backs up from the list and unbinds, checking the DB and toasts
 * after each step. Other tests call Mail, VDiskSyncSource and the plug-in source directly for
 * retention, folder creation, key handling and failure paths. Mail tests run a GreenMail IMAP
 * server built per test in its own class loader and stopped in tearDown; setUp starts the stub
 * server and resets the app before every test.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Mail;
import org.soltador.accountrecorder.sync.PluginSyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.SyncItem;
import org.soltador.accountrecorder.sync.VDiskSyncSource;
import org.soltador.accountrecorder.ui.NetSpaceBackupActvity;
import org.soltador.accountrecorder.ui.SelectSyncTypeActivity;
import org.soltador.accountrecorder.ui.SetupSyncActivity;
import org.soltador.accountrecorder.ui.SyncHintActivity;
import org.soltador.api.sinavdisk.VDiskAPI;
import org.soltador.api.sinavdisk.VDiskFileInfo;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import stubplugin.SyncPluginService;
import stubserver.StubServer;

/** Network backup: bind mail, the cloud disk or a sync plug-in, back up, list, restore, delete, unbind. */
@RunWith(RobolectricTestRunner.class)
public class NetBackupTest {
    /**
     * Mail account used by all mail tests; its domain also gives the IMAP host name.
     */
    private static final String MAIL = "user@mail.example";
    /**
     * IMAP folder the mail source keeps its backups in; the retention test fills it directly.
     */
    private static final String FOLDER = "我的帐本";

    /**
     * Only set by tests that call startMail; tearDown stops it when present.
     */
    private MailServer mMailServer;
    private Application mApp;
    private DB mDB;

    @Before
    public void setUp() throws Exception {
        // Stub server is started before the app reset so cloud-disk and plug-in calls made during
        // the test reach it.
        StubServer.start();
        AppRunner.resetApp();
        mApp = RuntimeEnvironment.getApplication();
        mDB = DB.getInstance(mApp);
    }

    @After
    public void tearDown() throws Exception {
        // Tests without mail never create the server, hence the null check.
        if (mMailServer != null) {
            mMailServer.stop();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void mailBackupBindBackupListRestoreDeleteUnbind() throws Exception {
        startMail("secret");
        SelectSyncTypeActivity select = openNetworkBackup();
        View button = select.findViewById(R.id.btnMail);
        // bindMail returns the finished setup screen; delivering its result back to the selection
        // screen is what marks the button bound.
        AppRunner.deliverResult(bindMail(select, "secret"));
        assertTrue(mDB.getBooleanSetting("email_binded"));
        assertEquals("已绑定", status(button));

        backupAndRestoreJobs(select, button, "email_binded");
        // After unbinding, the stored mail user name is cleared to an empty string.
        assertEquals("", mDB.getSetting("mail_usr"));
    }

    @Test
    public void vdiskBackupBindBackupListRestoreDeleteUnbind() throws Exception {
        // nanoTime makes the account name differ between runs.
        String account = "vdisk" + System.nanoTime() + "@mail.example";
        SelectSyncTypeActivity select = openNetworkBackup();
        View button = select.findViewById(R.id.btnSinaVdisk);
        button.performClick();
        // Bind flow is a chain of result screens: select opens setup, setup opens the hint, and
        // each result is delivered back in reverse order.
        SetupSyncActivity setup = (SetupSyncActivity) AppRunner.openForResult(select);
        type(setup, account, "pwd");
        setup.findViewById(R.id.btnNext).performClick();
        SyncHintActivity hint = (SyncHintActivity) AppRunner.openForResult(setup);
        hint.findViewById(R.id.btnNext).performClick();
        // Binding happens off the main thread, so the hint screen is polled until it finishes.
        AppRunner.waitFor("bound", hint::isFinishing);
        AppRunner.deliverResult(hint);
        assertTrue(setup.isFinishing());
        AppRunner.deliverResult(setup);
        assertTrue(mDB.getBooleanSetting("vdisk_binded"));

        backupAndRestoreJobs(select, button, "vdisk_binded");
    }

    @Test
    public void pluginBackupBindBackupListRestoreDeleteUnbind() throws Exception {
        SelectSyncTypeActivity select = openNetworkBackup();
        View button = select.findViewById(R.id.btnBaidupcs);
        button.performClick();
        // Plug-in bind completes asynchronously; the status text of the button becomes 已绑定 when it
        // is done.
        AppRunner.waitFor("bound", () -> "已绑定".equals(status(button)));
        assertTrue(Utility.getSharedPrefrenceBooleanValue(mApp, "baidu_binded", false));

        backupAndRestoreJobs(select, button, "baidu_binded");
        // Plug-in bind state lives in shared preferences rather than DB settings, and unbind sets
        // it to false.
        assertFalse(Utility.getSharedPrefrenceBooleanValue(mApp, "baidu_binded", true));
    }

    /**
     * Back up twice from the service's menu, open the list (newest first, with the backup times), restore
     * the older one and see its bill back, delete one, back up from the list, unbind.
     */
    @SuppressWarnings("unchecked")
    private void backupAndRestoreJobs(SelectSyncTypeActivity select, View button, String flag) throws Exception {
        // Each backup holds the bills present at that moment: the first has only 午餐, the second 午餐
        // and 晚餐.
        addCredit("午餐", 12.5);
        backup(button);
        addCredit("晚餐", 30);
        // Backup keys have one-second resolution, so without this the second backup could reuse
        // the first key.
        nextSecond();
        backup(button);

        button.performClick();
        AppRunner.clickPopupMenu(R.id.menuRestore);
        NetSpaceBackupActvity list = (NetSpaceBackupActvity) AppRunner.openForResult(select);
        ListView listView = (ListView) list.findViewById(R.id.list);
        // List loads asynchronously; with newest first, position 0 is the second backup and
        // position 1 the first.
        AppRunner.waitFor("two backups listed", () -> listView.getAdapter().getCount() == 2);
        SyncItem newest = (SyncItem) listView.getAdapter().getItem(0);
        SyncItem older = (SyncItem) listView.getAdapter().getItem(1);
        assertTrue(newest.timestamp > older.timestamp);
        // Timestamps are seconds, so multiplying by 1000 compares them with the clock in
        // milliseconds; the older backup must be under a minute old.
        assertTrue(older.timestamp * 1000 > System.currentTimeMillis() - 60000);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertTrue(rowText(listView, 1).startsWith(today));

        // Removing every type-1 bill empties the book, so a count of 1 afterwards can only come
        // from the restore.
        for (Credit credit : (ArrayList<Credit>) mDB.getAllCreditsByType(1)) {
            mDB.removeCredit(credit._id);
        }
        assertEquals(0, mDB.getAllCreditsCount());
        // Restores the older backup at position 1, which held only 午餐.
        clickRowButton(listView, 1, "导入");
        AppRunner.confirmDialog();
        AppRunner.waitFor("restored", () -> "导入成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, mDB.getAllCreditsCount());
        assertEquals("午餐", ((Credit) mDB.getAllCreditsByType(1).get(0)).goods);

        // Deletes the newest backup at position 0, leaving the list with one row.
        clickRowButton(listView, 0, "删除");
        AppRunner.confirmDialog();
        AppRunner.waitFor("deleted", () -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, listView.getAdapter().getCount());
        list.onBackPressed();

        button.performClick();
        AppRunner.clickPopupMenu(R.id.menuRestore);
        // Reopening the list reloads from the service, proving the delete reached it: the one
        // remaining key is the older backup's.
        NetSpaceBackupActvity list2 = (NetSpaceBackupActvity) AppRunner.openForResult(select);
        ListView listView2 = (ListView) list2.findViewById(R.id.list);
        AppRunner.waitFor("backups listed", () -> listView2.getAdapter().getCount() > 0);
        assertEquals(1, listView2.getAdapter().getCount());
        assertEquals(older.key, ((SyncItem) listView2.getAdapter().getItem(0)).key);

        nextSecond();
        list2.findViewById(R.id.backup).performClick();
        // Both the toast and the reloaded count are awaited, since the toast alone can appear
        // before the list refreshes.
        AppRunner.waitFor("backed up from the list", () -> "上传成功".equals(ShadowToast.getTextOfLatestToast()) && listView2.getAdapter().getCount() == 2);
        assertTrue(((SyncItem) listView2.getAdapter().getItem(0)).timestamp > older.timestamp);

        // Unbinding from the list closes it and turns off the service's flag passed in by the
        // caller.
        list2.findViewById(R.id.unbind).performClick();
        assertTrue(list2.isFinishing());
        assertFalse(mDB.getBooleanSetting(flag));
    }

    // ------------------------------------------------------------------ rules and error paths

    /** A wrong password is refused when binding, and a backup after the password changed reports failure. */
    @Test
    public void wrongMailPasswordIsRefused() throws Exception {
        startMail("secret");
        SelectSyncTypeActivity select = openNetworkBackup();
        View button = select.findViewById(R.id.btnMail);
        // Setup with the wrong password answers with an error toast and RESULT_CANCELED, and
        // nothing is bound.
        SetupSyncActivity setup = bindMail(select, "wrong");
        assertEquals("用户名或者密码错误!", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setup).getResultCode());
        assertFalse(mDB.getBooleanSetting("email_binded"));

        // Binds through the Mail API directly, since the refused setup left no account to back up
        // with.
        Mail mail = new Mail(mApp);
        mail.setUserName(MAIL);
        mail.setPassword("secret");
        mail.saveSetting(false);
        mail.bind();
        // Password changes on the server after binding, so the stored password no longer signs in
        // and the backup must fail.
        mMailServer.setPassword(MAIL, "changed");
        startBackup(button);
        AppRunner.waitFor("backup failed", () -> "上传失败".equals(status(button)));
        // Extra idle lets any later status update land, so the failure is checked as the final
        // state, not a passing one.
        AppRunner.idle();
        assertEquals("上传失败", status(button));
        assertEquals("用户名或者密码错误!", ShadowToast.getTextOfLatestToast());
    }

    /** With no backup folder yet the list is empty; a backup signs in with the part before @ and keeps the newest 30. */
    @Test
    public void mailBackupKeepsNewestThirty() throws Exception {
        startMail("secret");
        Mail mail = new Mail(mApp);
        mail.setUserName(MAIL);
        mail.setPassword("secret");
        // Before any backup the folder does not exist, and listing still succeeds with no items.
        assertTrue(mail.login(null));
        assertEquals(0, mail.getSyncItems().size());

        Store store = Session.getInstance(new Properties()).getStore("imap");
        // Signs in as "user", the login name startMail registered for MAIL, the part before the @.
        store.connect(mailHost(), 143, "user", "secret");
        Folder folder = store.getFolder(FOLDER);
        folder.create(Folder.HOLDS_MESSAGES);
        // Thirty old backups dated 2020-1-1 through 2020-1-30, appended straight into the folder.
        Message[] old = new Message[30];
        for (int i = 0; i < old.length; i++) {
            old[i] = new MimeMessage((Session) null);
            old[i].setSubject("2020-1-" + (i + 1) + " 10:00:00");
            old[i].setText("{}");
        }
        folder.appendMessages(old);
        store.close();

        // Adding a 31st backup drops the oldest: the list keeps 30, now running from 2020-1-2 to
        // the new 2024-5-6 entry.
        assertTrue(mail.putSyncData("2024-5-6 07:08:09", "{\"credits\":[]}"));
        ArrayList<SyncItem> items = mail.getSyncItems();
        assertEquals(30, items.size());
        assertEquals("2020-1-2 10:00:00", items.get(0).key);
        assertEquals("2024-5-6 07:08:09", items.get(29).key);
        // Item timestamp is the key parsed as local time in seconds, matching the key's own
        // format.
        assertEquals(new SimpleDateFormat("yyyy-M-d HH:mm:ss").parse("2024-5-6 07:08:09").getTime() / 1000,
                items.get(29).timestamp);
        assertEquals("{\"credits\":[]}", mail.getSyncData("2024-5-6 07:08:09"));
    }

    /** The first login creates the folder and the upload goes into it; file info keeps the file's sha1. */
    @Test
    public void vdiskFirstUploadGoesIntoNewFolder() throws Exception {
        String account = "fresh" + System.nanoTime() + "@mail.example";
        VDiskSyncSource source = new VDiskSyncSource(mApp);
        source.setUserName(account);
        source.setPassword("pwd");
        // First login for a new account, with no backup folder yet; the upload must still succeed
        // and be listed.
        assertTrue(source.login(null));
        String json = "{\"credits\":[]}";
        assertTrue(source.putSyncData("2024-5-6 07:08:09", json));
        ArrayList<SyncItem> items = source.getSyncItems();
        assertEquals(1, items.size());
        assertEquals(json, source.getSyncData(items.get(0).key));

        VDiskAPI api = new VDiskAPI();
        assertTrue(api.getToken(account, "pwd", true));
        // For the cloud disk the item key is the file id, parsed as a long.
        VDiskFileInfo info = api.getFileInfo(Long.parseLong(items.get(0).key));
        assertEquals("2024-5-6 07:08:09.json", info.name);
        // Hex of the UTF-8 JSON's SHA-1; signum 1 keeps the value positive and %040x restores
        // leading zeros that BigInteger drops, giving the full 40 digits.
        String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(json.getBytes("UTF-8"))));
        assertEquals(sha1, info.sha1);
    }

    /** Login returns once the plug-in answers from its own thread; a backup is read, listed and deleted under the key it was put with. */
    @Test
    public void pluginSourceKeepsTheKeyItWasGiven() throws Exception {
        AppRunner.installPlugins();
        // Makes bindService call onServiceConnected right away instead of waiting for the looper.
        shadowOf(mApp).setBindServiceCallsOnServiceConnectedDirectly(true);
        ISyncSource source = AbstractSyncSource.createDefaultSyncSource(mApp, Sync.TYPE_KUAIPAN);
        // Index 0 holds login's result and index 1 marks that it returned; an array lets the
        // lambda write them.
        boolean[] login = new boolean[2];
        // Login runs on its own thread while this thread polls, since a blocked login would
        // otherwise hang the test.
        new Thread(() -> {
            login[0] = ((PluginSyncSource) source).login(null); // the plug-in answers from its own thread
            login[1] = true;
        }).start();
        AppRunner.waitFor("login() returned", () -> login[1]);
        assertTrue(login[0]);
        // Plug-in keeps the key the backup was put with, so reading and deleting use that same
        // string.
        assertTrue(source.putSyncData("2024-5-6 07:08:09", "{}"));
        assertEquals("2024-5-6 07:08:09", source.getSyncItems().get(0).key);
        assertEquals("{}", source.getSyncData("2024-5-6 07:08:09"));
        assertTrue(source.deleteData("2024-5-6 07:08:09"));
        assertEquals(0, source.getSyncItems().size());
    }

    /** A plug-in that fails a call shows the load failure instead of stopping the list's worker. */
    @Test
    public void pluginFailureShowsLoadFailure() throws Exception {
        SelectSyncTypeActivity select = openNetworkBackup();
        String pkg = "org.soltador.api.kuaipan";
        // Registers a plug-in service whose getSyncItems throws, bound for the kuaipan plug-in's
        // bind intent.
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(pkg + ".BIND_SERVICE").setPackage(pkg), new ComponentName(pkg, pkg + ".SyncService"),
                new SyncPluginService("user@kuaipan") {
                    @Override
                    public java.util.List<SyncItem> getSyncItems() {
                        throw new IllegalStateException("网盘出错");
                    }
                });
        View button = select.findViewById(R.id.btnKuaipan);
        button.performClick();
        AppRunner.waitFor("bound", () -> "已绑定".equals(status(button)));
        button.performClick();
        AppRunner.clickPopupMenu(R.id.menuRestore);
        NetSpaceBackupActvity list = (NetSpaceBackupActvity) AppRunner.openForResult(select);
        TextView text = (TextView) list.findViewById(R.id.loading).findViewById(R.id.text);
        // Polls until the loading view shows the loadFailure string, while the account line still
        // shows the plug-in's user.
        AppRunner.waitFor("load failure shown", () -> list.getString(R.string.loadFailure).equals(text.getText().toString()));
        assertEquals("user@kuaipan", ((TextView) list.findViewById(R.id.accountTextView)).getText().toString());
    }

    // ------------------------------------------------------------------ helpers

    private void startMail(String password) throws Exception {
        // Server binds to the address the IMAP host name resolves to, the same name the app
        // connects to.
        mMailServer = new MailServer(InetAddress.getByName(mailHost()).getHostAddress());
        // Registers MAIL with login name "user" and the given password.
        mMailServer.call(mMailServer.server, "setUser", MAIL, "user", password);
    }

    /**
     * GreenMail on the plain IMAP port 143 where Mail connects, loaded in its own class loader: in one JVM the app and
     * GreenMail would share javax.mail's default Session, which refuses a caller with another authenticator.
     */
    static final class MailServer {
        /**
         * Isolated loader holding GreenMail and its libraries; every object from it is reached by
         * reflection because its classes differ from the test's.
         */
        final ClassLoader loader;
        /**
         * GreenMail instance, typed as Object for the same reason.
         */
        final Object server;

        MailServer(String address) throws Exception {
            // Set drops a jar that holds more than one of the listed classes.
            LinkedHashSet<URL> jars = new LinkedHashSet<URL>();
            for (String cls : new String[] {"com/icegreen/greenmail/util/GreenMail.class", "javax/mail/Session.class",
                    "javax/activation/DataHandler.class", "org/slf4j/LoggerFactory.class"}) {
                // Resource URL has the form jar:<jar url>!/<class path>; the text between the
                // prefix and !/ is the jar's own URL.
                String url = NetBackupTest.class.getClassLoader().getResource(cls).toString();
                jars.add(new URL(url.substring("jar:".length(), url.indexOf("!/"))));
            }
            // Parent is the platform loader, so javax.mail and GreenMail come only from these jars
            // and not from the app's classpath.
            loader = new URLClassLoader(jars.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            Class<?> setup = loader.loadClass("com.icegreen.greenmail.util.ServerSetup");
            server = loader.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setup)
                    .newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(143, address, "imap"));
            ClassLoader previous = Thread.currentThread().getContextClassLoader();
            // Restored in finally so the test thread keeps its loader even when start throws.
            Thread.currentThread().setContextClassLoader(loader); // its threads find their own mail handlers
            try {
                call(server, "start");
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }

        void setPassword(String email, String password) throws Exception {
            // Walks managers, then user manager, then the user found by email, and sets that
            // user's password.
            Object users = call(call(server, "getManagers"), "getUserManager");
            call(users.getClass().getMethod("getUserByEmail", String.class).invoke(users, email), "setPassword", password);
        }

        void stop() throws Exception {
            call(server, "stop");
        }

        /**
         * Invokes the first public method with this name and argument count; each argument is a
         * String, and overloads with equal counts are not told apart.
         */
        Object call(Object target, String name, String... args) throws Exception {
            for (java.lang.reflect.Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, (Object[]) args);
                }
            }
            // Thrown when no public method has this name and arity.
            throw new NoSuchMethodException(name);
        }
    }

    private static String mailHost() {
        // Host name is "imap." in front of what Mail.parseHost gives for MAIL, so the server and
        // the app use the same name.
        return "imap." + Mail.parseHost(MAIL);
    }

    /** From the main screen: open the plug-in drawer and tap the built-in "网络备份" plug-in. */
    private SelectSyncTypeActivity openNetworkBackup() {
        return (SelectSyncTypeActivity) AppRunner.openPlugin(AppRunner.launch(), "网络备份");
    }

    /** Taps mail and signs in on the setup screen it opens; returns that screen once it has answered. */
    private static SetupSyncActivity bindMail(SelectSyncTypeActivity select, String password) {
        select.findViewById(R.id.btnMail).performClick();
        SetupSyncActivity setup = (SetupSyncActivity) AppRunner.openForResult(select);
        type(setup, MAIL, password);
        setup.findViewById(R.id.btnNext).performClick();
        AppRunner.waitFor("answered", setup::isFinishing);
        return setup;
    }

    private void addCredit(String goods, double price) {
        // Adds one bill of type 1 in the 食品 category, dated now.
        AppRunner.addBill(1, price, goods, "食品", System.currentTimeMillis(), 1);
    }

    /** Backup keys are "yyyy-M-d HH:mm:ss": two backups need different seconds. */
    private static void nextSecond() throws InterruptedException {
        // Busy-waits in 50 ms steps until the clock's second changes: starting at 12.98 s it
        // returns just after 13.0 s.
        long s = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == s) {
            Thread.sleep(50);
        }
    }

    private void backup(View button) throws Exception {
        startBackup(button);
        // Waits for either final status, then asserts success, so a failed upload ends the wait
        // quickly and fails with a clear message.
        AppRunner.waitFor("backup ended", () -> "完成上传".equals(status(button)) || "上传失败".equals(status(button)));
        assertEquals("完成上传", status(button));
    }

    private void startBackup(View button) {
        ((TextView) ((ViewGroup) button).getChildAt(2)).setText(""); // so a status left from the last backup is not taken as this one's
        button.performClick();
        AppRunner.clickPopupMenu(R.id.menuBackup);
    }

    private static String status(View itemMoreButton) {
        // Third child of the button holds the bind or backup status text.
        return ((TextView) ((ViewGroup) itemMoreButton).getChildAt(2)).getText().toString();
    }

    private static String rowText(ListView listView, int position) {
        View row = listView.getAdapter().getView(position, null, listView);
        return ((TextView) row.findViewById(R.id.text)).getText().toString();
    }

    /** Taps a row of the backup list, then the named button of its menu. */
    private void clickRowButton(ListView listView, int position, String text) {
        // Builds the row view for the click; the tap opens a popup menu whose content holds the
        // row's buttons.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, 0);
        // Reads the popup Robolectric saw most recently, which is the one the tap just opened.
        ViewGroup content = (ViewGroup) shadowOf(mApp).getLatestPopupWindow().getContentView().findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof Button && text.equals(((Button) child).getText().toString())) {
                child.performClick();
                // Idle lets the button's dialog or task start before the caller goes on.
                AppRunner.idle();
                return;
            }
        }
        // No button in the popup carries the given label.
        throw new AssertionError("no button " + text);
    }

    private static void type(Activity setup, String account, String password) {
        ((EditText) setup.findViewById(R.id.emailAddr)).setText(account);
        ((EditText) setup.findViewById(R.id.emailPwd)).setText(password);
    }

}
