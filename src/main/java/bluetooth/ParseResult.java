package bluetooth;

import scale.ScaleType;
import scale.WeightRecord;

/**
 * What one parse of the read text gives: the last complete record's weight and the text after
 * it, kept for the next read.
 */
public class ParseResult {
    public final WeightRecord weight;
    public final String rest;

    public ParseResult(WeightRecord weight, String rest) {
        this.weight = weight;
        this.rest = rest;
    }

    /**
     * Nothing parsed: no weight, the whole chunk kept.
     */
    public ParseResult(String chunk) {
        this(new WeightRecord(ScaleType.BLUETOOTH), chunk);
    }
}
