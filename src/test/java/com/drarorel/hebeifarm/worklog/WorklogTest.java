package com.drarorel.hebeifarm.worklog;

import static com.drarorel.hebeifarm.TestSupport.text;
import static com.drarorel.hebeifarm.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.FarmDAL;
import com.drarorel.hebeifarm.FarmDBHelper;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.TestSupport;
import com.drarorel.hebeifarm.controller.BriefActivity;
import com.drarorel.hebeifarm.controller.ImageActivity;
import com.drarorel.hebeifarm.controller.LoginActivity;
import com.drarorel.hebeifarm.controller.instruct.DetailActivity;
import com.drarorel.hebeifarm.controller.instruct.TrackActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.cnki.common.util.CnkiDate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Work logs and their track, against the stub server, with a fix set on the host. */
@RunWith(RobolectricTestRunner.class)
public class WorklogTest {
	FarmApp app;

	@Before
	public void start() {
		app = TestSupport.boot();
	}

	void fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	/** 工作管理 → 工作日志 opens BriefActivity so; waits for n rows. */
	BriefActivity logs(int n) {
		Intent it = new Intent(app, BriefActivity.class).putExtra("type", "14").putExtra("type_name", "工作日志");
		BriefActivity brief = Robolectric.buildActivity(BriefActivity.class, it).setup().get();
		ListView lv = list(brief);
		assertTrue(TestSupport.waitFor(() -> lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount() == n));
		return brief;
	}

	static ListView list(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}

	static ListView list(Activity a) {
		return list(a.getWindow().getDecorView());
	}

	<T extends Activity> T next(Activity from, Class<T> cls) {
		return Robolectric.buildActivity(cls, TestSupport.started(from, cls)).setup().get();
	}

	/** Picks a picture from the gallery, as the user does with btn_pickimg. */
	void pickPicture(DetailActivity d) throws Exception {
		File png = new File(app.getCacheDir(), "pick.png");
		Files.copy(Paths.get("src/main/res/drawable/ic_mapmarker.png"), png.toPath());
		d.findViewById(R.id.btn_pickimg).performClick();
		Intent pick = shadowOf(d).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(d).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
	}

	JSONArray serverLogs(JSONObject user) throws Exception {
		return new JSONArray(TestSupport.http("nongye/GetInfoByType?pageIndex=0&Type=14&userid=" + user.getString("userid"), null));
	}

	void addLog(JSONObject user, String title, String lat, String lng) throws Exception {
		TestSupport.http("nongye/addinfo", new JSONObject().put("type", "14").put("title", title)
				.put("userid", user.getString("userid")).put("content", "c").put("serviceObject", "o")
				.put("serviceKind", "k").put("serviceResult", "r").put("serviceTime", "2024-05-06")
				.put("latitude", lat).put("longitude", lng).toString());
	}

	@Test
	public void newLogWithFixAndPictureIsPostedListedAndReadBack() throws Exception {
		JSONObject user = TestSupport.signIn("wl_new" + System.nanoTime(), 1, "130123");
		fix(38.04, 114.51);
		BriefActivity brief = logs(0);
		assertEquals(View.VISIBLE, brief.findViewById(R.id.btn_track).getVisibility());
		brief.findViewById(R.id.btn_add).performClick();
		DetailActivity d = next(brief, DetailActivity.class);

		assertEquals(CnkiDate.getDateString(), text(d, R.id.txt_dt));
		assertEquals("114.51,38.04", d.findViewById(R.id.txt_address).getTag());
		d.findViewById(R.id.txt_dt).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dp.updateDate(2024, 4, 6);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(0);
		assertEquals("2024-05-06", text(d, R.id.txt_dt));

		pickPicture(d);
		assertEquals(1, ((LinearLayout) d.findViewById(R.id.pnl_images)).getChildCount());

		type(d, R.id.txt_address, "正定县试验田");
		type(d, R.id.txt_title, "小麦追肥");
		type(d, R.id.txt_farmers, "张三");
		type(d, R.id.txt_navnames, "小麦");
		type(d, R.id.txt_summary, "指导追施尿素");
		type(d, R.id.txt_effect, "长势良好");
		d.findViewById(R.id.btn_submit).performClick();
		assertTrue(TestSupport.waitFor(d::isFinishing));
		assertEquals(600, shadowOf(d).getResultCode());
		assertEquals("发布成功,等待管理员审核", ShadowToast.getTextOfLatestToast());

		BriefActivity listed = logs(1);
		ListView lv = list(listed);
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals("2024-05-06 0:00:00", ((TextView) row.findViewById(R.id.lbl_date)).getText().toString());
		assertEquals("小麦追肥", ((TextView) row.findViewById(R.id.lbl_summary)).getText().toString());
		HashMap<?, ?> item = (HashMap<?, ?>) lv.getAdapter().getItem(1);
		assertEquals("114.51", item.get("longitude"));
		assertEquals("38.04", item.get("latitude"));

		lv.performItemClick(row, 1, 1);
		DetailActivity r = next(listed, DetailActivity.class);
		assertTrue(TestSupport.waitFor(() -> text(r, R.id.txt_title).equals("小麦追肥")));
		assertEquals("2024-05-06 ", text(r, R.id.txt_dt));
		assertEquals("正定县试验田", text(r, R.id.txt_address));
		assertEquals("张三", text(r, R.id.txt_farmers));
		assertEquals("小麦", text(r, R.id.txt_navnames));
		assertEquals("指导追施尿素", text(r, R.id.txt_summary));
		assertEquals("长势良好", text(r, R.id.txt_effect));
		LinearLayout imgs = (LinearLayout) r.findViewById(R.id.pnl_images);
		assertTrue(TestSupport.waitFor(() -> imgs.getChildCount() == 1));
		String path = (String) imgs.getChildAt(0).getTag();
		String imgid = new File(path).getName().replace(".png", "");
		assertTrue(new File(app.FilesDir, imgid + ".png").length() > 0);
		String id = (String) item.get("id");
		assertTrue(new FarmDAL(app).getImages(id).contains(imgid));
		imgs.getChildAt(0).performClick();
		Intent big = TestSupport.started(r, ImageActivity.class);
		assertEquals(path, big.getStringExtra("img_uri"));
	}

	@Test
	public void submitNeedsLoginThenNamesMissingFieldsThenPostsWithoutFix() throws Exception {
		DetailActivity d = Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("type", "14")).setup().get();
		assertEquals("定位失败,请手动输入", text(d, R.id.txt_address));
		d.findViewById(R.id.btn_submit).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());

		JSONObject user = TestSupport.signIn("wl_rule" + System.nanoTime(), 1, "130123");
		d.findViewById(R.id.btn_submit).performClick();
		assertEquals("标题,指导对象,指导品种,操作内容,指导效果不能为空", ShadowToast.getTextOfLatestToast());
		type(d, R.id.txt_farmers, "李四");
		type(d, R.id.txt_navnames, "玉米");
		type(d, R.id.txt_summary, "防虫");
		d.findViewById(R.id.btn_submit).performClick();
		assertEquals("标题,指导效果不能为空", ShadowToast.getTextOfLatestToast());
		type(d, R.id.txt_title, "玉米防虫");
		type(d, R.id.txt_effect, "见效");
		// With a picture it goes as multipart.
		pickPicture(d);
		TestSupport.refusedForGoneAccount(d, user);
		d.findViewById(R.id.btn_submit).performClick();
		assertTrue(TestSupport.waitFor(d::isFinishing));
		JSONObject log = serverLogs(user).getJSONObject(0);
		assertEquals("玉米防虫", log.getString("title"));
		assertEquals("", log.getString("longitude"));
	}

	@Test
	public void readOnlyTakesTheLocalRowBeforeTheApi() throws Exception {
		JSONObject user = TestSupport.signIn("wl_local" + System.nanoTime(), 1, "130123");
		addLog(user, "服务器日志", "", "");
		long id = serverLogs(user).getJSONObject(0).getLong("id");
		ContentValues row = new ContentValues();
		row.put("_id", id);
		row.put("type", 14);
		new FarmDBHelper(app).getWritableDatabase().insert("info", null, row);

		DetailActivity r = Robolectric.buildActivity(DetailActivity.class,
				new Intent(app, DetailActivity.class).putExtra("id", id)).setup().get();
		TestSupport.idle(500);
		assertEquals("", text(r, R.id.txt_title));
		assertFalse(r.findViewById(R.id.txt_title).isEnabled());
		assertEquals(View.GONE, r.findViewById(R.id.pnl_images_op).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.btn_submit).getVisibility());
	}

	@Test
	public void trackCentresOnTheFixAndPopsUpTheTappedMarker() throws Exception {
		JSONObject user = TestSupport.signIn("wl_track" + System.nanoTime(), 1, "130123");
		addLog(user, "无坐标", "", "");
		addLog(user, "果园", "38.2", "114.9");
		addLog(user, "麦田", "38.04", "114.51");
		fix(38.04, 114.51);
		BriefActivity brief = logs(3);
		brief.findViewById(R.id.btn_track).performClick();
		Intent it = TestSupport.started(brief, TrackActivity.class);
		ActivityController<TrackActivity> c = Robolectric.buildActivity(TrackActivity.class, it).setup();
		TrackActivity track = c.get();
		assertTrue(ShadowToast.showedToast("请在 DemoApplication.java文件输入正确的授权Key！"));

		MapView map = (MapView) track.findViewById(R.id.mapView);
		assertEquals(1, map.getOverlays().size());
		assertEquals(2, map.getOverlays().get(0).size());

		List<TextView> inflated = new ArrayList<TextView>();
		LayoutInflater.from(track).setFactory2(new LayoutInflater.Factory2() {
			public View onCreateView(View parent, String name, Context cx, AttributeSet attrs) {
				return onCreateView(name, cx, attrs);
			}

			public View onCreateView(String name, Context cx, AttributeSet attrs) {
				if (!name.equals("TextView")) return null;
				TextView v = new TextView(cx, attrs);
				inflated.add(v);
				return v;
			}
		});
		int cx = map.getWidth() / 2, cy = map.getHeight() / 2;
		tap(map, cx, cy - 2);
		assertEquals("麦田\n县", inflated.get(0).getText().toString());
		int toasts = ShadowToast.shownToastCount();
		tap(map, cx, cy - 28 - 80);
		assertEquals("麦田", ShadowToast.getTextOfLatestToast());
		tap(map, 5, 5);
		tap(map, cx, cy - 28 - 80);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());

		c.pause();
		assertTrue(map.getOverlays().isEmpty());
		c.resume();
		assertEquals(2, map.getOverlays().get(0).size());
	}

	static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
