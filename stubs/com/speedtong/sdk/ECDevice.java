package com.speedtong.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Plain stand-in for the VoIP cloud SDK (a sign-in and calling service that cannot be had here).
 * It lets the app's ytx classes and FragmentMy run: it starts and stops, signs an account in on
 * this device, and places outgoing calls. No peer exists on this machine, so a call rings until it
 * is released. States reach the app's listeners on the main looper, as the SDK's callbacks do.
 */
public class ECDevice {

	public interface InitListener {
		void onInitialized();

		void onError(Exception exception);
	}

	public interface OnConnectListener {
		void onConnect(String voipId);

		void onDisconnect(String reason);
	}

	public enum CallState {
		PROCEEDING, ALERTING, FAILED, RELEASED
	}

	public interface OnCallListener {
		void onCallStateChanged(String callId, CallState state);
	}

	private static Handler handler;
	private static String voipId;
	private static OnConnectListener connectListener;
	private static OnCallListener callListener;
	private static String callId;
	private static int calls = 0;

	public static void initial(Context context, final InitListener listener) {
		handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitialized();
			}
		});
	}

	public static boolean isInitialized() {
		return handler != null;
	}

	/** Stops the SDK: a signed-in account is signed out and a call in progress is released. */
	public static void unInitial() {
		if (callId != null)
			releaseCall(callId);
		if (voipId != null)
			logout();
		handler = null;
	}

	/** Signs the account in; an account without a voip id or token is refused. */
	public static void login(String id, String subSid, String subToken,
			String userToken, OnConnectListener listener) {
		connectListener = listener;
		if (handler == null) {
			listener.onDisconnect("SDK not initialized");
		} else if (id == null || id.length() == 0 || userToken == null
				|| userToken.length() == 0) {
			post(listener, null, "account refused");
		} else {
			voipId = id;
			post(listener, id, null);
		}
	}

	public static void logout() {
		String id = voipId;
		voipId = null;
		if (id != null && connectListener != null && handler != null)
			post(connectListener, null, "logout");
	}

	/**
	 * Places a video call to voip id called. Without a signed-in account it fails; otherwise the
	 * call proceeds and rings, and no peer answers.
	 */
	public static String makeCall(String called, OnCallListener listener) {
		callListener = listener;
		String id = "call" + (++calls);
		if (handler == null || voipId == null) {
			notify(id, CallState.FAILED);
		} else {
			callId = id;
			notify(id, CallState.PROCEEDING);
			notify(id, CallState.ALERTING);
		}
		return id;
	}

	public static void releaseCall(String id) {
		if (id != null && id.equals(callId)) {
			callId = null;
			notify(id, CallState.RELEASED);
		}
	}

	private static void notify(final String id, final CallState state) {
		final OnCallListener listener = callListener;
		if (listener == null || handler == null)
			return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onCallStateChanged(id, state);
			}
		});
	}

	private static void post(final OnConnectListener listener, final String id,
			final String reason) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (id != null)
					listener.onConnect(id);
				else
					listener.onDisconnect(reason);
			}
		});
	}
}
