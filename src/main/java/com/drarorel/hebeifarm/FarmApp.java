/*
 * Application subclass that holds session state and the shared services. onCreate only records the
 * singleton. initApp must be called separately to restore login data from shared preferences, copy
 * assets into the external cache directory, seed SQLite once, start the SDK helper when a stored
 * user exists and query the server version. Network requests share one lazily created Volley queue
 * with a 20-second timeout and no retries. UID, RoleID, Expired and User are written to
 * preferences by Logined, and Expired() clears part of them.
 */
package com.drarorel.hebeifarm;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.drarorel.hebeifarm.ytx.ClientUser;
import com.drarorel.hebeifarm.ytx.LogUtil;
import com.drarorel.hebeifarm.ytx.SDKCoreHelper;

import java.io.File;

import net.cnki.common.util.CnkiIO;
import net.cnki.common.util.CnkiLog;
import net.cnki.common.util.CnkiString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FarmApp extends Application {
	public final String TAG = "FarmApp";
	public static final String ACTION_VIDEO_INTCALL = "com.voip.demo.ACTION_VIDEO_INTCALL";
	public static final String ACTION_VIDEO_OUTCALL = "com.voip.demo.ACTION_VIDEO_OUTCALL";
	/**
	 * Set in onCreate; getInstance returns null before the framework has created the application.
	 */
	private static FarmApp sInstance;

	public static final String PREF_NAME = "hebeifarm";
	public static final String VALUE_DIAL_MODE = "mode";
	public static final String VALUE_DIAL_MODE_FREE = "voip_talk";
	public static final String VALUE_DIAL_VOIP_INPUT = "VoIPInput";

	/**
	 * An empty UID means signed out, and Signed() tests nothing else.
	 */
	public String UID = "";
	public int RoleID = -1;
	/**
	 * Epoch milliseconds, set 19 minutes ahead at login; nothing in this class compares it with
	 * the current time.
	 */
	public long Expired = 0;
	public JSONObject User = null;
	public JSONObject UserZ = null;
	public JSONObject UserY = null;
	public boolean ReadDB = false;
	public String BaseUrl_Local = "";
	public String FilesDir = "";
	/**
	 * Set only when the server's ver_int exceeds the installed versionCode; otherwise it stays
	 * null.
	 */
	public JSONObject VER_NEW = null;

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
	}

	public boolean initApp() {
		CnkiLog.Init(sInstance, true);
		CnkiLog.v(TAG, "onCreate");

		UID = getPre("uid", "");
		String t = getPre("expired", "");
		if (!CnkiString.isEmpty(t)) {
			Expired = Long.parseLong(t);
		}
		// User is restored only when a UID is stored; a parse failure is swallowed, leaving User
		// null and RoleID at -1.
		if (Signed()) {
			try {
				String user = getPre("user", "");
				if (!user.equals("")) {
					User = new JSONObject(user);
					RoleID = User.getInt("roleid");
				}
			} catch (Exception e) {

			}
		}

		FilesDir = getExternalCacheDir().getAbsolutePath();
		// Points at the directory the assets are copied into, so pages can load them as file URLs
		// ending in /zepto.min.js or /loading.gif.
		BaseUrl_Local = "file://" + FilesDir + "/";
		copyAssetFiles(new String[] { "zepto.min.js",
				"loading.gif",

		});

		readAssetFiles2DB();

		// The SDK is started only when a stored user JSON was parsed above.
		if (User != null)
			SDKCoreHelper.init(this);
		checkVersion();
		return true;
	}

	public void setAppSvr() {
	}

	public void getAppSvr() {
	}

	public void checkVersion() {
		String url = Config.API_VER + "?app=hbnj";
		JsonObjectRequest req = new JsonObjectRequest(url, null,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject rsp) {						
						try {
							// The response must carry a boolean ret and an entity object. Example:
							// ver_int 12 against installed versionCode 11 sets VER_NEW, while 11
							// leaves it null.
							if (rsp.getBoolean("ret")
									&& !rsp.isNull("entity")) {
								JSONObject ver = rsp.getJSONObject("entity");
								if (ver != null) {
									int ver_latest = ver.getInt("ver_int");
									PackageManager packageManager = getPackageManager();
									PackageInfo packInfo = packageManager
											.getPackageInfo(getPackageName(), 0);
									int versionCode = packInfo.versionCode;
									if (ver_latest > versionCode) {
										VER_NEW = ver;
									}
								}
							}
							else {
								CnkiLog.e(TAG, rsp.getString("msg"));
							}
						} catch (Exception e) {
							CnkiLog.e(TAG, e.getMessage());
						}	
					}
				}, new Response.ErrorListener() {
					// Network failures are ignored, leaving VER_NEW as it was.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		addToRequestQueue(req);
	}

	/**
	 * commit writes synchronously, so the value is on disk before this returns.
	 */
	public void setPre(String key, String value) {
		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(key, value).commit();
	}

	public String getPre(String key, String defValue) {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getString(
				key, defValue);
	}

	public SharedPreferences getSharedPreferences() {
		return getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Each asset is copied to a file of the same name under FilesDir, which must already be set.
	 */
	private void copyAssetFiles(String[] files) {
		for (String f : files) {
			File file = new File(FilesDir, f);
			CnkiIO.copyAssetsToFilesystem(this, f, file.getAbsolutePath());
		}
	}

	/**
	 * 解析预设数据到DB
	 */
	private void readAssetFiles2DB() {
		// The PresetHandled flag makes seeding run once; it is written just before
		// setTransactionSuccessful, so any earlier exception leaves it unset and the next launch
		// retries.
		boolean PresetHandled = getSharedPreferences().getBoolean(
				"PresetHandled", false);
		if (!PresetHandled) {
			// The asset is parsed as JSON with one array per table.
			String data = CnkiIO.readAssetFile(sInstance, "hebeifarm.pdf");
			SQLiteDatabase db = new FarmDBHelper(this).getWritableDatabase();
			db.beginTransaction();
			try {
				JSONObject mJson = new JSONObject(data);
				String tables[] = { "book_catalog", "book", "book_item", "cls" };
				for (String table : tables) {
					// Each table is emptied and then refilled, so a retry never duplicates rows.
					db.delete(table, null, null);

					JSONArray rows = mJson.getJSONArray(table);
					// The column list comes from the first row's keys, so every row must have
					// those keys. An empty array makes getJSONObject(0) throw, which rolls back
					// all four tables.
					JSONArray cols = rows.getJSONObject(0).names();
					int n = rows.length();
					for (int i = 0; i < n; i++) {
						JSONObject row = rows.getJSONObject(i);
						ContentValues values = new ContentValues();
						for (int j = 0, k = cols.length(); j < k; j++) {
							String key = cols.getString(j);
							// getString turns numbers into their text form, and SQLite stores them
							// as given.
							values.put(key, row.getString(key));
						}

						db.insert(table, null, values);
					}
				}

				getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
						.putBoolean("PresetHandled", true).commit();
				db.setTransactionSuccessful();
			} catch (Exception e) {
				android.util.Log.e(TAG, e.getMessage());
			} finally {
				// Without setTransactionSuccessful, ending the transaction rolls back every delete
				// and insert.
				db.endTransaction();
				db.close();
			}
		}
	}

	public static synchronized FarmApp getInstance() {
		return sInstance;
	}

	public RequestQueue getRequestQueue() {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return mRequestQueue;
	}

	private RequestQueue mRequestQueue;

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		// Untagged requests get the tag "FarmApp", so cancelPendingRequests("FarmApp") cancels all
		// of them.
		req.setTag(CnkiString.isEmpty(tag) ? "FarmApp" : tag);
		VolleyLog.d("添加请求至队列: %s", req.getUrl());
		// 20000 ms timeout, 0 retries.
		req.setRetryPolicy(new DefaultRetryPolicy(20000,
				0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req) {
		addToRequestQueue(req, "");
	}

	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public boolean Signed() {
		return !CnkiString.isEmpty(UID);
	}

	// save login information
	public void Logined(JSONObject entity) throws JSONException {
		UID = entity.getString("userid");
		RoleID = entity.getInt("roleid");
		Expired = System.currentTimeMillis() + 19 * 60 * 1000;
		String user = entity.toString();
		if (user.equals("null")) {
			user = "";
		} else {
			User = entity;
		}
		setPre("user", user);
		setPre("uid", UID);
		setPre("expired", String.valueOf(Expired));
	}

	/**
	 * Clears only the UID in memory and in preferences; User and the stored "user" JSON remain, so
	 * getClientUser can still rebuild from them while Signed() reports false.
	 */
	public void Expired() {
		UID = "";
		UserZ = null;
		UserY = null;
		setPre("uid", "");
	}

	/**
	 * Restores User from preferences when needed, then builds a ClientUser from voip_id and
	 * attaches sid, token and voip_pwd when they are non-empty. getString throws on a missing key,
	 * and the exception is swallowed, so a missing "sid" returns a ClientUser that has only the
	 * voip id.
	 */
	public ClientUser getClientUser() {
		ClientUser clientUser = null;
		try {
			if (User == null) {
				String user = getPre("user", "");
				if (!user.equals("")) {
					User = new JSONObject(user);
					RoleID = User.getInt("roleid");
				}
			}
			if (User != null) {
				if (User.getString("voip_id") != null
						&& !User.getString("voip_id").equals("")) {
					clientUser = new ClientUser(User.getString("voip_id"));
					Log.d("info", User.getString("voip_id"));
				}

				if (User.getString("sid") != null
						&& !User.getString("sid").equals("")) {
					clientUser.setSubSid(User.getString("sid"));
					Log.d("info", User.getString("sid"));
				}

				if (User.getString("token") != null
						&& !User.getString("token").equals("")) {
					clientUser.setSubToken(User.getString("token"));
				}

				if (User.getString("voip_pwd") != null
						&& !User.getString("voip_pwd").equals("")) {					
					clientUser.setUserToken(User.getString("voip_pwd"));
				}
			}
		} catch (Exception e) {
		}
		return clientUser;
	}

	public void setAudioMode(int mode) {
		AudioManager audioManager = (AudioManager) getApplicationContext()
				.getSystemService(Context.AUDIO_SERVICE);
		if (audioManager != null) {
			audioManager.setMode(mode);
		}
	}

	/**
	 * Reads the boolean meta-data LOGGING from the manifest; it is false when absent or when the
	 * package lookup fails.
	 */
	public boolean getLoggingSwitch() {
		boolean logging = false;
		ApplicationInfo appInfo;
		try {
			appInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			logging = appInfo.metaData.getBoolean("LOGGING");
			LogUtil.w("[ECApplication - getLogging] logging is: " + logging);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return logging;
	}
}
