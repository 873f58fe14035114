/*
 * Lets the user set an app password: it is typed twice plus an optional hint. When both entries
 * match, the values are saved to DB settings, and result code 8 reports isNeedPassword true.
 * Cancelling sends the same result code with false. After saving, a dialog repeats the password,
 * and the screen closes only from that dialog's button.
 */
package org.soltador.accountrecorder.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.widget.AlertDialog;

public class SettingPasswordActivity extends Activity implements
		View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_password);
		TextView tv = (TextView) findViewById(R.id.textViewTitle);
		tv.setText("设置密码");

		Button ok = (Button) findViewById(R.id.btnSure);
		ok.setOnClickListener(this);

		Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btnSure: {
			EditText pwdEditText1 = (EditText) findViewById(R.id.passwordEditText1);
			EditText pwdEditText2 = (EditText) findViewById(R.id.passwordEditText2);
			EditText pwdHintEditText = (EditText)findViewById(R.id.passwordHint);
			String pwd1 = pwdEditText1.getText().toString();
			String pwd2 = pwdEditText2.getText().toString();
			String pwdHint = pwdHintEditText.getText().toString();
			// Checks run in order: first entry empty, confirmation empty, then mismatch; only the
			// first failing check shows a toast. The hint is never checked and may be empty.
			if (TextUtils.isEmpty(pwd1)) {
				Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			} else if (TextUtils.isEmpty(pwd2)) {
				Toast.makeText(this, "请输入确认密码", Toast.LENGTH_LONG).show();
			} else if (!pwd1.equals(pwd2)) {
				Toast.makeText(this, "第两次输入密码不一致", Toast.LENGTH_LONG).show();
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// NeedPassword is stored as the string "1", next to the password and hint, in one
				// updateSettings call.
				map.put("NeedPassword", "1");
				map.put("Password", pwd1);
				map.put("PasswordHint", pwdHint);
				DB db = DB.getInstance(this);
				db.updateSettings(map);

				// The intent only carries the isNeedPassword extra back to the caller as result
				// data.
				Intent data = new Intent(this, SettingActivity.class);
				data.putExtra("isNeedPassword", true);

				// Code 8 is used on both the save and cancel paths; the caller tells them apart by
				// the extra.
				setResult(8, data);
				
				// The activity stays open here; finish happens in the dialog's button handler.
				showSuccessfulDialog(pwd1);
			}
		}
			break;
		case R.id.btnCancel: {

			Intent data = new Intent(this, SettingActivity.class);
			data.putExtra("isNeedPassword", false);
			setResult(8, data);
			finish();
			finish();
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Shows the saved password in a reminder dialog whose only button closes the screen.
	 */
	private void showSuccessfulDialog(String pwd) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提醒");
		builder.setMessage("您的密码是" + pwd + ",请牢记！");
		builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 退出界面
				finish();
			}
		});
		builder.create().show();
	}

}
