package com.drarorel.hebeifarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import apistub.ApiServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: the stub API server on 127.0.0.1, app start and waiting for Volley. */
public class TestSupport {
	public static ApiServer server;

	/** Starts the stub server once and points Config's API root at it (before Config loads). */
	public static ApiServer server() {
		if (server == null) {
			server = ApiServer.start(0, "src/main/assets/hebeifarm.pdf");
			System.setProperty("api.root", server.apiRoot());
		}
		return server;
	}

	/** Runs FarmApp.initApp as BootActivity does, against the stub server. */
	public static FarmApp boot() {
		server();
		FarmApp app = (FarmApp) RuntimeEnvironment.getApplication();
		app.initApp();
		idle(300);
		return app;
	}

	/** Runs the main looper until cond holds (Volley delivers there), at most 10 s. */
	public static boolean waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) return true;
			sleep(20);
		}
		return false;
	}

	/** Runs the main looper for ms milliseconds. */
	public static void idle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		} while (System.currentTimeMillis() < end);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	static int seq = 0;

	/** A name no other test uses (the server keeps its users and posts for the whole run). */
	public static String uniq(String prefix) {
		return prefix + System.nanoTime() % 100000000 + (seq++);
	}

	/** The intent of the screen the caller just started, checked to be of class expected. */
	public static Intent started(Activity caller, Class<?> expected) {
		Intent i = shadowOf(caller).getNextStartedActivity();
		assertEquals(expected.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Submits as an account the server no longer has: the server's refusal shows, the button can
	 * send again, and the user is signed in again.
	 */
	public static void refusedForGoneAccount(Activity a, JSONObject user) throws Exception {
		FarmApp.getInstance().Logined(new JSONObject(user.toString()).put("userid", "0"));
		a.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitFor(() -> "发生错误:用户不存在,请先登录".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("发送", text(a, R.id.btn_submit));
		FarmApp.getInstance().Logined(user);
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	public static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Calls the stub server directly (GET when body is null, else a JSON POST). */
	public static String http(String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server().apiRoot() + path).openConnection();
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in.transferTo(buf);
			return buf.toString("UTF-8");
		}
	}

	/** Registers a user on the stub server and returns its login entity. */
	public static JSONObject register(String username, int roleid, String zoneCode) throws Exception {
		JSONObject reg = new JSONObject().put("username", username).put("password", "pw")
				.put("ScholarName", username + "名").put("sex", "男").put("email", "")
				.put("telephone", "13900000000").put("roleid", roleid).put("ZoneCode", zoneCode)
				.put("xian", "").put("unit", "农技站").put("njy_id", "");
		http("home/reg", reg.toString());
		String rsp = http("home/login?UserName=" + URLEncoder.encode(username, "UTF-8") + "&Password=pw", null);
		return new JSONObject(rsp).getJSONObject("entity");
	}

	/** Registers and signs in a user through FarmApp.Logined, as LoginActivity does. */
	public static JSONObject signIn(String username, int roleid, String zoneCode) throws Exception {
		JSONObject user = register(username, roleid, zoneCode);
		FarmApp.getInstance().Logined(user);
		return user;
	}
}
