/*
 * Three datum modes, each with an int code that fromValue turns back into a constant.
 */
package app.datum;

public enum DatumType {

    DATUM_AUTO(0),
    DATUM_WIDTH(1),
    DATUM_HEIGHT(2);

    public final int value;

    DatumType(int value) {
        this.value = value;
    }

    public static DatumType fromValue(int value) {
        if (value == DATUM_WIDTH.value) {
            return DATUM_WIDTH;
        }
        if (value == DATUM_HEIGHT.value) {
            return DATUM_HEIGHT;
        }
        // Any other code, such as 7 or -1, yields DATUM_AUTO.
        return DATUM_AUTO;
    }
}
