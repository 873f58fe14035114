/*
 * A bare activity that only passes creation to BaseActivity and sets up no views or data.
 */
package org.soltador.accountrecorder.ui.statistics;

import android.os.Bundle;

import org.soltador.accountrecorder.ui.BaseActivity;

public class PieChartActivity extends BaseActivity {
     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
     }




}
