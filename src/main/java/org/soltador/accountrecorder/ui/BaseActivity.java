/*
 * Base for the app's screens. On create it sets an RGBA_8888 window format and hides any action
 * bar. It reports resume and pause to MobclickAgent unless Config reports debug mode. setTitle and
 * setSubTitle also write into custom title views when the current layout has them.
 */
package org.soltador.accountrecorder.ui;

import android.app.ActionBar;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import org.soltador.accountrecorder.Config;
import org.soltador.accountrecorder.R;

public abstract class BaseActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		ActionBar bar  = getActionBar();
		if(bar != null){
			bar.hide();
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		if(!Config.getIntance(this).isDebug()){
			MobclickAgent.onResume(this);
		}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Uses the same debug check as onResume, so each reported resume gets a matching pause.
		if(!Config.getIntance(this).isDebug()){
			MobclickAgent.onPause(this);
		}
	}

	protected void checkAd(){
		
	}
	
	protected void checkAdFore(){
		
	}
	
	/**
	 * 设置有自定义标题的title
	 */
	@Override
	public void setTitle(CharSequence title){
		super.setTitle(title);
		// Looked up at call time, so the custom title only updates when this is called after
		// setContentView, as AddMemberActivity does.
		TextView textView =(TextView) findViewById(R.id.textViewTitle);
		if(textView!=null){
			textView.setText(title);
		}
	}
	
	/**
	 * 设置副标题
	 */
	public void setSubTitle(CharSequence subTitle){
		TextView textView =(TextView) findViewById(R.id.subTitle);
		if(textView!=null){
			textView.setText(subTitle);
		}
	}
	
}
