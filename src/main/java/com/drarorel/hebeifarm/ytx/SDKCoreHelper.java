package com.drarorel.hebeifarm.ytx;

import android.content.Context;

import com.drarorel.hebeifarm.FarmApp;
import com.speedtong.sdk.ECDevice;

/**
 * Starts the VoIP SDK and signs the saved user's VoIP account in, so that calls can be made.
 */
public class SDKCoreHelper implements ECDevice.InitListener,
		ECDevice.OnConnectListener {

	private static SDKCoreHelper sInstance;
	private boolean logging = false;

	public static synchronized SDKCoreHelper getInstance() {
		if (sInstance == null) {
			sInstance = new SDKCoreHelper();
		}
		return sInstance;
	}

	/**
	 * Starts the SDK once; when it is ready the account of FarmApp.getClientUser() signs in.
	 */
	public static void init(Context context) {
		SDKCoreHelper helper = getInstance();
		helper.logging = FarmApp.getInstance().getLoggingSwitch();
		if (ECDevice.isInitialized()) {
			helper.onInitialized();
		} else {
			ECDevice.initial(context.getApplicationContext(), helper);
		}
	}

	public static void logout() {
		ECDevice.logout();
	}

	@Override
	public void onInitialized() {
		ClientUser user = FarmApp.getInstance().getClientUser();
		if (user == null) {
			return;
		}
		ECDevice.login(user.getUserId(), user.getSubSid(), user.getSubToken(),
				user.getUserToken(), this);
	}

	@Override
	public void onError(Exception exception) {
		LogUtil.w("[SDKCoreHelper] init failed: " + exception.getMessage());
	}

	@Override
	public void onConnect(String voipId) {
		if (logging)
			LogUtil.w("[SDKCoreHelper] signed in: " + voipId);
	}

	@Override
	public void onDisconnect(String reason) {
		if (logging)
			LogUtil.w("[SDKCoreHelper] signed out: " + reason);
	}
}
