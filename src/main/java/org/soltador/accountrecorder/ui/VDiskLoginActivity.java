/*
 * Reuses the inherited sync login screen for a cloud disk service: it sets the title, type label
 * and icon, hides the login hint, and shows the checkbox and the image.
 */
package org.soltador.accountrecorder.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class VDiskLoginActivity extends SetupSyncActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("登录微盘");
		TextView hint = (TextView) findViewById(R.id.loginHint);
		hint.setVisibility(View.GONE);
		setTitle("登录微盘");
		mTypeTextView.setText("新浪微盘");
		mTypeIcon.setImageResource(R.drawable.sina_vdisk);
		mCheckBox.setVisibility(View.VISIBLE);
		mCheckBox = (CheckBox) findViewById(R.id.use_weibo);
		ImageView iv = (ImageView) findViewById(R.id.imageWeibo);
		// Passing this works because the activity is a View.OnClickListener through its parent,
		// which handles the image tap.
		iv.setOnClickListener(this);
		hint.setVisibility(View.GONE);
		iv.setVisibility(View.VISIBLE);
	}

}
