/*
 * Seeds one spending bill dated now, launches the app and checks that the main screen is reached
 * and shows that bill in its day and month totals.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.soltador.accountrecorder.ui.MainActivity;

/** The start: the launcher reaches the main screen with totals from the database. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        // Clears the app state before each test, so the totals come from this test's single bill
        // alone.
        AppRunner.resetApp();
    }

    @Test
    public void launchReachesMainScreenWithTotals() throws Exception {
        AppRunner.addBill(1, 12.5, "午餐", "食品", System.currentTimeMillis(), 1);

        Activity screen = AppRunner.launch();
        assertTrue(screen instanceof MainActivity);
        TextView day = (TextView) screen.findViewById(R.id.textViewDateTotal);
        assertTrue(day.getText().toString(), day.getText().toString().contains("12.5"));
        // With one bill dated now, the day total and the month total hold the same sum, so their
        // texts must match exactly.
        assertEquals(day.getText().toString(), ((TextView) screen.findViewById(R.id.textViewMonthTotal)).getText().toString());
    }
}
