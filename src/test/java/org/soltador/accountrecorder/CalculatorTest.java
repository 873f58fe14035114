/*
 * Robolectric tests of the amount keypad's calculator. One test presses the keypad's buttons and
 * checks both the display text and the amount the activity returns. A second calls the activity's
 * evaluate method directly on expression strings. A third feeds the ExpComplier library through
 * calc() to check how a sign after an operator is read. keypad() builds a fresh activity for each
 * use, and press() clicks views in the order of the ids given, so that order is the key sequence.
 */
package org.soltador.accountrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import net.alvetor.util.expcomp.ExpComplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.soltador.accountrecorder.ui.NumberKeybordActivity;

/** The amount keypad's calculator (NumberKeybordActivity with net.alvetor.util.expcomp). */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

    /**
     * setup() runs the activity through create, start and resume. The intent carries no extras, so
     * the keypad opens empty.
     */
    private static NumberKeybordActivity keypad() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NumberKeybordActivity.class);
        return Robolectric.buildActivity(NumberKeybordActivity.class, intent).setup().get();
    }

    private static void press(Activity keypad, int... ids) {
        for (int id : ids) {
            keypad.findViewById(id).performClick();
        }
    }

    @Test
    public void keysComputeThenReturnTheAmount() {
        NumberKeybordActivity k = keypad();
        TextView display = (TextView) k.findViewById(R.id.numberPriceTextView);
        // 7 ÷ 2, then "-" computes it first, then 1 and "=" shows the result
        press(k, R.id.more, R.id.btn7, R.id.divider, R.id.btn2, R.id.sub);
        // 7 ÷ 2 = 3.5 is shown with two decimals, and the minus that triggered the calculation
        // stays on the display as the pending operator.
        assertEquals("3.50-", display.getText().toString());
        press(k, R.id.btn1, R.id.btnSure);
        // 3.50 − 1 = 2.50.
        assertEquals("2.50", display.getText().toString());
        // the next confirm returns the value as "data"
        press(k, R.id.btnSure);
        assertEquals(Activity.RESULT_OK, shadowOf(k).getResultCode());
        assertEquals(2.5, shadowOf(k).getResultIntent().getDoubleExtra("data", 0), 0.0001);
        // a lone "-" left by deleting is no amount: confirm keeps the keypad open
        NumberKeybordActivity m = keypad();
        // Confirming 3−5 shows "-2.00". The four deletes strip "2.00" and leave only "-", so the
        // second confirm must not finish the activity.
        press(m, R.id.more, R.id.btn3, R.id.sub, R.id.btn5, R.id.btnSure,
                R.id.btnDelete, R.id.btnDelete, R.id.btnDelete, R.id.btnDelete, R.id.btnSure);
        assertFalse(m.isFinishing());
    }

    @Test
    public void evaluateMixesMultiplyAndDivideWithParentheses() {
        NumberKeybordActivity k = keypad();
        assertEquals("4.00", k.evaluate("6×2÷3"));
        assertEquals("14.00", k.evaluate("2×(3+4)"));
        assertEquals("7.00", k.evaluate("1+2×3"));
        // The result is 5 only if the subtractions run left to right. Grouping 2−1 first would
        // give 7.
        assertEquals("5.00", k.evaluate("8-2-1"));
        assertEquals("Error", k.evaluate("2×"));
        assertEquals("Error", k.evaluate("(1+2"));
    }

    /**
     * Returns NaN when Complie() reports a parse failure, so a bad expression fails the assertion
     * with a value mismatch rather than an exception.
     */
    private static double calc(String exp) {
        ExpComplier comp = new ExpComplier();
        comp.SetExpression(exp);
        if (!comp.Complie()) {
            return Double.NaN;
        }
        return comp.calc();
    }

    @Test
    public void aSignAfterMultiplyOrDivideBelongsToTheNextNumber() {
        assertEquals(-6, calc("2*-3"), 0);
        assertEquals(-3, calc("6/-2"), 0);
        assertEquals(4, calc("2*+2"), 0);
        assertEquals(-5, calc("-(2+3)"), 0);
        assertEquals(-1, calc("2-3"), 0);
        // The second minus is read as the sign of 2, giving 1 − (−2) = 3.
        assertEquals(3, calc("1--2"), 0);
    }
}
