package com.jalbebex.pos;

import java.math.BigDecimal;

/**
 * Amount conversions for the terminal apps: they take amounts in fen, as 12 zero-padded digits.
 */
public class StringUtil {

    /** "12.34" yuan becomes "1234" fen. */
    public static String toFenByYuan(String yuan) {
        return new BigDecimal(yuan.trim()).movePointRight(2).setScale(0, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /** "1234" fen becomes "000000001234". */
    public static String getAmount(String fen) {
        return String.format("%012d", Long.parseLong(fen));
    }
}
