/*
 * Shows the user's credit points and runs the daily sign-in that awards them. The running total is
 * stored in shared preferences under "points". On a sign-in, the click handler reads that total,
 * adds the award, writes it back and posts two messages to mHandler, which updates the points
 * label and shows a toast. Whether today is already signed is decided by CreditHelper.isSign,
 * which is checked both when the screen opens and on each click.
 */
package org.soltador.accountrecorder.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.soltador.accountrecorder.R;
import org.soltador.accountrecorder.Utility;
import org.soltador.utils.CreditHelper;

public class AboutCreditActivity extends BaseActivity {

    Button mButtonSign;

    /**
     * Created during field initialisation, so it binds to the looper of the thread that constructs
     * the activity. Case 4 expects the new total in arg1, and case 11 expects the points just
     * awarded.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 4:
                    TextView textPoints = (TextView)findViewById(R.id.creditPosints);
                    textPoints.setText("当前积分:"+msg.arg1);
                    break;
                case 11:
                    Toast.makeText(AboutCreditActivity.this, "恭喜你获得"+msg.arg1+"分", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_credit);

        setTitle("关于积分");

        mButtonSign = (Button)findViewById(R.id.sign);
        mButtonSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no network the button stays enabled, so the user can retry once connected.
                boolean networkAvailable = Utility.isNetworkAvailable(AboutCreditActivity.this);
                if(!networkAvailable) {
                    Toast.makeText(AboutCreditActivity.this, "网络不可用,请检查网络!", Toast.LENGTH_LONG).show();
                }else {
                    // Disabled before the check so a second tap cannot award points twice. Nothing
                    // here enables it again, even when today turns out to be signed already.
                    mButtonSign.setEnabled(false);
                    boolean isSignToday = CreditHelper.isSign(AboutCreditActivity.this);
                    if (isSignToday) {
                        Toast.makeText(AboutCreditActivity.this, "今天已经签到过，请明天再来哦！", Toast.LENGTH_LONG).show();
                    } else {
                        // The streak count is read before CreditHelper.sign runs, so the bonus
                        // comes from the count as it stood before this sign-in. Example: a bonus
                        // of 3 gives points = 2 + 3 = 5, and a stored total of 10 becomes 15.
                        int days = CreditHelper.getContinueDateCount(AboutCreditActivity.this);
                        int pointsExtra = CreditHelper.getExtraAwardPoint(days);
                        int points = 2 + pointsExtra;
                        CreditHelper.sign(AboutCreditActivity.this);
                        int total = Utility.getSharedPrefrenceIntValue(AboutCreditActivity.this, "points", 0) + points;
                        Utility.saveToSharedPrefrence(AboutCreditActivity.this, "points", total);
                        mHandler.obtainMessage(Utility.MSG_GETTED_POINTS, total, 0).sendToTarget();
                        mHandler.obtainMessage(Utility.MSG_ADDED_POINTS, points, 0).sendToTarget();
                    }
                }
            }
        });
        // The button state is also set when the screen opens, so a user who already signed today
        // sees it disabled without tapping.
        if(CreditHelper.isSign(this)){
            mButtonSign.setEnabled(false);
            mButtonSign.setText("今天己签到过");
        }

        int points = Utility.getSharedPrefrenceIntValue(this, "points", 0);
        TextView creditPoints = (TextView)findViewById(R.id.creditPosints);
        creditPoints.setText("当前积分:"+points);

    }

}
