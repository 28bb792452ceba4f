/*
 * Calculator dialog that edits a decimal number shown in text_field; it starts from the add_sum
 * field's text, and the add button copies the result back. onClick first normalises the displayed
 * text and parses it as arg, then acts on the button pressed. res holds the running value,
 * operation holds the pending operator, and selectOperation marks that the display shows a
 * computed value, so the next digit starts a new number. The result button applies the pending
 * operator through resOperation, and tempOperation with tempRes let repeated presses apply the
 * last step again.
 */
package org.zalbezo.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.zalbezo.android.R;

public class Calc extends Dialog implements View.OnClickListener {
    private TextView text_field;

    enum Operation {
        DIVISION, // divide
        MULTIPLICATION, // multiply
        MINUS, // subtract
        PLUS // add
    }

    /**
     * The operator waiting for its right operand. resOperation clears it once the operator has
     * been applied.
     */
    private Operation operation;
    /**
     * The last operator used by the result button, kept so that pressing result again repeats that
     * step.
     */
    private Operation tempOperation;
    private BigDecimal res = new BigDecimal("0.0");
    /**
     * Right operand of the last result press. It stays null until result takes one, and any
     * operator key or clear resets it.
     */
    private BigDecimal tempRes = null;
    /**
     * True while the display shows an operator or result outcome. The next digit or dot then
     * replaces the display instead of extending it, and back does nothing.
     */
    private boolean selectOperation = false;

    private EditText add_sum;

    /**
     * requestWindowFeature must be called before setContentView. An empty incoming amount is shown
     * as 0.
     */
    public Calc(Context context, EditText add_sum, int theme) {
        super(context, theme);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.calc);

        this.add_sum = add_sum;

        text_field = (TextView) findViewById(R.id.text_field);
        text_field.setText(add_sum.getText());
        if (text_field.getText().toString().equals("")) text_field.setText("0");

        Button clear = (Button) findViewById(R.id.clear);

        Button digit_0 = (Button) findViewById(R.id.digit_0);
        Button digit_9 = (Button) findViewById(R.id.digit_9);
        Button digit_8 = (Button) findViewById(R.id.digit_8);
        Button digit_7 = (Button) findViewById(R.id.digit_7);
        Button digit_6 = (Button) findViewById(R.id.digit_6);
        Button digit_5 = (Button) findViewById(R.id.digit_5);
        Button digit_4 = (Button) findViewById(R.id.digit_4);
        Button digit_3 = (Button) findViewById(R.id.digit_3);
        Button digit_2 = (Button) findViewById(R.id.digit_2);
        Button digit_1 = (Button) findViewById(R.id.digit_1);

        Button plus_minus = (Button) findViewById(R.id.plus_minus);
        Button dot = (Button) findViewById(R.id.dot);

        Button division = (Button) findViewById(R.id.division);
        Button multiplication = (Button) findViewById(R.id.multiplication);
        Button minus = (Button) findViewById(R.id.minus);
        Button plus = (Button) findViewById(R.id.plus);
        Button result = (Button) findViewById(R.id.result);
        Button back = (Button) findViewById(R.id.back);
        Button cancel_button = (Button) findViewById(R.id.cancel_button);
        Button add_button = (Button) findViewById(R.id.add_button);

        clear.setOnClickListener(this);

        digit_0.setOnClickListener(this);
        digit_9.setOnClickListener(this);
        digit_8.setOnClickListener(this);
        digit_7.setOnClickListener(this);
        digit_6.setOnClickListener(this);
        digit_5.setOnClickListener(this);
        digit_4.setOnClickListener(this);
        digit_3.setOnClickListener(this);
        digit_2.setOnClickListener(this);
        digit_1.setOnClickListener(this);

        plus_minus.setOnClickListener(this);
        dot.setOnClickListener(this);

        division.setOnClickListener(this);
        multiplication.setOnClickListener(this);
        minus.setOnClickListener(this);
        plus.setOnClickListener(this);
        result.setOnClickListener(this);
        back.setOnClickListener(this);

        cancel_button.setOnClickListener(this);
        add_button.setOnClickListener(this);
    }

    /**
     * Combines res with argument under the pending operator and clears that operator; with no
     * operator it just returns argument. A zero divisor gives 0, and other quotients keep 9
     * decimals rounded half up, so 1 ÷ 3 gives 0.333333333.
     */
    private BigDecimal resOperation(BigDecimal argument) {

        if (operation != null) {
            switch (operation) {
                case DIVISION:
                    operation = null;
                    if (argument.compareTo(new BigDecimal("0.0")) == 0)
                        return new BigDecimal("0.0");
                    else
                        return res.divide(argument, 9, RoundingMode.HALF_UP);
                case MULTIPLICATION:
                    operation = null;
                    return res.multiply(argument);
                case MINUS:
                    operation = null;
                    return res.subtract(argument);
                case PLUS:
                    operation = null;
                    return res.add(argument);
            }
        }
        operation = null;
        return argument;
    }

    public void onClick(View v) {
        String val = text_field.getText().toString();

        // After an operator or result, a digit or dot starts a fresh number. Other keys keep the
        // text on the display.
        switch (v.getId()) {
            case R.id.digit_1:
            case R.id.digit_2:
            case R.id.digit_3:
            case R.id.digit_4:
            case R.id.digit_5:
            case R.id.digit_6:
            case R.id.digit_7:
            case R.id.digit_8:
            case R.id.digit_9:
            case R.id.digit_0:
            case R.id.dot:
                if (selectOperation) {
                    selectOperation = false;
                    val = "";
                }
        }
        // A lone 0 counts as empty so a typed digit replaces it, and -0 counts as a bare sign.
        // Both parse as 0 below, because BigDecimal rejects "" and "-".
        if (val.equals("0"))
            val = "";
        else if (val.equals("-0"))
            val = "-";

        BigDecimal arg = new BigDecimal("0.0");

        try {
            arg = new BigDecimal(val);
        } catch (Exception e) {
            arg = new BigDecimal("0.0");
        }

        switch (v.getId()) {
            case R.id.clear:
                text_field.setText("0");
                selectOperation = false;
                tempRes = null;
                operation = null;
                tempOperation = null;
                res = new BigDecimal("0.0");
                break;
            case R.id.plus:
                // Computes only if a number was entered since the last operator or if no operator
                // is pending, so a second operator pressed right after the first just replaces it.
                // Example: 5 then plus shows 5 and sets PLUS; then times keeps res at 5 and sets
                // MULTIPLICATION.
                if (!selectOperation || operation == null) res = resOperation(arg);
                tempRes = null;
                text_field.setText(res.toString());
                operation = Operation.PLUS;
                selectOperation = true;
                break;

            case R.id.minus:
                if (!selectOperation || operation == null) res = resOperation(arg);
                tempRes = null;
                text_field.setText(res.toString());
                operation = Operation.MINUS;
                selectOperation = true;
                break;


            case R.id.division:
                if (!selectOperation || operation == null) res = resOperation(arg);
                tempRes = null;
                try {
                    text_field.setText(res.toString());
                } catch (Exception e) {
                }
                operation = Operation.DIVISION;
                selectOperation = true;
                break;


            case R.id.multiplication:
                if (!selectOperation || operation == null) res = resOperation(arg);
                tempRes = null;
                text_field.setText(res.toString());
                operation = Operation.MULTIPLICATION;
                selectOperation = true;
                break;

            // Trace for 5 + 3 = =: the first press sets tempOperation to PLUS and tempRes to 3 and
            // shows 8. The second press finds operation null, reuses PLUS and 3, and shows 11.
            case R.id.result:
                if (operation != null) tempOperation = operation;
                operation = tempOperation;
                if (tempRes == null) tempRes = arg;
                res = resOperation(tempRes);
                text_field.setText(res.toString());
                selectOperation = true;
                break;

            // A digit is appended only while the text is under 10 characters, sign and dot
            // included, so an entry holds at most 10 characters.
            case R.id.digit_1:
                if (val.length() < 10)
                    text_field.setText(val + "1");
                break;

            case R.id.digit_2:
                if (val.length() < 10)
                    text_field.setText(val + "2");
                break;

            case R.id.digit_3:
                if (val.length() < 10)
                    text_field.setText(val + "3");
                break;

            case R.id.digit_4:
                if (val.length() < 10)
                    text_field.setText(val + "4");
                break;

            case R.id.digit_5:
                if (val.length() < 10)
                    text_field.setText(val + "5");
                break;

            case R.id.digit_6:
                if (val.length() < 10)
                    text_field.setText(val + "6");
                break;

            case R.id.digit_7:
                if (val.length() < 10)
                    text_field.setText(val + "7");
                break;

            case R.id.digit_8:
                if (val.length() < 10)
                    text_field.setText(val + "8");
                break;

            case R.id.digit_9:
                if (val.length() < 10)
                    text_field.setText(val + "9");
                break;

            case R.id.digit_0:
                if (val.length() < 10) {
                    if (val.equals("0"))
                        text_field.setText(val);
                    else
                        text_field.setText(val + "0");
                }
                break;

            // A second dot is ignored, and a dot on an empty entry gives "0.".
            case R.id.dot:
                if (val.length() < 10)
                    if (val.indexOf(".") < 0) {

                        if (val.equals("")) {
                            val = "0";
                        }
                        text_field.setText(val + ".");
                    }
                break;

            // Toggles a leading minus. An empty entry, which includes a lone 0 after normalising,
            // becomes "-0".
            case R.id.plus_minus:
                if (val.length() > 0) {

                    if (val.substring(0, 1).equals("-"))

                        text_field.setText(val.substring(1, val.length()));

                    else
                        text_field.setText("-" + val);
                } else {
                    text_field.setText("-0");
                }
                break;

            // Removes the last character only while a number is being typed. If that leaves a bare
            // sign or nothing, the display shows 0, so "-7" and "7" both become 0.
            case R.id.back:
                if (!selectOperation) {
                    String result;
                    if (val.length() > 1) {
                        result = val.substring(0, val.length() - 1);
                        if (result.equals("-")) result = "0";
                    } else {
                        result = "0";
                    }
                    text_field.setText(result);
                }
                break;


            case R.id.cancel_button:
                dismiss();
                break;

            // Copies the displayed text, not res, into the target field, then closes the dialog.
            case R.id.add_button:
                add_sum.setText(text_field.getText());
                dismiss();
                break;
        }
    }

    /**
     * Changes which field the add button writes its result to.
     */
    public void setAdd_sum(EditText add_sum) {
        this.add_sum = add_sum;
    }

}
