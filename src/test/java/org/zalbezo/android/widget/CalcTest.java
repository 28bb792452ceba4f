package org.zalbezo.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.zalbezo.android.FreshDb;
import org.zalbezo.android.R;
import org.zalbezo.android.Screens;
import org.zalbezo.android.ZalbezoActivity;

@RunWith(RobolectricTestRunner.class)
public class CalcTest {

    @Rule
    public final FreshDb db = new FreshDb();

    private TextView sum;
    private Dialog calc;

    @Before
    public void setUp() {
        ZalbezoActivity a = Screens.start();
        Screens.click(Screens.page(a, a.getCostsFragment()).findViewById(R.id.costs_add_button_bar));
        sum = (TextView) Screens.dialog(a, "costsEditFragment").findViewById(R.id.costs_edit_sum);
    }

    /** The calculator of the cost dialog works out 12 + 3 and puts the result into the sum. */
    @Test
    public void calculatorFillsTheSum() {
        open();
        press(R.id.digit_1, R.id.digit_2, R.id.plus, R.id.digit_3, R.id.result);
        assertEquals("15", display());
        press(R.id.add_button);
        assertEquals("15", sum.getText().toString());
        assertFalse(calc.isShowing());
    }

    /**
     * Operations run left to right, and "=" again repeats the last operation with the same
     * number; the calculator starts from the sum already typed.
     */
    @Test
    public void operationsChainAndEqualsRepeats() {
        sum.setText("12");
        open();
        assertEquals("12", display());
        press(R.id.plus, R.id.digit_3, R.id.multiplication, R.id.digit_2, R.id.result);
        assertEquals("30", display());
        press(R.id.result);
        assertEquals("60", display());
    }

    /**
     * A second operation key before the next number only changes the operation, and "=" again
     * repeats a negative number too.
     */
    @Test
    public void operationKeyChangesAndNegativeNumberRepeats() {
        open();
        press(R.id.digit_5, R.id.plus, R.id.minus, R.id.digit_3, R.id.result);
        assertEquals("2", display());
        press(R.id.plus, R.id.digit_3, R.id.plus_minus, R.id.result);
        assertEquals("-1", display());
        press(R.id.result);
        assertEquals("-4", display());
    }

    /** Division by zero gives 0; the editing keys; cancel leaves the sum as it was. */
    @Test
    public void divisionByZeroEditingKeysAndCancel() {
        sum.setText("7");
        open();
        press(R.id.division, R.id.digit_0, R.id.result);
        assertEquals("0.0", display());
        press(R.id.clear, R.id.dot, R.id.digit_5, R.id.plus_minus);
        assertEquals("-0.5", display());
        press(R.id.back, R.id.back);
        assertEquals("-0", display());
        press(R.id.cancel_button);
        assertEquals("7", sum.getText().toString());
    }

    private void open() {
        Screens.click(((View) sum.getParent()).findViewById(R.id.calc));
        calc = ShadowDialog.getLatestDialog();
    }

    private void press(int... keys) {
        for (int key : keys) {
            Screens.click(calc.findViewById(key));
        }
    }

    private String display() {
        return ((TextView) calc.findViewById(R.id.text_field)).getText().toString();
    }
}
