/*
 * Adapts ZqebBalance to the WeightHandler interface. scan opens ZqebBalanceActivity, takes the
 * chosen port from EXTRAS_ZQ_PORT, connects, and saves the port even when connecting fails.
 * connect reuses the saved port. weight returns the latest stable reading while connected,
 * otherwise an empty string, optionally starting a limited auto-connect.
 */
package cc.dormerex.lib_weight.core.zq;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import cc.dormerex.lib_utils.launch.ActivityLauncher;
import cc.dormerex.lib_utils.permisson.PermissionLauncher;
import cc.dormerex.lib_weight.core.WeightHandler;
import cc.dormerex.lib_weight.utils.SharedPreferencesUtils;

import utils.ToastUtil;

public class ZqebHandler extends WeightHandler {

	public final static int MAX_TRY_COUNT = 2;
	/**
	 * With the check tryCount > MAX_TRY_COUNT, attempts run at counts 0, 1 and 2, so at most three
	 * auto-connects; nothing here resets it.
	 */
	private int tryCount = 0;

	public ZqebHandler(PermissionLauncher permissionLauncher,
	                   ActivityLauncher activityLauncher) {
		super(permissionLauncher, activityLauncher);
	}

	@Override
	public void scan() {
		Intent intent = new Intent(getActivity(), ZqebBalanceActivity.class);
		activityLauncher.launch(intent, result -> {
			if ( !(result.getResultCode() == Activity.RESULT_OK)) return;
			String port = result.getData().getStringExtra("EXTRAS_ZQ_PORT");
			if ( !ZqebBalance.getInstance().connect(port)) {
				Toast.makeText(getActivity(), "一体秤连接失败！", Toast.LENGTH_SHORT).show();
			}
			SharedPreferencesUtils.writeZqPort(port);
		});
	}

	@Override
	public void connect() {
		String port = SharedPreferencesUtils.getZqPort();
		ZqebBalance.getInstance().connect(port);
	}

	@Override
	public void disconnect() {
		ZqebBalance.getInstance().disconnect();
	}

	@Override
	public boolean isConnected() {
		return ZqebBalance.getInstance().isConnected();
	}

	@Override
	public String weight(Boolean isAutoConnect) {
		if (isConnected()) {
			return ZqebBalance.getInstance().getWeight();
		}

		// The empty string is returned even when an auto-connect starts, so the first reading
		// comes on a later call.
		if (isAutoConnect) {
			autoConnect();
		}
		return "";
	}

	private void autoConnect() {
		if (tryCount > MAX_TRY_COUNT) return;
		++tryCount;

		String port = SharedPreferencesUtils.getZqPort();
		if (port == null || "".equals(port)) {
			executeOnMainThread(() -> ToastUtil.show(getActivity(), "请在开票设置中连接一体秤！"));
		} else {
			connect();
			executeOnMainThread(() -> Toast.makeText(getActivity(), "自动连接一体秤！", Toast.LENGTH_SHORT).show());
		}
	}

	/**
	 * Posting to the activity's main looper lets autoConnect show toasts from whichever thread
	 * calls weight.
	 */
	private void executeOnMainThread(Runnable runnable) {
		Handler mainThreadHandler = new Handler(getActivity().getMainLooper());
		mainThreadHandler.post(runnable);
	}


}
