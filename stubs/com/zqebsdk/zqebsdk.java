// Plain stand-in for the ZhiQ all-in-one scale SDK (com.zqebsdk, a vendor device SDK that can't
// be had): the built-in scale on a serial port. EB_Connect takes a port "name:baud" (e.g.
// "ttyS4:9600") and answers 0, or -1 for a port it can't read; EB_GetWeightTare answers
// {status, weight, tare} while linked (status 0 stable, 1 unstable, 2 overflow or not zero), or
// null. What lies on the plate is set by the test (place), as a scale would see it.
package com.zqebsdk;

import android.content.Context;

public class zqebsdk {
    private static volatile String[] plate;
    private volatile boolean linked;

    public static void place(String status, String weight, String tare) {
        plate = new String[]{status, weight, tare};
    }

    public int EB_Connect(String port, Context context) {
        String[] parts = port == null ? new String[0] : port.split(":");
        linked = parts.length == 2 && !parts[0].isEmpty() && parts[1].matches("\\d+");
        return linked ? 0 : -1;
    }

    public String[] EB_GetWeightTare() {
        return linked ? plate : null;
    }

    public void EB_Disconnect() {
        linked = false;
    }
}
