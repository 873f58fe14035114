/*
 * Runs the app's main screen: it builds a left sliding menu, loads the database on a background
 * thread and, when message 5 reaches mHandler, fills the day, week and month totals and starts the
 * launch tasks. Each resume schedules mOnResumeRunnable, which sets up the plugin drawer and help
 * tips, refreshes totals only when the database reports changed data, and shows the sync-related
 * controls. A tap on sync runs the sync on a worker thread that sends messages 0 and 1 around the
 * work, so the spinning button and the refreshed totals are handled on the UI thread. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, shows or hides the
 * unread-message flag.
 */
package org.soltador.accountrecorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.soltador.SlidingMenu.SlidingMenu;
import org.soltador.accountrecorder.Config;
import org.soltador.accountrecorder.HelpTipManager;
import org.soltador.accountrecorder.LauchHelper;
import org.soltador.accountrecorder.MainUIHelper;
import org.soltador.accountrecorder.PluginHelper;
import org.soltador.accountrecorder.PluginsGridHelper;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.messagecenter.MessageCenterActivity;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.provider.WidgetProvider;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.utils.Feedback;

/**
 * Acts as the click listener for the sync, tip-indicator, remove-ad and message-center views; the
 * other listeners are anonymous classes.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
	
	/**
	 * Set after a first Back press that only showed the exit hint, so the next Back finishes the
	 * activity; closing the menu or drawer and opening the drawer clear it.
	 */
	protected boolean mIsBackOnce = false;
	/**
	 * Read from the "points" setting on resume when sync is enabled, and set to 100 when a sync
	 * starts.
	 */
	protected int mPoints = 0;

	/**
	 * Assigned on worker threads, in onCreate and in startSync; code on the UI thread relies on
	 * mIsDBReady before reading it.
	 */
	protected DB mDB;
	protected Config mConfig;

	protected Button mBtnSyc;
	
	protected Animation mSyncAnimation = null;

	protected double mDayTotal;
	protected double mWeekTotal;
	protected double mMonthTotal;
	/**
	 * Created the first time the plugin drawer opens and kept for later opens, resumes and
	 * destroy.
	 */
	PluginsGridHelper mPluginsGridHelper;
	
	protected SlidingDrawer mSlidingDrawer;

	protected Button mBtnRemoveAD;
	
	protected ImageView mExpandIndicator;
	protected LauchHelper mLauchHelper;
	protected HelpTipManager mHelpTipManager;
	protected MainUIHelper mMainUIHelper;
	
	protected SlidingMenu mSlidingMenu;
	protected LeftMenu mLeftMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

        SlidingMenu menu = new SlidingMenu(this);
        menu.setMode(0);
        menu.setTouchModeAbove(1);
        menu.setShadowWidthRes(R.dimen.shadow_width);
        menu.setShadowDrawable(R.drawable.shadow);
        menu.setBehindOffsetRes(R.dimen.left_menu_width);
        menu.setFadeDegree(0.35f);
        menu.attachToActivity(this, 1);
        menu.setMenu(R.layout.main_left_panel);
        View leftView = menu.getMenu();
        // The horizontal scroller is excluded from the menu's swipe handling so its own drags are
        // not taken as menu gestures.
        menu.addIgnoredView(findViewById(R.id.hScroll));
        menu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			@Override
			public void onOpen() {
				// Runs on every open, so the account state in the menu is current each time it is
				// shown.
				mLeftMenu.refreshAccountState(MainActivity.this, mSlidingMenu.getMenu());
				Feedback.feedbackOpen(MainActivity.this, "主界面－快捷面板");
			}
		});
        // The open listener reads this field, which is safe because it only fires after onCreate
        // has set it.
        mSlidingMenu = menu;
        
        LeftMenu leftMenu = new LeftMenu();
        leftMenu.init(this, leftView);
        mLeftMenu = leftMenu;
        
        View openLeftMenu = findViewById(R.id.btnOpenLeftMenu);
        openLeftMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The single button toggles between menu and content depending on the current
				// state.
				if(!mSlidingMenu.isMenuShowing()){
					mSlidingMenu.showMenu();
				}else{
					mSlidingMenu.showContent();
				}
			}
		});

		mLauchHelper = new LauchHelper(this);

		mConfig = Config.getIntance(this);

		mBtnSyc = (Button) findViewById(R.id.btnSync);
		mBtnSyc.setOnClickListener(this);

		mExpandIndicator = (ImageView)findViewById(R.id.tipIndicator);
		mExpandIndicator.setOnClickListener(this);
		
		mBtnRemoveAD = (Button)findViewById(R.id.btnRemoveAd);
		mBtnRemoveAD.setOnClickListener(this);
		
		//初始化Main主页面UI助手
		mMainUIHelper = new MainUIHelper(this);
		//消息中心按钮
		View msgCenter = findViewById(R.id.btnOpenMsgCenter); 
		msgCenter.setOnClickListener(this);
		//初始化后台数据库
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				mDB = DB.getInstance(MainActivity.this);
				Message msg = mHandler.obtainMessage(5);
				
				mHandler.sendMessage(msg);
			}
		};
		
		Thread t = new Thread(runnable);
		t.start();
		
		//注册监听广播
		IntentFilter intentFilter = new IntentFilter("has_new_msgs");
		// Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiver(mReceiver, intentFilter);
	}

	/**
	 * Called on every resume; the null checks make the listeners and the drawer lookup happen
	 * once, while the handle height is reapplied each time.
	 */
	private void initSliderDrawer(){
		if(mDrawerOpenListener == null){
			mDrawerOpenListener = new SlidingDrawer.OnDrawerOpenListener() {
				@Override
				public void onDrawerOpened() {
					// Opening the drawer cancels a pending "press Back again to exit".
					mIsBackOnce = false;
					showSliderHandler();
					
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							PluginHelper pluginHelper = PluginHelper.getInstance(MainActivity.this);
							pluginHelper.setActivity(MainActivity.this);
							GridView appList =  (GridView)findViewById(R.id.apps);
							
							if(mPluginsGridHelper == null){
								mPluginsGridHelper = new PluginsGridHelper(MainActivity.this);
								mPluginsGridHelper.initPluginListView(MainActivity.this, appList);
							}

							// The uninstall hint shows once: after the first time the flag is
							// stored as false.
							boolean showUninstallTips = Utility.getSharedPrefrenceBooleanValue(MainActivity.this, "showUninstallTips",true);
							if(showUninstallTips){
								Toast.makeText(MainActivity.this,"长按图标可卸载插件!",Toast.LENGTH_LONG).show();
								Utility.saveToSharedPrefrence(MainActivity.this, "showUninstallTips", false);
							}

							// Example: opens 1 to 15 store counts 1 to 15; the 16th open reads 15,
							// sends the plugin-list request and resets to 0, so the request goes
							// out on every 16th open.
							int openCount = Utility.getSharedPrefrenceIntValue(MainActivity.this, "pluginListOpenCount", 0);
							if(openCount >= 15){
								Intent intent = new Intent("org.soltador.accountrecorder.vip.action.backgroud_task");
								intent.putExtra("task", "get_plugin_list");
								MainActivity.this.sendBroadcast(intent);
								Utility.saveToSharedPrefrence(MainActivity.this, "pluginListOpenCount", 0);
							}else{
								Utility.saveToSharedPrefrence(MainActivity.this, "pluginListOpenCount", openCount+1);
							}
						}
					};
					
					// The 50 ms delay keeps the grid setup and preference writes out of the open
					// callback while still running on the UI thread.
					mHandler.postDelayed(runnable, 50);
					Feedback.feedbackOpen(MainActivity.this, "插件列表");
				}
			};
		}
		
		if(mDrawerCloseListener == null){
			mDrawerCloseListener = new SlidingDrawer.OnDrawerCloseListener() {
				@Override
				public void onDrawerClosed() {
					
				}
			};
		}
		
		if(mSlidingDrawer == null){
			mSlidingDrawer = (SlidingDrawer) findViewById(R.id.slidingdrawer);
			mSlidingDrawer.setOnDrawerOpenListener(mDrawerOpenListener);
			mSlidingDrawer.setOnDrawerCloseListener(mDrawerCloseListener);

		}
		
		// On a device whose Build.DEVICE is "mx2" the handle is not resized here; the open
		// listener still resizes it when the drawer opens.
		if(!Build.DEVICE.equals("mx2")){
			showSliderHandler();
		}
	}
	
	/**
	 * Builds the tip manager once and gives it the tips frame and the database; DB.getInstance is
	 * called here on the UI thread.
	 */
	private void initTipsManager(){
		if(mHelpTipManager == null){
			FrameLayout tipsLayout = (FrameLayout) findViewById(R.id.tips);
			mHelpTipManager = HelpTipManager.getInstance(this);
			mHelpTipManager.setDB(DB.getInstance(this));
			mHelpTipManager.setTipView(tipsLayout);
		}	
	}
	
	/**
	 * Does nothing until message 5 has set mIsDBReady; it then shows the three totals by their map
	 * keys and the last sync line.
	 */
	private void doStatstics(){
		if(mIsDBReady){
			TextView dayTotalTextView = (TextView)findViewById(R.id.textViewDateTotal);
			TextView weekTotalTextView = (TextView)findViewById(R.id.textViewWeekTotal);
			TextView monthTotalTextView = (TextView)findViewById(R.id.textViewMonthTotal);
			
			HashMap<String, String> map = Utility.doStatistics(this);
			dayTotalTextView.setText(map.get("dayTotal"));
			weekTotalTextView.setText(map.get("weekTotal"));
			monthTotalTextView.setText(map.get("monthTotal"));
			
			updateBackupTime();
		}
	}


	/**
	 * Set only by message 5 on the UI thread, after the background database init.
	 */
	protected boolean mIsDBReady = false;
	/**
	 * Created lazily in initSliderDrawer so that resumes reuse the same listener objects.
	 */
	SlidingDrawer.OnDrawerOpenListener mDrawerOpenListener;
	SlidingDrawer.OnDrawerCloseListener mDrawerCloseListener;

	@Override
	protected void onResume() {
		super.onResume();
		// The 300 ms delay runs the resume work after the frame is shown. It reads mDB only once
		// the background database init from onCreate has finished.
		mHandler.postDelayed(mOnResumeRunnable, 300);
	}
	
	Runnable mOnResumeRunnable = new Runnable() {
		
		@Override
		public void run() {
			initSliderDrawer();
			initTipsManager();
			
			// "isShowTips" defaults to true, so the tips are visible on first run; the tip
			// indicator click and the exiting Back press both write it.
			SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
			boolean isShowTips = sp.getBoolean("isShowTips", true);
			
			if(isShowTips){
				Log.e("main", "showTips");
				mExpandIndicator.setImageResource(R.drawable.double_arrow_up);
				mHelpTipManager.show();
				mHelpTipManager.showTip();
			}else{
				mExpandIndicator.setImageResource(R.drawable.double_arrow_down);
				mHelpTipManager.hide();
			}

			// The change flag is reset after the totals and the widget are updated, so later
			// resumes skip this work until data changes again.
			if(mIsDBReady && mDB.isDataChanged()){
				doStatstics();
				WidgetProvider.updateWidget(MainActivity.this);
				mDB.resetDataChangFlag();
			}

			// With sync disabled, none of the drawer, ad button, plugin grid or unread-flag
			// updates below happen.
			if(mConfig.isSyncEnabled()){
				mPoints = sp.getInt("points", 0);
				Log.e("MainActivity", String.valueOf(mPoints));
				
				if (!mConfig.isShowCredit()) {
					mBtnRemoveAD.setVisibility(View.GONE);
				} else {
					mBtnRemoveAD.setVisibility(View.VISIBLE);
				}

				mSlidingDrawer.setVisibility(View.VISIBLE);
				
				if(mPluginsGridHelper != null){
					mPluginsGridHelper.onActivityResume();
				}
			
				View flag = findViewById(R.id.newMsgFlag);
				int newMsgCount = Utility.getSharedPrefrenceIntValue(MainActivity.this, "all_unread_msg_count", 0);
				// Any positive stored count shows the flag; zero or a missing key hides it.
				if(newMsgCount > 0){
					flag.setVisibility(View.VISIBLE);
				}else{
					flag.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	@Override
	protected void onStop() {
		super.onStop();
		// Tells the plugin helper that the main screen stopped, each time onStop runs.
		PluginHelper pluginHelper = PluginHelper.getInstance(this);
		pluginHelper.onMainActivityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(mPluginsGridHelper != null){
			mPluginsGridHelper.onActivityDestroy();
		}
		
		// Clearing the helper makes the delayed launch runnable from message 5 skip it if it fires
		// after destroy.
		mLauchHelper = null;
		
		unregisterReceiver(mReceiver);
	}

	/**
	 * Null-guarded because the drawer field is set only by initSliderDrawer; it restores the
	 * handle height from the slider_handler_height dimension.
	 */
	private void showSliderHandler(){
		if(mSlidingDrawer != null){

			View handle = mSlidingDrawer.findViewById(R.id.handle);
			ViewGroup.LayoutParams lp = handle.getLayoutParams();

			lp.height = (int)getResources().getDimension(R.dimen.slider_handler_height);

			handle.setLayoutParams(lp);

		}
	}
	
	/**
	 * Collapses the handle to zero height; unlike showSliderHandler it has no null check, so
	 * mSlidingDrawer must already be set.
	 */
	private void hideSliderHandler(){
		View handle = mSlidingDrawer.findViewById(R.id.handle);
		ViewGroup.LayoutParams lp = handle.getLayoutParams();

		lp.height = 0;

		handle.setLayoutParams(lp);
	}
	
	/**
	 * "last_sync_time" holds epoch milliseconds as text; when it is empty the label is left
	 * unchanged, and a non-numeric value makes Long.parseLong throw NumberFormatException.
	 */
	private void updateBackupTime(){
		String lastTime = mDB.getSetting("last_sync_time");
		
		if(!TextUtils.isEmpty(lastTime)){
			TextView lastTimeBackupTextView = (TextView)findViewById(R.id.lastBackupTimeTextView);
			
			String syncAccount = Utility.getSharedPrefrenceStringValue(this, "sync_accout", "");
			
			// With no sync account the "not enabled" text wins, whatever time is stored.
			if(TextUtils.isEmpty(syncAccount)){
				lastTimeBackupTextView.setText("您还没有开启同步");
			}else{
				long value = Long.parseLong(lastTime);
				
				Date date = new Date(value);
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
				
				lastTimeBackupTextView.setText(String.format("%s同步过", format.format(date)));
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// A repeat count of 0 ignores auto-repeat from holding the key, so only separate presses
		// count.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// The first press closes the menu if it is showing, otherwise the drawer if it is
			// open, otherwise arms the exit; the second press with the menu hidden falls through
			// and finishes.
			if(!mIsBackOnce || mSlidingMenu == null || mSlidingMenu.isMenuShowing()){
				if(mSlidingMenu != null && mSlidingMenu.isMenuShowing()){
					mSlidingMenu.showContent();
					mIsBackOnce = false;
					return false;
				}
				if(mSlidingDrawer != null && mSlidingDrawer.isOpened()){
					mSlidingDrawer.close();
					mIsBackOnce = false;
					return false;
				}
				mIsBackOnce = true;
				Toast.makeText(this, "再按一次手机返回键退出", Toast.LENGTH_LONG).show();
				return false;
			}
			mIsBackOnce = false;
			if(mHelpTipManager != null){
				SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);

				// The current tip visibility is saved before exiting, so the next launch restores
				// it.
				sp.edit().putBoolean("isShowTips", mHelpTipManager.isShow()).commit();
			}
			this.finish();
        }
		
        return super.onKeyDown(keyCode, event);
    }  
	
	//创建主页面的Option Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 0 to 3 are the values matched in onOptionsItemSelected.
		menu.add(0, 0, 0, "数据管理");
		menu.add(0, 1, 0, "反馈");
		menu.add(0, 2, 0, "常见问题");
		menu.add(0, 3, 0, "设置");
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == 0){
			Intent  intent = new Intent(this, DataManagerActivity.class);
			startActivity(intent);
		}else if(item.getItemId() == 1){
			UMFeedbackService.openUmengFeedbackSDK(this);
		} else if(item.getItemId() == 2){
			// Opens the FAQ page in the in-app browser, passed as the "url" extra.
			Intent  intent = new Intent(this, WebBrowserActivity.class);
			intent.putExtra("url", "http://help.example/fqa.html");
			startActivity(intent);
		} else if(item.getItemId() == 3){
			Intent  intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}

	
	//开始进度条动画
	private void showSyncProgress(){
		View v = findViewById(R.id.btnSync);
		v.setEnabled(false);

		if(mSyncAnimation == null){
			mSyncAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate);
		}

		v.startAnimation(mSyncAnimation);
	}
	
	
	//停止进度条动画
	private void hideSyncProgress(){
		// Re-enables the button and recomputes the totals, since a sync may have changed the
		// stored records.
		View v = findViewById(R.id.btnSync);
		v.setVisibility(View.VISIBLE);
		v.setEnabled(true);

		if(mSyncAnimation != null){
			mSyncAnimation.cancel();
		}
		
		//结束动画后重新统计数据
		TextView dayTotalTextView = (TextView)findViewById(R.id.textViewDateTotal);
		TextView weekTotalTextView = (TextView)findViewById(R.id.textViewWeekTotal);
		TextView monthTotalTextView = (TextView)findViewById(R.id.textViewMonthTotal);
		
		HashMap<String, String> map = Utility.doStatistics(this);
		dayTotalTextView.setText(map.get("dayTotal"));
		weekTotalTextView.setText(map.get("weekTotal"));
		monthTotalTextView.setText(map.get("monthTotal")); 
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnSync:
			// The no-network path returns early, so that click is not reported by the Button check
			// below.
			boolean isNetworkAvailable = Utility.isNetworkAvailable(MainActivity.this);
			if(isNetworkAvailable){
				checkSync();
			}else{
				Toast.makeText(MainActivity.this, "网络不可用，请检查网络！", Toast.LENGTH_LONG).show();
				return;
			}
			break;
		case R.id.tipIndicator:
			// The indicator arrow and the saved "isShowTips" value always follow the new
			// visibility after a toggle.
			if(mHelpTipManager.isShow()){
				mHelpTipManager.hide();
				mExpandIndicator.setImageResource(R.drawable.double_arrow_down);
			}else{
				mHelpTipManager.show();
				mHelpTipManager.showTip();
				mExpandIndicator.setImageResource(R.drawable.double_arrow_up);
			}
			
			SharedPreferences sp = getSharedPreferences("setting", MODE_PRIVATE);
			
			sp.edit().putBoolean("isShowTips", mHelpTipManager.isShow()).commit();
			
			break;
		case R.id.btnRemoveAd:
			Intent intent = new Intent(this, FqaActivity.class);
			startActivity(intent);
			break;
			//打开消息中心
		case R.id.btnOpenMsgCenter:
			Intent intent2 = new Intent(this, MessageCenterActivity.class);
			startActivity(intent2);
			break;
		}
		
		// Only Button views are reported, by their label; the tip indicator is an ImageView and is
		// skipped.
		if(v instanceof Button){
			Feedback.feedbackClick(this, ((Button) v).getText().toString());
		}
	}
	
	/**
	 * Messages 0 and 1 wrap startSync on the worker thread, so the spinner starts and stops on the
	 * UI thread even when sync() returns false.
	 */
	private void checkSync(){
		mPoints = 100;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(0);
				startSync();
				mHandler.sendEmptyMessage(1);
			}
		});

		t.start();
	}

	/**
	 * Runs on the worker thread from checkSync; an already running sync makes it do nothing, and a
	 * disabled sync opens LoginActivity instead.
	 */
	private void startSync(){
		
		mDB = DB.getInstance(this);
		
		Sync sync = Sync.getInstance(this);
		if(sync.isSyncEnable()){
			if(!sync.isSyncing()){
				Log.e("MainActivity", "startSync");
				try {
					if(!sync.sync()){
						String msg = sync.getLastErrorMsg();
						// An empty error message gets a generic failure text; otherwise the error
						// is placed inside the same text.
						if(TextUtils.isEmpty(msg)){
							msg = "同步失败,请关闭同步重新开启试试";
						}else{
							msg = "同步失败，" + msg + "，请关闭同步重新开启试试";
						}
						
						// Message 2 carries the text in obj, and the handler shows it as a toast
						// on the UI thread.
						Message message = mHandler.obtainMessage(2, msg);
						
						mHandler.sendMessage(message);
						
					}
				} catch (OAuthInvalidTokenException e) {
					e.printStackTrace();
					// An invalid token sends the user through the OAuth screen instead of showing
					// an error toast.
					sync.getSyncSource().showOAuthUI(this, true, 1);
				}
				Log.e("MainActivity", "sync end");
			}
		}else{
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,  int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results without an intent are ignored, including those for request code 1.
		if(data == null){
			return;
		}

		if(requestCode == 1){
			// Request code 1 starts the sync again through the same worker-thread path as the sync
			// button.
			checkSync();
		}else if(requestCode == Utility.REQUEST_GET_PRODUCT_INFO){
			// A product picked in a plugin opens the add-record screen as a spend, with every
			// returned extra forwarded.
			Intent intent = new Intent(this, AddSpendCreditActivity.class);
			Bundle bundle = data.getExtras();
			
			intent.putExtra("fromPlugin", true);
			intent.putExtra("type", Utility.TYPE_SPEND);
			intent.putExtras(bundle);
			
			startActivity(intent);
		}
	}

	//重写handleMessage，供异步线程操作UI
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0: // sync started
				showSyncProgress();
				break;
			case 1: // sync finished
				hideSyncProgress();
				updateBackupTime();
				break;
			case 2: // sync error
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
				break;
			// The launch helper and update check are delayed 300 ms after the totals are filled,
			// and the launch helper is skipped once onDestroy has cleared it.
			case 5: // database ready
				mIsDBReady = true;
				doStatstics();
				
				Runnable runnable = new Runnable() {
					@Override
					public void run() {
						if(mLauchHelper != null){
							mLauchHelper.start();
						}
						UmengUpdateAgent.update(MainActivity.this);
						UmengUpdateAgent.setUpdateOnlyWifi(false);
					}
				};
				postDelayed(runnable, 300);
				break;
			default:
				break;
			}
		}
	};
	
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Uses the same unread-count rule as the resume runnable, so the flag updates while the
		// screen is visible.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("has_new_msgs".equals(action)){
				View flag = findViewById(R.id.newMsgFlag);
				int newMsgCount = Utility.getSharedPrefrenceIntValue(MainActivity.this, "all_unread_msg_count", 0);
				if(newMsgCount > 0){
					flag.setVisibility(View.VISIBLE);
				}else{
					flag.setVisibility(View.INVISIBLE);
				}
			}
		}
	};
}
