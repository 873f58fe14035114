package org.soltador.accountrecorder.ui;

import android.app.TabActivity;
import android.graphics.PixelFormat;
import android.os.Bundle;

import com.umeng.analytics.MobclickAgent;

import org.soltador.accountrecorder.Config;

/**
 * Base for the tabbed screens (EditCategoryActivity, SelectGoodsActivity), doing what BaseActivity
 * does for the others. The action bar stays, since EditCategoryActivity adds categories from its
 * options menu.
 */
@SuppressWarnings("deprecation")
public abstract class BaseTabActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Config.getIntance(this).isDebug()) {
			MobclickAgent.onResume(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!Config.getIntance(this).isDebug()) {
			MobclickAgent.onPause(this);
		}
	}
}
