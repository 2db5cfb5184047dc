/*
 * Lists six printer command modes, each with a fixed integer code; fromCode maps a stored code
 * back to a constant, and fromConnectionType maps a common.PrintLanguage to the mode of the same
 * name.
 */
package app.printer;

/**
 * 打印机类型, 以及对应的 code
 */
public enum PrinterType {

    /**
     * ESC POS 指令
     */
    ESC(0),

    /**
     * 转成图片打印
     */
    IMAGE(1),

    /**
     * 商米打印
     */
    SUNMI(2),

    /**
     * CPCL 指令
     */
    CPCL(3),

    /**
     * TSC 指令
     */
    TSC(4),

    /**
     * ZPL 指令
     */
    ZPL(5);

    public static PrinterType[] getAll() {
        return new PrinterType[]{ESC, IMAGE, SUNMI, CPCL, TSC, ZPL};
    }

    //region From Connection Type...............................................................

    /**
     * 通过 {@link common.PrintLanguage} 获取对应的 {@link PrinterType}
     */
    public static PrinterType fromConnectionType(common.PrintLanguage language) {
        // A switch on a null enum would throw, so a null language returns null first.
        if (language == null) {
            return null;
        }
        switch (language) {
            case ESC:
                return ESC;

            case CPCL:
                return CPCL;

            case TSC:
                return TSC;

            case ZPL:
                return ZPL;
        }

        // Any other language falls through to null, so IMAGE and SUNMI are never returned by this
        // method.
        return null;
    }

    //endregion

    //region Code...............................................................................

    public final int code;

    PrinterType(int code) {
        this.code = code;
    }

    /**
     * A null or unmatched code gives defaultValue; code 3 returns CPCL.
     */
    public static PrinterType fromCode(Integer code, PrinterType defaultValue) {
        if (code == null) {
            return defaultValue;
        }

        for (PrinterType value : values()) {
            if (value.code == code) {
                return value;
            }
        }

        return defaultValue;
    }

    //endregion
}
