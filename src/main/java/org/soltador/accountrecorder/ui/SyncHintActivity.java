/*
 * Sync setup wizard page that shows a hint for the chosen sync type and, on Next, logs in to that
 * source on a background thread. With the "isSync" extra it sets up the shared Sync object, saves
 * it and runs a first sync, then finishes with result 2. Otherwise it only checks the source's
 * login and saves its settings, finishing with RESULT_OK. Worker threads report through mHandler:
 * 0 locks the Next button and shows the spinner, 2 shows an error toast, and 1 restores the button
 * when each attempt ends.
 */
package org.soltador.accountrecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.oauth.OAuthInvalidTokenException;
import org.soltador.utils.Feedback;

public class SyncHintActivity extends BaseActivity implements View.OnClickListener
{
	@SuppressWarnings("unused")
	private static final String TAG = "SyncHintActivity";

	Button mBtnNext;
	ProgressBar mProgressBar;
	String mEmailAddr = "";
	String mPassword = "";
	int mType = Sync.TYPE_WDZB;
	boolean mIsSync = false;

	Bundle mSyncConfig;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sync_hint_layout);
		setTitle("同步向导");
		Intent intent = getIntent();
		if (intent != null)
		{
			// The type defaults to TYPE_WDZB. A type other than the two handled below leaves the
			// image and hint as the layout defines them.
			mType = intent.getIntExtra("type", Sync.TYPE_WDZB);
			mSyncConfig = intent.getBundleExtra("sync_config");
			mIsSync = intent.getBooleanExtra("isSync", false);
		}

		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		TextView textView = (TextView) findViewById(R.id.textHint);
		if (mType == Sync.TYPE_WDZB)
		{
			imageView.setImageResource(R.drawable.cloud);
			textView.setText("注意:如果以前使用了邮箱来同步，请手动通过网页登录把备份文件下载下来恢复！");
		}
		else if (mType == Sync.TYPE_VDISK)
		{
			imageView.setImageResource(R.drawable.vdisk_hint);
			textView.setText(getString(R.string.vdiskHint));
		}

		Button btnReturn = (Button) findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(this);

		mBtnNext = (Button) findViewById(R.id.btnNext);
		mBtnNext.setOnClickListener(this);

		mEmailAddr = getIntent().getStringExtra("email");
		mPassword = getIntent().getStringExtra("password");

		mProgressBar = (ProgressBar) findViewById(R.id.progress_small_title);
		mProgressBar.setVisibility(View.GONE);
	}

	Handler mHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			super.dispatchMessage(msg);
			switch (msg.what)
			{
				case 0:
					mBtnNext.setEnabled(false);
					mProgressBar.setVisibility(View.VISIBLE);
					break;
				case 1:
					mProgressBar.setVisibility(View.GONE);
					mBtnNext.setEnabled(true);
					break;
				case 2:
					// A null obj, as sent after a token exception, falls back to a generic
					// login-failed message.
					if (msg.obj == null)
					{
						Toast.makeText(SyncHintActivity.this, "登录失败", Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(SyncHintActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
					}
					mProgressBar.cancelLongPress();
					break;
			}
		}
	};

	/**
	 * Runs on a worker thread. It needs mSyncConfig, since the username and password are read from
	 * it; without the "sync_config" extra, getString is called on null and throws.
	 */
	private void startSync()
	{
		mHandler.sendEmptyMessage(0);
		Sync sync = Sync.getInstance(this);
		sync.reset();
		// The instance is fetched again after reset, so the settings below go to whatever
		// getInstance returns now, not to the reference held before.
		sync = Sync.getInstance(this);
		sync.setSyncType(mType, mSyncConfig);

		String username = mSyncConfig.getString("username", "");
		String password = mSyncConfig.getString("password", "");
		sync.setUserName(username);
		sync.setPassword(password);
		try
		{
			// Failures are checked in order: no source, then error code -1 (connection), then -3
			// (the source's own message, or a default wrong-credentials text). Any other code
			// shows no toast and only reaches code 1.
			if (sync.login())
			{
				Log.e("SyncHintActivity", "validate");
				sync.saveSyncInfo();
				Feedback.feedbackEnableSyncEvent(this, mType);

				sync.sync();
				setResult(2);
				finish();
				// finish only schedules the close. The toast is posted to the main thread because
				// this method runs on a worker thread.
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						Toast.makeText(SyncHintActivity.this, "您己开启同步功能，同步功能不会自动同步，请有需要时手动同步！", Toast.LENGTH_LONG).show();
					}
				});
			}
			else if (sync.getSyncSource() == null)
			{
				Message msg = mHandler.obtainMessage(2, "未知错误，请返回上下重新登录！");
				mHandler.sendMessage(msg);
			}
			else if (sync.getLastSyncError() == -1)
			{
				Message msg = mHandler.obtainMessage(2, "连接服务器出错");
				mHandler.sendMessage(msg);
			}
			else if (sync.getLastSyncError() == -3)
			{
				ISyncSource syncSource = sync.getSyncSource();
				String strError = syncSource.getLastErrorMessage();
				if (TextUtils.isEmpty(strError))
				{
					strError = "验证失败，错误的用户名或密码";
				}
				Message msg = mHandler.obtainMessage(2, strError);
				mHandler.sendMessage(msg);
			}
		}
		catch (OAuthInvalidTokenException e)
		{
			e.printStackTrace();
			mHandler.sendEmptyMessage(2);
		}

		// Sent on every path, including after finish, so the button and spinner are restored
		// however the attempt ends.
		mHandler.sendEmptyMessage(1);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btnNext:
				// The network check runs on the main thread before any worker starts; with no
				// network, nothing else happens.
				if (Utility.isNetworkAvailable(this) == false)
				{
					Toast.makeText(this, "网络不可用,请检查网络！", Toast.LENGTH_LONG).show();
					break;
				}
				onNext();
				break;

			case R.id.btnReturn:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	private void startValidate()
	{
		mHandler.sendEmptyMessage(0);
		// Builds a separate source from the type and config, so the shared Sync instance is not
		// reset or reconfigured on this path.
		ISyncSource source = AbstractSyncSource.createSyncSource(SyncHintActivity.this, mType, mSyncConfig);
		try
		{
			if (source.login(null))
			{
				source.saveSetting(false);
				setResult(RESULT_OK);
				finish();
			}
			else
			{
				// A null error message makes code 2 show the generic login-failed text.
				Message msg = mHandler.obtainMessage(2, source.getLastErrorMessage());
				mHandler.sendMessage(msg);
			}
		}
		catch (OAuthInvalidTokenException e)
		{
			e.printStackTrace();
			mHandler.sendEmptyMessage(2);
		}

		mHandler.sendEmptyMessage(1);
	}

	/**
	 * Both paths run on a new thread because login goes over the network, and the handler messages
	 * carry their results back to the UI.
	 */
	protected void onNext()
	{
		if (mIsSync)
		{
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					startSync();
				}
			});
			t.start();
		}
		else
		{
			Thread t = new Thread(new Runnable()
			{
				public void run()
				{
					startValidate();
				}

			});
			t.start();
		}
	}
}
