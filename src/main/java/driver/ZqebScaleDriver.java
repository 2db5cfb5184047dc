/*
 * A thin wrapper: one SDK instance per driver carries the link, so open, read and close act on the
 * same link only when they are called on the same driver.
 */
package driver;

import android.content.Context;

import com.zqebsdk.zqebsdk;

/**
 * The all-in-one scale through its vendor SDK.
 */
public class ZqebScaleDriver {
    public final zqebsdk sdk = new zqebsdk();

    /**
     * Links to the port ("ttyS4:9600"); 0 or more means linked.
     */
    public int open(String port, Context context) {
        return sdk.EB_Connect(port, context);
    }

    /**
     * {status, gross, tare}, or null.
     */
    public String[] read() {
        return sdk.EB_GetWeightTare();
    }

    public void close() {
        sdk.EB_Disconnect();
    }
}
