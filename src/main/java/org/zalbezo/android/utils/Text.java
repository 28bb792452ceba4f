package org.zalbezo.android.utils;

import java.math.BigDecimal;

public class Text {

    /**
     * Text of an amount for an input field that is later read with new BigDecimal(text): '.' as
     * the decimal separator, no grouping, no exponent and no trailing zeros (12.0 gives "12",
     * 0.1 gives "0.1"). A value that is not a number gives "0".
     */
    public static String doubleToString(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "0";
        }
        BigDecimal result = BigDecimal.valueOf(value).stripTrailingZeros();
        if (result.signum() == 0) {
            return "0";
        }
        return result.toPlainString();
    }
}
