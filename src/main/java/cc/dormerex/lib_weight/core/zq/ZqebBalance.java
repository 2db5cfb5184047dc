/*
 * Polls a weighing balance through the zqebsdk library on a background thread and keeps the latest
 * stable weight for callers. connect checks the device brand and context, waits for an ended
 * polling thread, opens the port and starts polling. disconnect only clears the volatile canRecv
 * flag and interrupts the thread, which then calls EB_Disconnect itself. getInstance hands out a
 * lazily created shared instance.
 */
package cc.dormerex.lib_weight.core.zq;

import android.os.Build;

import cc.dormerex.lib_weight.WeightManager;

import com.zqebsdk.zqebsdk;

class ZqebBalance {

	public static final String TAG = "ZQDisplayThread";
	private String mWeight;
	private volatile boolean canRecv = false;

	/**
	 * Evaluated once per instance from Build.BRAND; on any other brand connect returns false
	 * without touching the SDK.
	 */
	private Boolean isZhiQDevice = Build.BRAND.startsWith("ZhiQ");
	private final zqebsdk zqeb = new zqebsdk();
	private Thread mThread;

	//************************ 单例模式 start ************************
	public ZqebBalance() {}

	public static ZqebBalance getInstance() {
		return SINGLETON.INSTANCE;
	}

	private static class SINGLETON {
		private static final ZqebBalance INSTANCE = new ZqebBalance();
	}
	//************************ 单例模式 end ************************

	public String getWeight() {
		return mWeight;
	}

	public Boolean connect(String port) {
		// 如果不是智巧设备
		if ( !isZhiQDevice) return false;
		if (WeightManager.getInstance().getContext() == null)
			return false;

		try {
			// Let a previous polling thread finish its EB_Disconnect before connecting again.
			Thread old = mThread;
			if (old != null && !canRecv) {
				old.join();
			}
			// A negative EB_Connect result counts as failure; an exception from join or connect is
			// printed and connect returns false.
			canRecv = zqeb.EB_Connect(port, WeightManager.getInstance().getContext()) >= 0;

			if (canRecv) {  //连接成功
				start();
			}
			return canRecv;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void disconnect() {
		canRecv = false;
		Thread thread = mThread;
		if (thread != null) {
			thread.interrupt();
		}
	}

	public boolean isConnected() {
		return canRecv;
	}

	private void start() {
		if ( !canRecv) return;
		// Reads every 100 ms while canRecv holds; an interrupt from disconnect ends the sleep
		// early, and either way EB_Disconnect runs before mThread is cleared.
		mThread = new Thread(() -> {
			try {
				while (canRecv) {
					readData();
					Thread.sleep(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			zqeb.EB_Disconnect();
			mThread = null;
		});
		mThread.start();
	}

	/**
	 * Only status 0 updates mWeight, so getWeight returns the last stable reading, or null before
	 * one arrives; for example {"0","1.25","0.10"} stores "1.25", while a later {"1",...} keeps
	 * "1.25".
	 */
	private void readData() {
		String[] data = zqeb.EB_GetWeightTare();

		if (data != null) {
			String weight = "";
			String tare = "";
			String info = "";
			// data[0]: 0 = stable, 1 = unstable, 2 = overflow / zero not correct
			switch (Integer.parseInt(data[0])) {
				case 0:
					weight = data[1];
					tare = data[2];
					info = "OK";
					break;
				case 1:
					weight = data[1];
					tare = data[2];
					info = "Weight instability";
					break;
				case 2:
					weight = data[1];
					tare = data[2];
					info = "Weight overflow or not ZERO";
					break;
			}
			if ("OK".equals(info)) {
				mWeight = weight;
			}
		}
	}

}
