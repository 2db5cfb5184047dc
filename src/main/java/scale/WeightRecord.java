/*
 * Models one scale reading with gross, tare and net weights held as strings, plus unit, status,
 * source scale type and a millisecond timestamp. The static factories pass raw readings through
 * normalizeWeight before building a record, and fromGrossAndTare derives net by float subtraction.
 * isFresh compares the timestamp with the current clock, and toPayload copies every field into a
 * JsonParams.
 */
package scale;

import android.text.TextUtils;

import cc.dormerex.lib_webview.JsonParams;

import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeightRecord {

    public String grossValue = "0";
    public String tareValue = "0";
    public String netValue = "0";
    public String unit = "";
    public String status = "";


    public ScaleType type = ScaleType.UNKNOWN;
    public Long timestamp = System.currentTimeMillis();

    public WeightRecord(ScaleType type){
        try {
            // Replaces the creation-time timestamp with midnight of 2000-01-01 in the default time
            // zone, so a record built this way reads as stale to isFresh.
            timestamp= new SimpleDateFormat("yyyy-MM-dd").parse("2000-01-01").getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.type = type;
    }

    public WeightRecord(String grossValue, String tareValue, String netValue, ScaleType type) {
        this.grossValue = grossValue;
        this.tareValue = tareValue;
        this.netValue = netValue;
        this.type = type;
    }

    public static String formatFloat(float value) {
        return Float.toString(value);
    }
    public static WeightRecord fromGross(String grossValue, ScaleType type) {
        grossValue = WeightRecord.normalizeWeight(grossValue);
        return new WeightRecord(grossValue, "0", grossValue, type);
    }

    public static WeightRecord fromGrossAndTare(String grossValue, String tareValue, ScaleType type) {
        grossValue = WeightRecord.normalizeWeight(grossValue);
        tareValue = WeightRecord.normalizeWeight(tareValue);

        // Net is the float difference written by Float.toString, e.g. "12.5" and "2.25" give
        // "10.25"; very large or very small results come out in E notation.
        float gross = Float.parseFloat(grossValue);
        float tare = Float.parseFloat(tareValue);
        float net = gross - tare;
        return new WeightRecord(grossValue, tareValue, WeightRecord.formatFloat(net), type);
    }

    public static String normalizeWeight(String weight) {

        // Null, empty or digit-free input falls through to "0"; otherwise the first number found
        // is kept and any g, kg or 斤 unit after it is dropped.
        if (weight != null && !TextUtils.isEmpty(weight)) {
            //+4.6kg
            Pattern pattern = Pattern.compile("\\s*((\\+|\\-)?\\s*(\\d+(\\.\\d+)?|\\.\\d+))\\s*(g|kg|斤)?", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(weight);
            if (matcher.find()) {
                String number = matcher.group(1);
                if (number != null) {
                    float value = Float.parseFloat(number.trim());
                    // Splitting on the dot rebuilds a decimal: "-007.50" gives parts "-007" and
                    // "50", integer 7 and result "-7.50", while ".5" gives "0.5". The sign comes
                    // from the parsed value, so "-0.0" becomes "0.0".
                    String[] fractionalParts = number.trim().split("\\.");
                    if (fractionalParts.length == 2) {
                        String fractionalPart = fractionalParts[1];
                        String integerPart = fractionalParts[0].replaceAll("[+\\-]", "");
                        int integerValue = integerPart.isEmpty() ? 0 : Integer.parseInt(integerPart);
                        return (value >= 0 ? "" : "-") + (Math.abs(integerValue)) + "." + fractionalPart;
                    } else {
                        // Whole numbers are returned as matched, keeping any sign or leading
                        // zeros, e.g. "+12" stays "+12".
                        return number.trim();
                    }
                }
            }
        }
        return "0";
    }

    public boolean isFresh() {
        // A record counts as fresh only if its timestamp is less than 4000 ms before now.
        return System.currentTimeMillis() - this.timestamp < 4000;
    }

    public void setUnit(String unit) {
        // A null unit leaves the current one unchanged; otherwise it is stored lowercased, e.g.
        // "KG" becomes "kg".
        if (unit != null) {
            this.unit = unit.toLowerCase();
        }
    }

    public JsonParams toPayload(){
        JsonParams payload = new JsonParams();
        payload.putString("grossValue", this.grossValue);
        payload.putString("tareValue", this.tareValue);
        payload.putString("netValue", this.netValue);
        payload.putString("unit", this.unit);
        payload.putString("status", this.status);
        // The scale type goes out as its integer code, and the timestamp as milliseconds.
        payload.put("type", this.type.code);
        payload.put("timestamp", this.timestamp);
        return payload;
    }
}
