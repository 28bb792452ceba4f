package org.zalbezo.android;

import android.content.Context;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Currencies of the app. The constant name is the code stored in the database (columns
 * currency, currencydefault) and sent to the site, so Currency.valueOf(code) reads it back.
 * The order of the constants is the order of every list below (spinners, filter dialog).
 */
public enum Currency {
    RUR(R.string.currency_rur, "р."),
    USD(R.string.currency_usd, "$"),
    EUR(R.string.currency_eur, "€"),
    UAH(R.string.currency_uah, "грн"),
    BYR(R.string.currency_byr, "Br"),
    KZT(R.string.currency_kzt, "₸"),
    GBP(R.string.currency_gbp, "£"),
    CNY(R.string.currency_cny, "¥");

    private final int nameId;
    private final String symbol;

    private Currency(int nameId, String symbol) {
        this.nameId = nameId;
        this.symbol = symbol;
    }

    public String getCode() {
        return name();
    }

    /**
     * String resource id of the currency's name.
     */
    public int getName() {
        return nameId;
    }

    /**
     * Amount with two decimals, grouped thousands and the currency sign, e.g. "1,234.50 $".
     */
    public String format(BigDecimal sum) {
        DecimalFormat df = new DecimalFormat("#,##0.00");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(sum == null ? BigDecimal.ZERO : sum) + " " + symbol;
    }

    /**
     * Amount rounded to a whole number, grouped thousands and the currency sign, e.g. "1,235 $".
     */
    public String format0(BigDecimal sum) {
        DecimalFormat df = new DecimalFormat("#,##0");
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(sum == null ? BigDecimal.ZERO : sum) + " " + symbol;
    }

    /**
     * Codes of all currencies, in list order.
     */
    public static String[] getArrayCode(Context context) {
        Currency[] currencies = values();
        String[] codes = new String[currencies.length];
        for (int i = 0; i < currencies.length; i++) {
            codes[i] = currencies[i].getCode();
        }
        return codes;
    }

    /**
     * Position of the code in getArrayCode; 0 (the first currency) for an unknown code.
     */
    public static int getArrayCodePosition(Context context, String code) {
        Currency[] currencies = values();
        for (int i = 0; i < currencies.length; i++) {
            if (currencies[i].getCode().equalsIgnoreCase(code)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Currency at a position of getArrayCode; the first currency for a position out of range.
     */
    public static Currency getCurrencyNum(int position, Context context) {
        Currency[] currencies = values();
        if (position < 0 || position >= currencies.length) {
            return currencies[0];
        }
        return currencies[position];
    }

    public static Currency[] getArrayCurrency(Context context) {
        return values();
    }

    /**
     * Names of all currencies, in the order of getArrayCurrency.
     */
    public static CharSequence[] getArray(Context context) {
        Currency[] currencies = values();
        CharSequence[] names = new CharSequence[currencies.length];
        for (int i = 0; i < currencies.length; i++) {
            names[i] = context.getText(currencies[i].getName());
        }
        return names;
    }
}
