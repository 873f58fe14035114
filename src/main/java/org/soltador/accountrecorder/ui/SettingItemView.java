package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class SettingItemView extends View {

	TextView mTitle;
	TextView mDescription;
	Button mButton;
	
	public SettingItemView(Context context) {
		super(context);
		
		LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.setting_preference_layout, null);
		
	}

}
