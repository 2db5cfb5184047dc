/*
 * Identifies the printer a connection aims at, by address and by the command language derived from
 * a PrinterType.
 */
package printer;

import android.content.Context;
import android.text.TextUtils;

import java.util.Objects;

import app.printer.PrinterType;
import common.PrintLanguage;
import app.tracking.BleMacStore;

public class PrintTarget {

    public String address;
    /**
     * Only the single-argument constructor keeps this ESC default.
     */
    public PrintLanguage connType = PrintLanguage.ESC;

    public PrintTarget(String address) {
        this.address = address;
    }

    // An empty address matches any target
    public boolean isSameAs(PrintTarget target) {
        if (target == null) return false;
        if (!TextUtils.isEmpty(address)) {
            // A non-empty address must equal the other exactly, so the test is not symmetric: a
            // target with an empty address accepts any other, but is not accepted by one that has
            // an address.
            return Objects.equals(address, target.address);
        }
        return true;
    }

    public PrintLanguage getConnType() {
        return connType;
    }

    public String getDisplayName(Context context) {
        if (TextUtils.isEmpty(address)) {
            // Empty address falls back to the stored BLE MAC.
            return BleMacStore.getBleMac(context);
        } else {
            return address;
        }
    }

    public PrintTarget(String address, PrinterType printType) {
        this.address = address;
        this.connType = toConnType(printType);
    }

    public final PrintLanguage toConnType(PrinterType printType) {
        switch (printType) {
            case ESC:
            case IMAGE:
                return PrintLanguage.ESC;
            case TSC:
                return PrintLanguage.TSC;
            case ZPL:
                return PrintLanguage.ZPL;
            case CPCL:
                return PrintLanguage.CPCL;
        }

        // SUNMI and any other unlisted type fall back to ESC; a null type throws
        // NullPointerException at the switch.
        return PrintLanguage.ESC;
    }

}
