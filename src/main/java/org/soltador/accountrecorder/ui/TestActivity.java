/*
 * Fills the test layout with thirteen plain 100×40 views, one for each entry in color_defined, so
 * app color resources and literal hex colors can be compared side by side.
 */
package org.soltador.accountrecorder.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import org.soltador.accountrecorder.R;

public class TestActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.test_activity);
		int[] color_defined = new int[]{
			getResources().getColor(R.color.red1), 
			Color.parseColor("#FFFF99"),
			getResources().getColor(R.color.green2), 
			 Color.parseColor("#FFCCCC"),
			getResources().getColor(R.color.yellow2),			
			getResources().getColor(R.color.blue3),
			 Color.parseColor("#FF99CC"),
			 Color.parseColor("#FFCC33"),
			 Color.parseColor("#CCFFFF"),			 
			Color.parseColor("#CCFF99"),
			Color.parseColor("#99CCFF"), 
			getResources().getColor(R.color.gray1), 			
			 Color.parseColor("#CCFFCC"),
		};
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.test);
		for(int i = 0; i < color_defined.length; i++){
			View v = new View(this);
			// These sizes are raw pixels, not dp, so the swatches look smaller on denser screens.
			v.setLayoutParams(new LinearLayout.LayoutParams(100, 40));
			v.setBackgroundColor(color_defined[i]);
			layout.addView(v);
		}
    }
}
