package com.jalbebex.pos;

/**
 * Field formats of the Fuyou terminal app.
 */
public class FieldTypeUtil {

    /** An amount in yuan as the 12-digit fen field. */
    public static String makeFieldAmount(String yuan) {
        return StringUtil.getAmount(StringUtil.toFenByYuan(yuan));
    }
}
