/*
 * Inflates setting_preference_layout into this FrameLayout and keeps its title, description and
 * button views in package-visible fields, so code in the same package can fill them in.
 */
package org.soltador.accountrecorder.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.soltador.accountrecorder.R;

public class SettingItemView extends FrameLayout {

	TextView mTitle;
	TextView mDescription;
	Button mButton;
	
	public SettingItemView(Context context) {
		super(context);
		
		LayoutInflater inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.setting_preference_layout, this);
		mTitle = (TextView) findViewById(R.id.title);
		mDescription = (TextView) findViewById(R.id.description);
		mButton = (Button) findViewById(R.id.button);
	}

}
