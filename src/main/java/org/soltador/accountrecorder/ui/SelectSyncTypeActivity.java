/*
 * Shows the network-backup targets (mail, vdisk, Kuaipan, Baidu) with their bound status and runs
 * bind, unbind, backup and restore for the tapped one. A click stores the button in mCurrentButton
 * and looks up its plugin. If the plugin is installed, a bound target gets a popup menu; an
 * unbound one logs in on a worker thread. Backups also run on a worker thread: they build the
 * backup data, log in and upload it. Every status change is posted to mHandler with the button as
 * the message object, so button updates happen on the main thread. Sync sources are cached per
 * type in SyncSourceAdapter and closed in onDestroy.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.soltador.accountrecorder.LauchHelper;
import org.soltador.accountrecorder.PluginHelper;
import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.plugin.Plugin;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.IBackupHelper;
import org.soltador.accountrecorder.sync.ILoginListener;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.widget.ItemMoreButton;
import org.soltador.accountrecorder.widget.PopupMenu;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.utils.Feedback;

public class SelectSyncTypeActivity extends BaseActivity implements View.OnClickListener {
	

	/**
	 * Request code for the restore screen; onActivityResult answers it with a delayed onCheckFix.
	 */
	private static final int REQUEST_CODE_VDISK_BIND = 1001;
	private static final int MSG_BACKUP_FAILURE = 4;
	/**
	 * 开始备份
	 */
	private static final int MSG_BEGIN_BACKUP = 0;
	/**
	 * 完成备份
	 */
	private static final int MSG_FINISH_BACKUP = 1;
	/**
	 * 开始上传
	 */
	private static final int MSG_BEGIN_UPLOAD = 2;
	/**
	 * 上传完成
	 */
	private static final int MSG_FINISH_UPLOAD = 3;

	private static final int MSG_UPLOAD_FAILURE = 5;
	private static final int MSG_BINDED = 6;
	private static final int MSG_BEGIN_BIND = 7;
	private static final int MSG_BEGIN_UNBIND = 8;
	private static final int MSG_FINISH_UNBIND = 9;
	private static final int MSG_REBACKUP = 10;

	ItemMoreButton mBtnMail;
	ItemMoreButton mBtnSinaVdiskButton;
	PopupMenu mPopupMenu;
	DB mDB;
	/**
	 * Button last clicked; the popup menu, the bind callbacks and onActivityResult all act on it
	 * rather than on their own view argument.
	 */
	protected ItemMoreButton mCurrentButton;
	/**
	 * Set to 0–3 by converIdToPluginName; an unknown id leaves the previous value.
	 */
	int mCurrentType = -1;
	SyncSourceAdapter mSyncSourceAdapter;
	ItemMoreButton mBtnKuaiPanButton;
	ItemMoreButton mBtnBaiduPCSButton;
	/**
	 * Set true once an upload finishes; onResume reads it to decide whether to refresh the Kuaipan
	 * status again.
	 */
	boolean mBackupFinish = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_type_select_layout);
		setTitle("网络备份");
		setSubTitle("温馨提示：使用网络备份请检查是否正确备份数据，以免数据丢失！");
		TextView helpTipsView = (TextView) findViewById(R.id.helpTip);
		helpTipsView.setText("换手机怎么办？数据不能恢复了怎么办？请点击此处");
		helpTipsView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectSyncTypeActivity.this, FqaActivity.class);
				startActivity(intent);
			}
		});

		mSyncSourceAdapter = new SyncSourceAdapter();
		mBtnMail = (ItemMoreButton) findViewById(R.id.btnMail);
		mBtnMail.setIcon(getResources().getDrawable(R.drawable.mail));
		mBtnMail.setText(getString(R.string.sync_toMail));
		mBtnMail.setStatus("");
		mBtnMail.setOnClickListener(this);

		mBtnSinaVdiskButton = (ItemMoreButton) findViewById(R.id.btnSinaVdisk);
		mBtnSinaVdiskButton.setIcon(getResources().getDrawable(R.drawable.sina_vdisk));
		mBtnSinaVdiskButton.setText(getString(R.string.sync_toVdisk));
		mBtnSinaVdiskButton.setOnClickListener(this);

		mBtnKuaiPanButton = (ItemMoreButton) findViewById(R.id.btnKuaipan);
		mBtnKuaiPanButton.setText(getString(R.string.kuaipan));
		mBtnKuaiPanButton.setOnClickListener(this);

		mBtnBaiduPCSButton = (ItemMoreButton) findViewById(R.id.btnBaidupcs);
		mBtnBaiduPCSButton.setText("百度网盘");
		mBtnBaiduPCSButton.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mSyncSourceAdapter.closeAllSources();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDB = DB.getInstance(this);
		boolean binded = false;
		if (mDB.getBooleanSetting("email_binded")) {
			mBtnMail.setStatus(getString(R.string.binded));
		} else {
			mBtnMail.setStatus(getString(R.string.unbinded));
		}
		if (mDB.getBooleanSetting("vdisk_binded")) {
			mBtnSinaVdiskButton.setStatus(getString(R.string.binded));
		} else {
			mBtnSinaVdiskButton.setStatus(getString(R.string.unbinded));
		}

		if (mDB.getBooleanSetting("kuaipan_binded")) {
			mBtnKuaiPanButton.setStatus(getString(R.string.binded));
		} else {
			mBtnKuaiPanButton.setStatus(getString(R.string.unbinded));
		}
		
		// Baidu binding is read from shared preferences with default false (binded), not from DB
		// like the other three.
		boolean baidu_bined = Utility.getSharedPrefrenceBooleanValue(this, "baidu_binded", binded);
		if (baidu_bined) {
			mBtnBaiduPCSButton.setStatus(getString(R.string.binded));
		} else {
			mBtnBaiduPCSButton.setStatus(getString(R.string.unbinded));
		}

		// 检查快盘插件是否存在
		PluginHelper.getInstance(this);
		Plugin plugin = PluginHelper.getPlugin(this, PluginHelper.KUAIPAN_PLUGIN);
		Resources resources = getResources();
		Drawable kuipanIcon = resources.getDrawable(R.drawable.kuaipan_icon);
		// A missing plugin greys the icon and forces the status to unbound; an installed one has
		// any colour filter removed so the icon shows normally.
		if (plugin == null) {
			kuipanIcon = Utility.clearDrawableColor(kuipanIcon);
			mBtnKuaiPanButton.setStatus(getString(R.string.unbinded));
		} else {
			kuipanIcon.setColorFilter(null);
		}
		mBtnKuaiPanButton.setIcon(kuipanIcon);
		
		plugin = PluginHelper.getPlugin(this, PluginHelper.BAIDUPCS_PLUGIN);
		Drawable baidupcsIcon = resources.getDrawable(R.drawable.baidupcs);
		if (plugin == null) {
			baidupcsIcon = Utility.clearDrawableColor(baidupcsIcon);
			mBtnBaiduPCSButton.setStatus(getString(R.string.unbinded));
			// Clearing the stored flag means the Baidu status stays unbound after the plugin comes
			// back, until a new bind.
			Utility.saveToSharedPrefrence(this, "baidu_binded", false);
		} else {
			baidupcsIcon.setColorFilter(null);
		} 
		mBtnBaiduPCSButton.setIcon(baidupcsIcon);
		
		// 备份未完成时刷新快盘绑定状态
		if(!mBackupFinish && PluginHelper.getPlugin(this, PluginHelper.KUAIPAN_PLUGIN) != null){
			if (mDB.getBooleanSetting("kuaipan_binded")) {
				mBtnKuaiPanButton.setStatus(getString(R.string.binded));
			} else {
				mBtnKuaiPanButton.setStatus(getString(R.string.unbinded));
			}
		}

	}

	/**
	 * msg.obj must be an ItemMoreButton, because handleMessage casts it unchecked.
	 */
	private void sendMessage(int msg, View button) {
		Message message = mHandler.obtainMessage(msg, button);
		mHandler.sendMessage(message);
	}

	/**
	 * Created during activity construction on the main thread, so posts from BackupThread and the
	 * bind thread update views on that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			ItemMoreButton currentButton = (ItemMoreButton) msg.obj;
			switch (msg.what) {
			case MSG_BEGIN_BACKUP: {
				currentButton.setStatus("开始备份");
			}
				break;
			case MSG_FINISH_BACKUP: {
				currentButton.setStatus("完成备份");
			}
				break;
			case MSG_BEGIN_UPLOAD: {
				currentButton.setStatus("开始上传");
			}
				break;
			case MSG_FINISH_UPLOAD: {
				currentButton.setStatus("完成上传");
				currentButton.setEnabled(true);
				mBackupFinish = true;
				Log.w("SelectSyncTypeActivity", "backup finish");
			}
				break;
			case MSG_BACKUP_FAILURE: {
				currentButton.setStatus("备份失败");
				currentButton.setEnabled(true);
			}
				break;
			case MSG_UPLOAD_FAILURE: {
				currentButton.setStatus("上传失败");
				currentButton.setEnabled(true);
			}
				break;
			case MSG_BINDED: {
				currentButton.setEnabled(true);
				currentButton.setStatus(getString(R.string.binded));
			}
				break;
			case MSG_BEGIN_BIND: {
				currentButton.setStatus("正在绑定");
				currentButton.setEnabled(false);
			}
				break;
			case MSG_BEGIN_UNBIND: {
				currentButton.setEnabled(false);
				currentButton.setStatus("正在解绑");
			}
				break;
			case MSG_FINISH_UNBIND: {
				currentButton.setEnabled(true);
				currentButton.setStatus(getString(R.string.unbinded));
			}
				break;
			// Starts a new backup for the carried button; with no break it falls into default,
			// which only exits.
			case MSG_REBACKUP: {
				onMenuBackup(currentButton);
			}
			default:
				break;
			}
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Posting onCheckFix 100 ms later lets the returning activity finish resuming first.
		if (requestCode == REQUEST_CODE_VDISK_BIND) {
			Runnable runnable = new Runnable() {

				@Override
				public void run() {
					LauchHelper lauchHelper = new LauchHelper(SelectSyncTypeActivity.this);
					lauchHelper.onCheckFix();
				}
			};

			new Handler().postDelayed(runnable, 100);

		} else if (requestCode == 1) {
			IBackupHelper iBackupHelper = (IBackupHelper) mSyncSourceAdapter.getSource(1);
			if (resultCode == RESULT_OK) {
				iBackupHelper.bind();
			} else if (resultCode == RESULT_CANCELED) { // 取消操作
				iBackupHelper.unBind();
			}
		} else if (requestCode == 0) {
			IBackupHelper iBackupHelper = (IBackupHelper) mSyncSourceAdapter.getSource(0);
			if (resultCode == RESULT_OK) { // 同意授权
				iBackupHelper.bind();
			} else if (resultCode == RESULT_CANCELED) { // 取消操作
				iBackupHelper.unBind();
			}
		}
		// 设置回按钮为可用的
		if (mCurrentButton != null) {
			if (mCurrentButton != null) {
				mCurrentButton.setEnabled(true);
			}
		}
	}

	/**
	 * Maps the button id to a sync type and runs the backup off the main thread.
	 */
	public void onMenuBackup(View v) {
		int syncType = convertIdToSyncType(v.getId());
		new BackupThread(syncType, v).start();

	}

	/**
	 * 点击恢复菜单
	 * 
	 * @param v
	 */
	public void onMenuRestore(View v) {
		// 第一步判断类型
		int syncType = convertIdToSyncType(v.getId());
		// 启动同步界面

		Intent intent = new Intent(this, NetSpaceBackupActvity.class);
		intent.putExtra("type", syncType);
		// Uses REQUEST_CODE_VDISK_BIND so that returning from restore triggers the delayed
		// onCheckFix.
		startActivityForResult(intent, REQUEST_CODE_VDISK_BIND);
	}

	/**
	 * Takes the type from v but reports status on mCurrentButton; the popup always passes
	 * mCurrentButton, so both match there. unBind runs on the calling thread, and the two queued
	 * messages are handled in order after it returns.
	 */
	public void onMenuUnbind(View v) {
		int syncType = convertIdToSyncType(v.getId());
		// 更新状态
		sendMessage(MSG_BEGIN_UNBIND, mCurrentButton);

		ISyncSource iSyncSource = mSyncSourceAdapter.getSource(syncType);
		IBackupHelper iBackupHelper = (IBackupHelper) iSyncSource;
		iBackupHelper.unBind();
		sendMessage(MSG_FINISH_UNBIND, mCurrentButton);
	}

	public void showPopupMenu(View v) {
		// Created once and reused; its listener reads mCurrentButton at click time, so each item
		// acts on the last clicked button.
		if (mPopupMenu == null) {
			mPopupMenu = new PopupMenu(this, R.menu.network_disk_bakup_menu);
			mPopupMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					int id = item.getItemId();
					switch (id) {
					case R.id.menuBackup: {
						onMenuBackup(mCurrentButton);
					}
						break;
					case R.id.menuRestore: {
						onMenuRestore(mCurrentButton);
					}
						break;
					case R.id.menuUnbind: {
						onMenuUnbind(mCurrentButton);
					}
						break;
					default:
						break;
					}

					Feedback.feedbackOnMenuClick(SelectSyncTypeActivity.this, mCurrentButton.getText() + "-" + item.getTitle());
					// Returning false leaves the click open to any further default handling.
					return false;
				}
			});
		}

		// The x offset of v.getWidth() minus the menu width lines the menu's right edge up with
		// the button's right edge.
		mPopupMenu.show(v, v.getWidth() - mPopupMenu.getWidth(), 0);
	}

	/**
	 * id 转换同步类型
	 * 
	 * @param id
	 */
	private int convertIdToSyncType(int id) {
		// Any id other than the vdisk, Kuaipan and Baidu buttons falls through to TYPE_EMAIL.
		return id == R.id.btnSinaVdisk ? Sync.TYPE_VDISK : id == R.id.btnKuaipan ? Sync.TYPE_KUAIPAN : id == R.id.btnBaidupcs ? Sync.TYPE_BAIDU : Sync.TYPE_EMAIL;
	}

	/**
	 * Backup path: build data, then upload. Empty or null data only posts MSG_BACKUP_FAILURE and
	 * never logs in.
	 */
	private class BackupThread extends Thread {
		int mType;
		View mButton;

		public BackupThread(int type, View button) {
			mType = type;
			mButton = button;
		}

		@Override
		public void run() {
			super.run();
			sendMessage(MSG_BEGIN_BACKUP, mButton);
			DB db = DB.getInstance(SelectSyncTypeActivity.this);
			final String data = BackupAndRestore.getBackupData(db);
			// 检查下data
			if (!TextUtils.isEmpty(data)) {
				// 通知主窗口结束了
				sendMessage(MSG_FINISH_BACKUP, mButton);
				sendMessage(MSG_BEGIN_UPLOAD, mButton);

				final ISyncSource source = mSyncSourceAdapter.getSource(mType);
				// The source's setting is read with false before login, on this worker thread.
				source.getSetting(false);
				try {
					source.login(new ILoginListener.Stub() {

						@Override
						public void onLoginSuccess() throws RemoteException {
							long timestamp = System.currentTimeMillis();
							boolean v = false;
							try {
								// The upload is titled with the current time as yyyy-M-d HH:mm:ss,
								// so month and day have no zero padding. An invalid-token
								// exception leaves v false and is reported as an upload failure.
								v = source.putSyncData(new java.text.SimpleDateFormat("yyyy-M-d HH:mm:ss").format(timestamp), data);
							} catch (OAuthInvalidTokenException e) {
								e.printStackTrace();
							}
							if (!v) {
								sendMessage(MSG_UPLOAD_FAILURE, mButton);
							} else {
								sendMessage(MSG_FINISH_UPLOAD, mButton);
								source.close();
							}
						}

						@Override
						public void onLoginFailure(String msg) throws RemoteException {
							// Besides the failed status, the source's last error message is shown
							// as a long toast. Toast needs the UI thread, so it goes through
							// runOnUiThread; "" + keeps a null message from throwing and shows it
							// as "null".
							sendMessage(MSG_UPLOAD_FAILURE, mButton);
							Runnable runnable = new Runnable() {
								
								@Override
								public void run() {
									Toast.makeText(SelectSyncTypeActivity.this, "" + source.getLastErrorMessage(), Toast.LENGTH_LONG).show();
									
								}
							};
							
							runOnUiThread(runnable);
						}
					});
					source.close();
				} catch (OAuthInvalidTokenException e) {
					e.printStackTrace();
					// A token rejected during login opens the source's OAuth screen for its own
					// sync type instead of posting a status.
					source.showOAuthUI(SelectSyncTypeActivity.this, false, source.getSyncType());
				}
			} else {
				// Empty backup data ends here without touching any sync source.
				sendMessage(MSG_BACKUP_FAILURE, mButton);
			}
		}
	};

	/**
	 * 绑定插件
	 * 
	 * @param v
	 */
	private void onPluginInstalled(View v) {
		// 判断是否登陆，登陆了就弹出菜单，没有登陆就先登陆。
		final IBackupHelper iBackupHelper = (IBackupHelper) mSyncSourceAdapter.getSource(convertIdToSyncType(v.getId()));
		// A bound target goes straight to the popup menu; otherwise binding starts with a login on
		// a new thread.
		if (iBackupHelper.isBind()) {
			showPopupMenu(v);
		} else {
			// 更新状态
			sendMessage(MSG_BEGIN_BIND, mCurrentButton);
			final ISyncSource iSyncSource = (ISyncSource) iBackupHelper;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {//TODO 注意oauth失效登陆
						iSyncSource.login(new ILoginListener.Stub() {
							@Override
							public void onLoginSuccess() throws RemoteException {
								// On success the bind is stored with saveSetting(false) before the
								// button shows bound.
								iBackupHelper.bind();
								iSyncSource.saveSetting(false);
								sendMessage(MSG_BINDED, mCurrentButton);
							}

							@Override
							public void onLoginFailure(String msg) throws RemoteException {
								// A failed login clears the binding and shows the button as
								// unbound.
								iBackupHelper.unBind();
								sendMessage(MSG_FINISH_UNBIND, mCurrentButton);
							}
						});
					} catch (OAuthInvalidTokenException e) {
						e.printStackTrace();
						iSyncSource.showOAuthUI(SelectSyncTypeActivity.this, false, iSyncSource.getSyncType());
					}
				}
			});
			t.start();
		}
	}

	@Override
	public void onClick(View arg0) {
		// Stored first because converIdToPluginName, the bind callbacks and the popup menu all
		// depend on it.
		mCurrentButton = (ItemMoreButton) arg0;
		String pluginName = converIdToPluginName(arg0.getId());
		PluginHelper pluginHelper = PluginHelper.getInstance(this);
		pluginHelper.setActivity(this);
		// Mail and vdisk look up this app's own package name; Kuaipan and Baidu look up their
		// plugin package names.
		Plugin plugin = PluginHelper.getPlugin(this, pluginName);
		if (plugin == null) {
			if (pluginHelper.getPluginInfo(pluginName) != null) {
			}
		} else {
			onPluginInstalled(arg0);
		}

		Feedback.feedbackClick(SelectSyncTypeActivity.this, mCurrentButton.getText());
	}

	/**
	 * Besides returning the package to look up, it sets mCurrentType as a side effect.
	 */
	private String converIdToPluginName(int id) {
		String pkg = "";
		if (id == R.id.btnMail) {
			pkg = getPackageName();
			mCurrentType = 0;
		} else if (id == R.id.btnSinaVdisk) {
			pkg = getPackageName();
			mCurrentType = 1;
		} else if (id == R.id.btnKuaipan) {
			pkg = PluginHelper.KUAIPAN_PLUGIN;
			mCurrentType = 2;
		} else if (id == R.id.btnBaidupcs) {
			pkg = PluginHelper.BAIDUPCS_PLUGIN;
			mCurrentType = 3;
		} else {
			pkg = getPackageName();
		}
		return pkg;
	}

	/**
	 * Lazily creates and caches one source per sync type, so backup, bind, unbind and
	 * onActivityResult share the same instance for a type.
	 */
	private class SyncSourceAdapter {

		private HashMap<Integer, ISyncSource> mSources = new HashMap<Integer, ISyncSource>();

		public ISyncSource getSource(int type) {
			if (!mSources.containsKey(type)) {
				// The first request for a type builds the default source for it; later requests
				// return that cached object.
				ISyncSource source = AbstractSyncSource.createDefaultSyncSource(SelectSyncTypeActivity.this, type);
				mSyncSourceAdapter.putSyncSource(type, source);
				return source;
			} else
				return mSources.get(type);
		}

		public void putSyncSource(int type, ISyncSource source) {
			mSources.put(type, source);
		}
		

		/**
		 * Called from onDestroy; closes every source created during the activity's life.
		 */
		public void closeAllSources() {
			for (ISyncSource source : mSources.values()) {
				source.close();
			}
		}
	}

}
