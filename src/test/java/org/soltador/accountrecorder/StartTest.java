package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soltador.accountrecorder.data.Credit;
import org.soltador.accountrecorder.provider.DB;
import org.soltador.accountrecorder.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The start: the launcher reaches the main screen with totals from the database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchReachesMainScreenWithTotals() throws Exception {
        Credit credit = new Credit();
        credit.type = 1;
        credit.price = 12.5;
        credit.goods = "午餐";
        credit.category = "食品";
        credit.date = new SimpleDateFormat("yyyy-M-d").format(new Date());
        credit.credit_timestamp = System.currentTimeMillis();
        credit.timestamp = credit.credit_timestamp;
        DB.getInstance(RuntimeEnvironment.getApplication()).addCredit(credit);

        Activity screen = AppRunner.launch();
        assertTrue(screen instanceof MainActivity);
        TextView day = (TextView) screen.findViewById(R.id.textViewDateTotal);
        assertTrue(day.getText().toString(), day.getText().toString().contains("12.5"));
        assertEquals(day.getText().toString(), ((TextView) screen.findViewById(R.id.textViewMonthTotal)).getText().toString());
    }
}
