/*
 * Screen that lists the backups held by the configured sync source and lets the user delete one,
 * or import one over the local database. Network and database work runs on plain threads, which
 * report by message code to mHandler; the handler updates the progress dialog, the list and
 * toasts. Code 1 ends every operation: a non-negative arg1 removes that row, -1 redraws the list
 * from mSyncItems, and both close the context menu and the progress dialog. mSyncItems is filled
 * by the load thread in onCreate and indexed by list position from the menu actions.
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.provider.BackupAndRestore;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.sync.SyncItem;
import org.soltador.accountrecorder.widget.AlertDialog;
import org.soltador.accountrecorder.widget.ListItemContextDialog;
import org.soltador.oauth.OAuthInvalidTokenException;

public class SyncDataManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	ArrayList<SyncItem> mSyncItems;
	SyncItemAdapter mAdapter;
	ListView mListView;

	ProgressDialog mProgressDialog;
	/**
	 * Created in a field initializer while the activity is built on the main thread, so every case
	 * below runs on the UI thread even when the message comes from a worker thread.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			switch (msg.what)
			{
				// Code 0 shows the progress dialog with msg.obj as its text when one is given;
				// otherwise the previous text stays.
				case 0:
					if (msg.obj != null)
					{
						mProgressDialog.setMessage(msg.obj.toString());
					}
					mProgressDialog.setTitle("提示");
					mProgressDialog.show();
					break;
				case 1:
					// For example, a successful delete of the third row sends arg1 = 2, which
					// removes index 2 and refreshes the list. A value of -1 instead shows either
					// the empty-state text or the list.
					if(msg.arg1 != -1){
						mSyncItems.remove(msg.arg1);
						mAdapter.notifyDataSetChanged();
					}
					else{
						if (mSyncItems == null || mSyncItems.size() == 0)
						{
							((TextView) findViewById(R.id.txtNoDataShow)).setVisibility(View.VISIBLE);
							mListView.setVisibility(View.GONE);
						}
						else
						{
							// The adapter is attached only when there is at least one item, so
							// getCount is never reached through this path with a null list.
							mListView.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();
						}
					}

					if (mContextDialog != null)
					{
						mContextDialog.dismiss();
					}

					mProgressDialog.cancel();
					break;
				case 3:
					mProgressDialog.setTitle("提示");
					mProgressDialog.setMessage("正在加载，请稍候...");
					mProgressDialog.show();
					break;
				// Codes 6 and 7 only change the text of the dialog that code 0 opened, following
				// the import through its download and restore stages.
				case 6:
					mProgressDialog.setMessage("正在下载...");
					break;
				case 7:
					mProgressDialog.setMessage("正在导入...");
					break;
				case 8:
					mProgressDialog.setMessage("下载失败...");
					break;
				// Codes 9 and 10 end an import with a toast and close both dialogs. The import
				// thread still sends code 1 afterwards, which repeats the close.
				case 9:
					mProgressDialog.setMessage("导入失败");
					Toast.makeText(SyncDataManagerActivity.this, "导入失败", Toast.LENGTH_LONG).show();

					if (mContextDialog != null)
					{
						mContextDialog.dismiss();
					}

					if (mProgressDialog != null)
					{
						mProgressDialog.cancel();
					}
					break;
				case 10:
					mProgressDialog.setMessage("导入成功");
					Toast.makeText(SyncDataManagerActivity.this, "导入成功", Toast.LENGTH_LONG).show();

					if (mContextDialog != null)
					{
						mContextDialog.dismiss();
					}

					if (mProgressDialog != null)
					{
						mProgressDialog.cancel();
					}

					break;
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The menu is anchored to the row's arrow image rather than to the whole row.
		View image = view.findViewById(R.id.arrow);
		onShowMenu(image, position);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sync_data_manager_layout);

		Sync sync = Sync.getInstance(this);
		ISyncSource source = sync.getSyncSource();
		if(source != null){
			TextView accountNameTextView = (TextView) findViewById(R.id.accountNameTextView);
			accountNameTextView.setText(source.getUserName());
		}

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setCancelable(false);
		((TextView) findViewById(R.id.textViewTitle)).setText("同步数据管理");
		// The load thread first sends code 3 to show the loading dialog, then logs in and fetches
		// the items off the main thread. Whether or not that succeeds, code 1 with arg1 -1 follows
		// to draw the list or the empty state.
		new Thread(new Runnable()
		{
			public void run()
			{
				mHandler.sendEmptyMessage(3);
				Sync sync = Sync.getInstance(SyncDataManagerActivity.this);
				try
				{
					sync.login();
					mSyncItems = sync.getSyncItems();
				}
				catch (OAuthInvalidTokenException e)
				{
					// On an invalid token mSyncItems keeps its old value (null on the first load),
					// which code 1 treats as empty.
					sync.getSyncSource().showOAuthUI(SyncDataManagerActivity.this, true,1001);
				}
				Message msg = mHandler.obtainMessage(1, -1,-1);
				mHandler.sendMessage(msg);
			}
		}).start();

		mListView = (ListView) findViewById(R.id.syncItemsListView);
		mListView.setOnItemClickListener(this);
		// The adapter is assigned after the thread starts. Code 1 cannot be handled until onCreate
		// returns control to the main looper, so mAdapter is set by then.
		mAdapter = new SyncItemAdapter();
	}

	class SyncItemAdapter extends BaseAdapter
	{
		public SyncItemAdapter()
		{

		}

		@Override
		public int getCount()
		{
			return mSyncItems.size();
		}

		public Object getItem(int position)
		{
			return mSyncItems.get(position);
		}

		public long getItemId(int position)
		{
			// Every row reports id 0; clicks are routed by position, not by id.
			return 0;
		}

		/**
		 * Fills a row with the backup's time and size. timestamp is in seconds, so 1500 becomes
		 * Date(1500000) milliseconds before formatting, and the size text comes from
		 * Utility.getSizeString. A recycled row gets the same text for either sync type.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				Sync sync = Sync.getInstance(SyncDataManagerActivity.this);
				int syncType = sync.getSyncType();
				SyncItem item = mSyncItems.get(position);
				TextView subjectTextView, text2;
				if (convertView == null)
				{
					View v = getLayoutInflater().inflate(R.layout.local_backup_list_item, null);

					subjectTextView = (TextView) v.findViewById(R.id.text);
					text2 = (TextView) v.findViewById(R.id.text2);

					Date date = new Date(item.timestamp * 1000L);
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String str = format.format(date);
					subjectTextView.setText(str + "的备份");
					text2.setText(Utility.getSizeString(item.size));
					convertView = v;
				}
				else
				{
					subjectTextView = (TextView) convertView.findViewById(R.id.text);
					text2 = (TextView) convertView.findViewById(R.id.text2);

					if (syncType != 1)
					{
						Date date = new Date(item.timestamp * 1000L);
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						subjectTextView.setText(format.format(date) + "的备份");
						text2.setText(Utility.getSizeString(item.size));
					}
					else if (syncType == 1)
					{
						Date date = new Date(item.timestamp * 1000L);
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String str = format.format(date);
						subjectTextView.setText(str + "的备份");
						text2.setText(Utility.getSizeString(item.size));
					}
				}
			}
			catch (Exception e)
			{
				// Errors are only printed; the view returned is whatever convertView held at that
				// point.
				e.printStackTrace();
			}
			return convertView;
		}

	}

	@Override
	public void onClick(View v)
	{

	}

	/**
	 * Kept so handler codes 1, 9 and 10 can dismiss the menu once an action ends. Each onShowMenu
	 * call replaces it.
	 */
	ListItemContextDialog mContextDialog;

	private void onShowMenu(View view, final int position)
	{
		// Each button captures the clicked position, which later indexes mSyncItems on a worker
		// thread.
		ListItemContextDialog.Builder builder = new ListItemContextDialog.Builder(this);
		builder.addButton("导入", new android.view.View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				onImport(position);
			}
		});

		builder.addButton("删除", new android.view.View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				onDelete(position);
			}
		});

		mContextDialog = builder.create(view);
		mContextDialog.show();
	}

	private void onDelete(final int position)
	{
		new AlertDialog.Builder(this).setTitle("提示").setMessage("你确定要删除这条记录吗?").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				// Shows the progress dialog before the worker starts; code 0 ignores the arg
				// values given here.
				Message msg = mHandler.obtainMessage(0, position, position, "正在删除，请稍后");
				mHandler.sendMessage(msg);
				new Thread(new Runnable()
				{
					public void run()
					{
				Sync sync = Sync.getInstance(SyncDataManagerActivity.this);
				boolean deleted = false;
				try
				{
					// The item is deleted by its key. The list itself changes only afterwards, on
					// the main thread, through code 1.
					deleted = sync.deleteSyncItem(mSyncItems.get(position).key);
				}
				catch (OAuthInvalidTokenException e)
				{
					sync.getSyncSource().showOAuthUI(SyncDataManagerActivity.this, true,1001);
				}
				// arg1 of -1 keeps the row when the source did not delete it
				Message msg1 = mHandler.obtainMessage(1, deleted ? position : -1, position, "正在删除，请稍后");
				mHandler.sendMessage(msg1);
					}
				}).start();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create().show();
	}

	private void onImport(final int position)
	{
		new AlertDialog.Builder(this).setTitle("提示").setMessage("你确定使用这个记录覆盖本地记录吗?").setPositiveButton("确定", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				new Thread(new Runnable()
				{
					public void run()
					{
						// Sent from the worker, so the dialog opens later on the main thread. Code
						// 6 is queued behind it, so its text is set after the dialog is shown.
						Message msg = mHandler.obtainMessage(0, "正在覆盖，请稍后...");
						mHandler.sendMessage(msg);

						mHandler.sendEmptyMessage(6);
						Sync sync = Sync.getInstance(SyncDataManagerActivity.this);
						String data = null;
						try
						{
							data = sync.getSyncData(mSyncItems.get(position).key);
						}
						catch (OAuthInvalidTokenException e)
						{
							data = null;
							sync.getSyncSource().showOAuthUI(SyncDataManagerActivity.this, true,1001);
						}
						// Null means either the download gave nothing or the token was invalid;
						// the local database is not touched on this path.
						if (data == null)
						{
							mHandler.sendEmptyMessage(9);
							// arg1 of -1 keeps the list items untouched
							mHandler.sendMessage(mHandler.obtainMessage(1, -1, -1));
						}
						else
						{
							mHandler.sendEmptyMessage(7);
							DB db = DB.getInstance(SyncDataManagerActivity.this);
							// the reset is rolled back with a failed import, keeping the local data
							db.beginTransaction();
							db.reset();
							boolean restored = BackupAndRestore.restoreData(db, data, true);
							db.endTransaction(restored);
							if (restored == false)
							{
								mHandler.sendEmptyMessage(9);
							}
							else
							{
								mHandler.sendEmptyMessage(10);
							}
							// obtainMessage(what, obj) leaves arg1 at 0, which code 1 would take
							// as a row to remove. It is set to -1 so the list is only redrawn.
							Message msg1 = mHandler.obtainMessage(1, "完成");
							msg1.arg1 = -1 ;
							mHandler.sendMessage(msg1);
						}
					}
				}).start();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		}).create().show();
	}
}
