/*
 * Robolectric tests that drive the app's message center, help tips, FAQ pages, feedback entry and
 * crash screen through real views, checking screens started, rows shown and the unread count kept
 * in shared preferences. Each test starts from a reset app and the DB singleton obtained in setUp.
 * Messages come either from the stub server, which the app's service fetches after launch, or
 * straight from DB rows inserted before the center opens. The private helpers read the center's
 * two tab lists and their row titles, so assertions see what the adapters would render.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;
import org.soltador.accountrecorder.messagecenter.JumpParser;
import org.soltador.accountrecorder.messagecenter.Message;
import org.soltador.accountrecorder.messagecenter.MessageCenterActivity;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.AboutActivity;
import org.soltador.accountrecorder.ui.CrashActivity;
import org.soltador.accountrecorder.ui.FqaActivity;
import org.soltador.accountrecorder.ui.StartUpActivity;
import org.soltador.accountrecorder.ui.TemplateActivity;
import org.soltador.accountrecorder.ui.WebBrowserActivity;

import stubserver.StubServer;

/** The message center, web pages, feedback, help tips and the crash screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    /**
     * Application from Robolectric's runtime, refreshed for every test after the app reset.
     */
    private Application app;
    /**
     * Same DB instance the app uses, so rows added or counted here are the ones the screens list.
     */
    private DB db;

    @Before
    public void setUp() throws Exception {
        // Runs before the application and DB are fetched so each test starts without state left by
        // another.
        AppRunner.resetApp();
        app = RuntimeEnvironment.getApplication();
        db = DB.getInstance(app);
    }

    /**
     * Takes the page's child at the given index inside the view pager and returns its list; in
     * these tests index 0 holds news and index 1 holds system messages.
     */
    private static ListView tab(Activity center, int index) {
        ViewGroup pager = (ViewGroup) center.findViewById(R.id.viewPager);
        return (ListView) pager.getChildAt(index).findViewById(R.id.list);
    }

    /**
     * Builds the row with a null convertView, so the adapter inflates a fresh view and the title
     * read is exactly what it binds for that position.
     */
    private static String title(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    /**
     * Clicks the main screen's message button and fails at once if the activity that follows is
     * not the message center.
     */
    private static Activity openMessageCenter(Activity main) {
        main.findViewById(R.id.btnOpenMsgCenter).performClick();
        Activity center = AppRunner.follow();
        assertTrue(String.valueOf(center), center instanceof MessageCenterActivity);
        return center;
    }

    private int unread() {
        // Default of -1 keeps a missing preference apart from a real count of zero.
        return Utility.getSharedPrefrenceIntValue(app, "all_unread_msg_count", -1);
    }

    @Test
    public void fetchedMessagesShowInTheirTabsAndATapOpensTheirScreen() {
        StubServer.start();
        long now = System.currentTimeMillis();
        StubServer.addMessage("新版本说明", "看看有什么新功能", "wdzb://" + AboutActivity.class.getName() + "?from=msg",
                "", now - 1000, Message.MESSAGE_TYPE_NEWS);
        StubServer.addMessage("服务通知", "服务器维护", "wdzb://web/http://help.example/notice.html", "", now - 2000,
                Message.MESSAGE_TYPE_SYSTEM);

        Activity main = AppRunner.launch();
        AppRunner.idleFor(1100); // the service starts its work a second after it is created
        // Polls the DB until both fetched messages are stored unread, so the asserts below do not
        // race the service's background fetch.
        AppRunner.waitFor("messages fetched", () -> db.getAllItemCount(Message.class, "read=0") == 2);
        AppRunner.idle();
        // Both fetched messages are unread, so the stored count is 2 and the main screen shows the
        // new-message flag.
        assertEquals(2, unread());
        assertEquals(View.VISIBLE, main.findViewById(R.id.newMsgFlag).getVisibility());

        Activity center = openMessageCenter(main);
        ListView news = tab(center, 0);
        ListView system = tab(center, 1);
        // Each tab lists only its own message type: one news row and one system row.
        assertEquals(1, news.getAdapter().getCount());
        assertEquals("新版本说明", title(news, 0));
        assertEquals(1, system.getAdapter().getCount());
        assertEquals("服务通知", title(system, 0));

        // The news link names AboutActivity with query from=msg; the opened screen gets it as an
        // extra and one unread message is consumed, 2 to 1.
        news.performItemClick(null, 0, 0);
        Activity about = AppRunner.follow();
        assertTrue(String.valueOf(about), about instanceof AboutActivity);
        assertEquals("msg", about.getIntent().getStringExtra("from"));
        assertEquals(1, unread());

        system.performItemClick(null, 0, 0);
        Activity web = AppRunner.follow();
        assertTrue(String.valueOf(web), web instanceof WebBrowserActivity);
        assertEquals("http://help.example/notice.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(0, unread());
    }

    @Test
    public void linklessAndAppLinksTapDeleteAndClearKeepTheUnreadCount() {
        // Rows are dated now, now-1, now-2 and now-3, so the news tab lists them newest first:
        // 没有链接, 打开应用, 未读.
        long now = System.currentTimeMillis();
        db.addEntity(Message.createMessage("没有链接", "", null, "", now, 0, Message.MESSAGE_TYPE_NEWS));
        db.addEntity(Message.createMessage("打开应用", "", "app://" + app.getPackageName(), "", now - 1, 1,
                Message.MESSAGE_TYPE_NEWS));
        db.addEntity(Message.createMessage("未读", "", null, "", now - 2, 0, Message.MESSAGE_TYPE_NEWS));
        db.addEntity(Message.createMessage("系统", "", null, "", now - 3, 0, Message.MESSAGE_TYPE_SYSTEM));
        // Set by hand to match the three rows inserted with read=0; 打开应用 is already read.
        Utility.saveToSharedPrefrence(app, "all_unread_msg_count", 3);
        Activity center = openMessageCenter(AppRunner.launch());
        ListView news = tab(center, 0);

        news.performItemClick(null, 0, 0); // no url nor default url: nothing opens, the message is read
        assertEquals(null, shadowOf(app).getNextStartedActivity());
        assertEquals(2, unread());

        news.performItemClick(null, 1, 0);
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(StartUpActivity.class.getName(), launched.getComponent().getClassName());

        final View row = news.getAdapter().getView(2, null, news); // deleting an unread message lowers the count
        // Context menu info points at row 2 (未读), standing in for a long press on that row.
        center.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(row, 2, 0);
            }
        });
        assertEquals(2, news.getAdapter().getCount());
        assertEquals("没有链接", title(news, 0));
        assertEquals(1, unread());

        // Clearing the news tab empties it but leaves the system tab; the count stays 1 because
        // only the unread system message remains.
        center.onOptionsItemSelected(new RoboMenuItem(0)); // 清空 the news tab
        assertEquals(0, news.getAdapter().getCount());
        assertEquals(1, tab(center, 1).getAdapter().getCount());
        assertEquals(1, unread());

        JumpParser.parse(center, "wdzb://web").doAction(); // a web link with nothing after it does not crash
    }

    @Test
    public void tipShowsAndHidesOnTheMainScreenAndTheTemplateScreenHasItsTip() {
        Activity main = AppRunner.launch();
        // Half a second of idle time lets the main screen bring up its first tip before it is
        // checked.
        AppRunner.idleFor(500);
        View tips = main.findViewById(R.id.tips);
        TextView tip = (TextView) main.findViewById(R.id.helpTip);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // First entry of the tip_msgs array is the one shown first.
        assertEquals(app.getResources().getStringArray(R.array.tip_msgs)[0], tip.getText().toString());

        // Each tap on the indicator toggles the tip panel and stores the choice; the preference is
        // read with the opposite default so a missing value cannot pass the check.
        main.findViewById(R.id.tipIndicator).performClick();
        assertEquals(View.GONE, tips.getVisibility());
        assertTrue(!Utility.getSharedPrefrenceBooleanValue(app, "isShowTips", true));
        main.findViewById(R.id.tipIndicator).performClick();
        assertEquals(View.VISIBLE, tips.getVisibility());
        assertTrue(Utility.getSharedPrefrenceBooleanValue(app, "isShowTips", false));

        // Page 1, item 3 of the main screen's grid opens the template screen, which shows its own
        // tip string.
        Activity templates = AppRunner.clickPage(main, 1, 3);
        assertTrue(String.valueOf(templates), templates instanceof TemplateActivity);
        assertEquals(app.getString(R.string.templateTips),
                ((TextView) templates.findViewById(R.id.helpTip)).getText().toString());
    }

    @Test
    public void faqPagesFeedbackAndCrashScreen() throws Exception {
        Activity main = AppRunner.launch();
        // Menu item id 2 opens the FAQ page in the web browser screen; the remove-ad button below
        // opens FqaActivity on the same URL.
        main.onOptionsItemSelected(new RoboMenuItem(2)); // 常见问题
        Activity web = AppRunner.follow();
        assertTrue(web instanceof WebBrowserActivity);
        assertEquals("http://help.example/fqa.html",
                shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());

        main.findViewById(R.id.btnRemoveAd).performClick();
        Activity fqa = AppRunner.follow();
        assertTrue(fqa instanceof FqaActivity);
        assertEquals("http://help.example/fqa.html",
                shadowOf((WebView) fqa.findViewById(R.id.web_view)).getLastLoadedUrl());

        // Log is cleared so the feedback entries counted below start from zero.
        ShadowLog.clear();
        main.onOptionsItemSelected(new RoboMenuItem(1)); // 反馈
        assertEquals(1, ShadowLog.getLogsForTag("UMFeedbackService").size());

        // a worker thread that dies leads to the crash screen
        Thread worker = new Thread(() -> { throw new IllegalStateException("worker died"); });
        // join waits until the thread's exception has reached the app's uncaught-exception
        // handling, which is expected to start CrashActivity.
        worker.start();
        worker.join();
        assertEquals(CrashActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        Activity crash = AppRunner.start(new Intent(app, CrashActivity.class));
        // Next on the crash screen finishes it and writes a second feedback log entry; Cancel
        // finishes it and restarts at StartUpActivity.
        crash.findViewById(R.id.btnNext).performClick();
        assertTrue(crash.isFinishing());
        assertEquals(2, ShadowLog.getLogsForTag("UMFeedbackService").size());
        crash = AppRunner.start(new Intent(app, CrashActivity.class));
        crash.findViewById(R.id.btnCancel).performClick();
        assertTrue(crash.isFinishing());
        assertEquals(StartUpActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
