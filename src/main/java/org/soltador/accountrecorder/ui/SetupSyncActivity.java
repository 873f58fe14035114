/*
 * Collects an account name and password for a chosen sync type and either checks them at once or
 * hands them to SyncHintActivity. onCreate reads the "type", "username" and "justForAuth" extras
 * and sets the views. onTypeChange then redraws them for mType, which the type menu can switch.
 * The Next button checks the input and stores it in mAccount, mPassword and mUseWeibo. auth reads
 * those fields on a worker thread and logs in; the Handler shows and dismisses the wait dialog
 * from there. The inner adapter offers completions built from the typed name plus a fixed list of
 * mail suffixes.
 */
package org.soltador.accountrecorder.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.sync.AbstractSyncSource;
import org.soltador.accountrecorder.sync.IBackupHelper;
import org.soltador.accountrecorder.sync.ILoginListener;
import org.soltador.accountrecorder.sync.ISyncSource;
import org.soltador.accountrecorder.sync.Sync;
import org.soltador.accountrecorder.widget.PopupMenu;
import org.soltador.oauth.OAuthInvalidTokenException;

public class SetupSyncActivity extends BaseActivity implements View.OnClickListener{
	AutoCompleteTextView mUserNameEditText;
	UserNameHintAdapter mAdapter;
	PopupMenu mPopupMenu;
	int mType = Sync.TYPE_WDZB;
	boolean mIsSync = false;
	TextView mTypeTextView;
	ImageView mTypeIcon;
	View mMenu;
	
	CheckBox mCheckBox;
	
	String mAccount;
	String mPassword;
	boolean mUseWeibo;
	
	ProgressDialog mWaitDialog = null;
	// message 0 shows the wait dialog, message 1 dismisses it
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				if (mWaitDialog == null) mWaitDialog = new ProgressDialog(SetupSyncActivity.this);
				mWaitDialog.setMessage("正在验证...");
				mWaitDialog.show();
				break;
			case 1:
				mWaitDialog.cancel();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setup_sync_layout);
		setSubTitle("请牢记自己的邮箱和密码！");

		Intent intent = getIntent();
		if(intent != null){
			// A missing "type" extra yields TYPE_EMAIL, which replaces the field default of
			// TYPE_WDZB.
			int type = intent.getIntExtra("type", Sync.TYPE_EMAIL);
			// Only the EMAIL and VDISK values get extra view changes here; onTypeChange below
			// redraws VDISK and WDZB again.
			mType = type;
			if (type == Sync.TYPE_EMAIL) {
				setTitle("登录邮箱");
				findViewById(R.id.use_weibo).setVisibility(View.GONE);
				findViewById(R.id.imageWeibo).setVisibility(View.GONE);
			}else if (type == Sync.TYPE_VDISK) {
				setTitle("登录微盘");
				TextView loginHint = (TextView)findViewById(R.id.loginHint);
				loginHint.setVisibility(View.GONE);
			}
		}
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(this);
		
		Button btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(this);
		
		mUserNameEditText = (AutoCompleteTextView)findViewById(R.id.emailAddr);
		if (intent != null) {
			String username = intent.getStringExtra("username");
			if (!TextUtils.isEmpty(username)) {
				mUserNameEditText.setText(username);
			}
		}		
		// The adapter's item count and text come from its own overrides, not from the items that
		// clear and add put into it.
		mAdapter = new UserNameHintAdapter(this, R.layout.username_hint_item_layout, R.id.text);
		mAdapter.setDropDownViewResource(R.layout.username_hint_item_layout);
		mUserNameEditText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {		
				// Keeps only the part before the first '@', so "alice@x" becomes "alice", which is
				// also what getItem uses as the prefix.
				String txt = s.toString();
				int index = txt.indexOf('@');
				if (index != -1) {
					txt = txt.substring(0, index);
				}
				mAdapter.clear();
				mAdapter.add(txt);
				mUserNameEditText.setAdapter(mAdapter);
							
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			public void afterTextChanged(Editable s) {
				
			}
		});
		mUserNameEditText.setAdapter(mAdapter);
		mTypeTextView = (TextView)findViewById(R.id.text);
		
		mTypeIcon = (ImageView)findViewById(R.id.icon);
		mMenu = findViewById(R.id.menu);
		mMenu.setOnClickListener(this);
		// Must run after mTypeTextView and mTypeIcon are found, because it writes to both. It also
		// assigns mCheckBox, which the Next button reads later.
		onTypeChange();
		
		// mIsSync starts false here, so the type menu is hidden and the type comes from the
		// intent.
		if (!mIsSync) {
			mMenu.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the title, label, icon and check box for mType. Only VDISK shows the check box and
	 * image and hides the hint; WDZB does the reverse. Any other type leaves the views as they
	 * are.
	 */
	private void onTypeChange() {
		TextView loginHint = (TextView)findViewById(R.id.loginHint);
		mCheckBox = (CheckBox)findViewById(R.id.use_weibo);
		ImageView imageWeibo = (ImageView)findViewById(R.id.imageWeibo);
		imageWeibo.setOnClickListener(this);
		
		if (mType == Sync.TYPE_VDISK) {
			setTitle("登录微盘");
			mTypeTextView.setText("新浪微盘");
			mTypeIcon.setImageResource(R.drawable.sina_vdisk);
			mCheckBox.setVisibility(View.VISIBLE);
			loginHint.setVisibility(View.GONE);
			imageWeibo.setVisibility(View.VISIBLE);
			
		}else if(mType == Sync.TYPE_WDZB){
			setTitle("登录云服务");
			mTypeTextView.setText("云服务");
			mTypeIcon.setImageResource(R.drawable.mail);
			mCheckBox.setVisibility(View.GONE);
			imageWeibo.setVisibility(View.GONE);	
			loginHint.setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// REQUEST_LOGIN is the code used when SyncHintActivity is started from the Next button.
		if(requestCode == REQUEST_LOGIN) {	
			// OK closes this screen with OK. A cancel only shows a toast and keeps the form open
			// so the user can retry. Any other result code closes the screen without setting a
			// result.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "登录成功", Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				finish();
			}else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, "用户取消", Toast.LENGTH_LONG).show();
			}
			else {
				finish();
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);
	}
	
	public static final int REQUEST_LOGIN = 0;
	public static final int REQUEST_REGISTER = 1;
	
	/**
	 * Logs in on a new thread so the network work stays off the UI thread. It depends on onClick
	 * having set mAccount, mPassword and mUseWeibo first.
	 */
	private void auth() {
		Intent intent = getIntent();
		final int type = intent.getIntExtra("type", Sync.TYPE_EMAIL);
		new Thread(new Runnable(){
			public void run() {
				try {
					Bundle syncConfig2 = AbstractSyncSource.createSyncConfig(mAccount, mPassword);
					if (mType == Sync.TYPE_VDISK) {
						// The use_weibo flag goes into the config only for the VDISK type.
						syncConfig2.putBoolean("use_weibo", mUseWeibo);
					}
					
					ISyncSource source = AbstractSyncSource.createSyncSource(SetupSyncActivity.this, mType, syncConfig2);
					// When no source can be made for mType, nothing further happens: no dialog, no
					// result and the screen stays open.
					if (source != null) {
						final ISyncSource loginSource = source;
						mHandler.sendEmptyMessage(0);
						boolean ret = source.login(new ILoginListener.Stub() {
							
							public void onLoginSuccess() throws RemoteException {
								
								// On success the listener saves the settings, sets OK and
								// finishes. On failure it resets the settings, unbinds a backup
								// helper and shows the source's last error if it has one.
								loginSource.saveSetting(false);
								setResult(RESULT_OK);
								finish();
								
							}
							
							public void onLoginFailure(String msg) throws RemoteException {
								loginSource.resetSetting(false);
								if (loginSource instanceof IBackupHelper) {
									((IBackupHelper)loginSource).unBind();
								}
								final String error = loginSource.getLastErrorMessage();
								if (!TextUtils.isEmpty(error)) {
									Runnable r = new Runnable() {
										
										public void run() {
											Toast.makeText(SetupSyncActivity.this, error, Toast.LENGTH_SHORT).show();
										}
									};
									runOnUiThread(r);
								}
							}
						});
						
						// A false return posts the error toast and RESULT_CANCELED to the UI
						// thread. Either way, the code after this sends the dismiss message and
						// finishes.
						if (!ret) {
							final String errorString = source.getLastErrorMessage();
							Runnable r = new Runnable() {
								
								public void run() {
									Toast.makeText(SetupSyncActivity.this, errorString, Toast.LENGTH_SHORT).show();
									setResult(RESULT_CANCELED);
									mHandler.sendEmptyMessage(1);
								}
							};
							runOnUiThread(r);
						}else {
							source.saveSetting(false);
							setResult(RESULT_OK);
						}
						mHandler.sendEmptyMessage(1);
						finish();
					}
				} catch (OAuthInvalidTokenException e) {
					// An invalid token leaves the activity open. The dialog is cancelled directly
					// on the UI thread, and the null check covers a throw before message 0 was
					// sent.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							if (mWaitDialog != null) mWaitDialog.cancel();
							Toast.makeText(SetupSyncActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
						}
					});
				}
				
			}
		}).start();
	}
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnCancel:
			finish();
		break;
		case R.id.btnNext:
			AutoCompleteTextView emailAddr = (AutoCompleteTextView)findViewById(R.id.emailAddr);
			EditText emailPwd = (EditText)findViewById(R.id.emailPwd);
			String acount = emailAddr.getText().toString();
	
			if(mType == Sync.TYPE_EMAIL) {
				if(!acount.matches("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*")) {
					Toast.makeText(this, "邮箱格式不正确！", Toast.LENGTH_LONG).show();
					return;
				}
			}
			
			String password = emailPwd.getText().toString();
			if(!TextUtils.isEmpty(acount) && !TextUtils.isEmpty(password)) {
				
				mAccount = acount;
				
				mPassword = password;
				// The checkbox is read here so auth and SyncHintActivity get its current state.
				mUseWeibo = mCheckBox.isChecked();
					
				Intent intent = getIntent();
				boolean justForAuth = false;
				if(intent != null){
					justForAuth = intent.getBooleanExtra("justForAuth", false);
					// With justForAuth set, the login runs in this screen through auth, and
					// SyncHintActivity is never started.
					if(justForAuth){
						auth();
						return;
						
					}
				}
				Intent i = new Intent(this, SyncHintActivity.class);
				i.putExtra("type", mType);
				i.putExtra("useWeibo", mUseWeibo);
				i.putExtra("isSync", mIsSync);
				// The config is built from the raw field text, the same two values just stored in
				// mAccount and mPassword.
				Bundle bundle = AbstractSyncSource.createSyncConfig(acount, password);
				i.putExtra("sync_config", bundle);
				startActivityForResult(i, REQUEST_LOGIN);
			
			}else {
				Toast.makeText(this, "用户名或密码不能为空！", Toast.LENGTH_LONG).show();
			}
		break;
		case R.id.imageWeibo:{
			boolean checked = mCheckBox.isChecked();
			// Tapping the image flips the check box, so the image acts as a second toggle for it.
			mCheckBox.setChecked(checked ? false : true);
		}
		break;
		case R.id.menu:{
			if (mPopupMenu == null) {
				PopupMenu popupMenu = new PopupMenu(this, R.menu.sync_type_menu_item);
				popupMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					
					public boolean onMenuItemClick(MenuItem item) {
						// Picking a menu entry switches between TYPE_WDZB and TYPE_VDISK and
						// refreshes the views.
						if(item.getItemId() == R.id.menuMail){
							mType = Sync.TYPE_WDZB;
							onTypeChange();
						}else if(item.getItemId() == R.id.menuVdisk) {
							mType = Sync.TYPE_VDISK;
							onTypeChange();
						}
						return false;
					}
				});
				popupMenu.show(mMenu, 0, -5);
			}else{
				mPopupMenu.show();
			}
		}
		break;
		}
	}
	
	class UserNameHintAdapter extends ArrayAdapter<String> {


		ArrayList<String> mMailBoxNameList = new ArrayList<String>();
		public UserNameHintAdapter(Context context, int resource,
				int textViewResourceId) {
			super(context, resource, textViewResourceId);
			mMailBoxNameList.add("@qq.com");
			mMailBoxNameList.add("@163.com");
			mMailBoxNameList.add("@126.com");
			mMailBoxNameList.add("@sina.com");
			mMailBoxNameList.add("@gmail.com");
		}
		
		@Override
		public int getCount() {

			return mMailBoxNameList.size();
		}
		@Override
		public String getItem(int position) {
			String extension = mMailBoxNameList.get(position);
			String name = mUserNameEditText.getText().toString();
			int index = name.indexOf('@');
			if (index != -1) {
				name = name.substring(0, index);
			}
			return name + extension;
		}

		@Override
		public long getItemId(int itemId) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one and inflates only when convertView is null; the
			// row text always comes from getItem.
			if (convertView == null) {
				convertView = LayoutInflater.from(SetupSyncActivity.this).inflate(R.layout.username_hint_item_layout, null);
			}
			TextView text = (TextView)convertView.findViewById(R.id.text);
			text.setText(getItem(position));
			return convertView;
		}
	}

}
