/*
 * Drives the account screens under Robolectric against the stub API server. Each test boots the
 * app through TestSupport.boot and stops the VoIP SDK. It registers users with unique names
 * directly on the server, then opens activities with explicit intents, types into fields and
 * clicks. It checks toasts, result codes, result extras and the user state FarmApp keeps. Each
 * activity is built on its own rather than started by its caller, so results between screens are
 * handed over by hand with receiveResult, reusing the intent the caller started.
 */
package com.drarorel.hebeifarm.accounts;

import static com.drarorel.hebeifarm.TestSupport.started;
import static com.drarorel.hebeifarm.TestSupport.text;
import static com.drarorel.hebeifarm.TestSupport.type;
import static com.drarorel.hebeifarm.TestSupport.uniq;
import static com.drarorel.hebeifarm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.TestSupport;
import com.drarorel.hebeifarm.controller.ListFragment;
import com.drarorel.hebeifarm.controller.LoginActivity;
import com.drarorel.hebeifarm.controller.MainActivity;
import com.drarorel.hebeifarm.controller.RegActivity;
import com.drarorel.hebeifarm.controller.browser.LocationActivity;
import com.drarorel.hebeifarm.controller.browser.MembersActivity;
import com.drarorel.hebeifarm.controller.my.MyInfoActivity;
import com.drarorel.hebeifarm.ytx.LogUtil;
import com.drarorel.hebeifarm.ytx.SDKCoreHelper;
import com.speedtong.sdk.ECDevice;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Login, registration with its pickers, my page, my info and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	FarmApp app;

	@Before
	public void boot() {
		app = TestSupport.boot();
		// the VoIP stand-in is static: each test starts with it stopped
		ECDevice.unInitial();
	}

	/** The VoIP account is signed in when SDKCoreHelper last logged a sign-in. */
	static boolean voipSignedIn() {
		// Only the last ytx log line counts, so a later sign-out line makes this false.
		// SDKCoreHelper writes the signed-in line only when its logging switch is on.
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(LogUtil.TAG);
		return !logs.isEmpty() && logs.get(logs.size() - 1).msg.contains("signed in");
	}

	/** Runs pending frames so lists lay out their rows. */
	static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static <T extends Activity> T open(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i).setup().get();
	}

	/** Clicks list row pos (as the list counts it) of the list's adapter. */
	static void clickRow(ListView lv, int pos) {
		frames();
		// Child views are counted from the first visible row. For example, list position 3 with
		// first visible position 1 is child 2.
		View row = lv.getChildAt(pos - lv.getFirstVisiblePosition());
		lv.performItemClick(row, pos, lv.getAdapter().getItemId(pos));
	}

	/**
	 * Returns the first adapter index whose item is a Map with key equal to val, or -1. Items that
	 * are not Maps are skipped.
	 */
	static int rowOf(Adapter a, String key, String val) {
		for (int i = 0; i < a.getCount(); i++) {
			Object item = a.getItem(i);
			if (item instanceof Map && val.equals(((Map<?, ?>) item).get(key))) return i;
		}
		return -1;
	}

	LoginActivity login(String username, String password) {
		LoginActivity a = open(LoginActivity.class, null);
		type(a, R.id.txt_username, username);
		type(a, R.id.txt_password, password);
		return a;
	}

	/** A 示范户 registered through RegActivity and its pickers logs in. */
	@Test
	public void registerThroughPickersThenLogin() throws Exception {
		// The technician is role 1 and the other user role 3, both in region 130227. The second
		// user shows that the member list filters by role and not only by region.
		JSONObject njy = TestSupport.register(uniq("njy"), 1, "130227");
		String other = TestSupport.register(uniq("ld"), 3, "130227").getString("userid");
		RegActivity reg = open(RegActivity.class, null);
		((Spinner) reg.findViewById(R.id.ddl_role)).setSelection(4);
		// Role position 4 needs town and technician panels and hides the organisation panel;
		// frames lets the spinner's selection callback run.
		frames();
		assertEquals(View.VISIBLE, reg.findViewById(R.id.pnl_town).getVisibility());
		assertEquals(View.VISIBLE, reg.findViewById(R.id.pnl_farmers).getVisibility());
		assertEquals(View.GONE, reg.findViewById(R.id.pnl_org).getVisibility());

		// 地区: the list comes from the API; a search narrows it; the pick returns without "103"
		reg.findViewById(R.id.lbl_region).performClick();
		Intent toLoc = started(reg, LocationActivity.class);
		LocationActivity loc = open(LocationActivity.class, toLoc);
		ListFragment frag = (ListFragment) loc.getSupportFragmentManager().getFragments().get(0);
		// The unfiltered region list has 17 entries from the API; searching 迁西 leaves one.
		assertTrue(waitFor(() -> frag.getItems().size() == 17));
		type(loc, R.id.txt_region, "迁西");
		loc.findViewById(R.id.btn_search).performClick();
		assertTrue(waitFor(() -> frag.getItems().size() == 1));
		// With a single match, position 1, as the list counts rows, is that match.
		clickRow(frag.GetListView().getRefreshableView(), 1);
		// LocationActivity answers with result code 200, the name in extra n and the code in extra
		// c.
		assertEquals(200, shadowOf(loc).getResultCode());
		assertEquals("迁西县", shadowOf(loc).getResultIntent().getStringExtra("n"));
		assertEquals("130227", shadowOf(loc).getResultIntent().getStringExtra("c"));
		shadowOf(reg).receiveResult(toLoc, 200, shadowOf(loc).getResultIntent());
		assertEquals("迁西县", text(reg, R.id.lbl_region));

		// 农技员: only technicians of the region are listed
		reg.findViewById(R.id.lbl_farmers).performClick();
		Intent toMembers = started(reg, MembersActivity.class);
		assertEquals("130227", toMembers.getStringExtra("region"));
		MembersActivity members = open(MembersActivity.class, toMembers);
		ListView lv = (ListView) members.findViewById(R.id.lv);
		String njyId = njy.getString("userid");
		assertTrue(waitFor(() -> rowOf(lv.getAdapter(), "userid", njyId) >= 0));
		// The role 3 user of the same region must not be listed.
		assertEquals(-1, rowOf(lv.getAdapter(), "userid", other));
		clickRow(lv, rowOf(lv.getAdapter(), "userid", njy.getString("userid")));
		members.findViewById(R.id.btn_ok).performClick();
		// MembersActivity answers with result code 500; the picked technician's name then shows on
		// the form.
		shadowOf(reg).receiveResult(toMembers, 500, shadowOf(members).getResultIntent());
		assertEquals(njy.getString("ScholarName"), text(reg, R.id.lbl_farmers));

		// 出生年月 opens a date picker
		reg.findViewById(R.id.lbl_birthday).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		ShadowDialog.getLatestDialog().dismiss();

		String username = uniq("sfh");
		type(reg, R.id.txt_username, username);
		type(reg, R.id.txt_pwd, "pw1");
		type(reg, R.id.txt_pwd_2, "pw1");
		type(reg, R.id.txt_realname, "张三");
		type(reg, R.id.txt_phone, "13800000000");
		type(reg, R.id.txt_town, "城关镇");
		reg.findViewById(R.id.btn_submit).performClick();
		// The form finishes only after the server accepts the registration, so this waits for the
		// network answer.
		assertTrue(waitFor(() -> reg.isFinishing()));
		assertEquals("注册成功,等待管理员审核", ShadowToast.getTextOfLatestToast());

		LoginActivity login = login(username, "pw1");
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(waitFor(() -> login.isFinishing()));
		// A successful login ends with result code 100. Role position 4 registered the user as
		// role 5, and the town and technician came back in the login entity.
		assertEquals(100, shadowOf(login).getResultCode());
		assertEquals(5, app.RoleID);
		assertEquals("130227", app.User.getString("zoneCode"));
		assertEquals("城关镇", app.User.getString("xian"));
		assertEquals(njy.getString("ScholarName"), app.User.getString("njy_name"));
	}

	/** RegActivity's validation: one toast naming what is missing; a taken username shows the server's msg. */
	@Test
	public void registrationRules() throws Exception {
		RegActivity reg = open(RegActivity.class, null);
		reg.findViewById(R.id.btn_submit).performClick();
		// An empty form gives one toast naming all seven required fields, in form order.
		assertEquals("登录名,密码,确认密码,姓名,手机,地区,单位不能为空", ShadowToast.getTextOfLatestToast());

		((Spinner) reg.findViewById(R.id.ddl_role)).setSelection(4);
		frames();
		type(reg, R.id.txt_username, "u");
		type(reg, R.id.txt_pwd, "a");
		type(reg, R.id.txt_pwd_2, "b");
		type(reg, R.id.txt_realname, "李四");
		type(reg, R.id.txt_phone, "1");
		type(reg, R.id.lbl_region, "全国");
		reg.findViewById(R.id.btn_submit).performClick();
		// Role position 4 adds the technician and village fields to the list, and the password
		// mismatch is appended after them. The region is typed in directly, so no picker is
		// needed.
		assertEquals("农技员,所在村不能为空,两次输入的密码不一致", ShadowToast.getTextOfLatestToast());

		String taken = uniq("taken");
		TestSupport.register(taken, 2, "0");
		((Spinner) reg.findViewById(R.id.ddl_role)).setSelection(1);
		frames();
		type(reg, R.id.txt_username, taken);
		// Matching the password fields leaves the taken username as the only fault, so the toast
		// must be the server's message and the form stays open.
		type(reg, R.id.txt_pwd_2, "a");
		type(reg, R.id.txt_org, "农业局");
		reg.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitFor(() -> "发生错误:用户名已存在".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(reg.isFinishing());
	}

	/** LocationActivity: 全国 returns code 0. */
	@Test
	public void locationAllReturnsZero() {
		LocationActivity loc = open(LocationActivity.class, null);
		loc.findViewById(R.id.lbl_all).performClick();
		assertEquals(200, shadowOf(loc).getResultCode());
		assertEquals("全国", shadowOf(loc).getResultIntent().getStringExtra("n"));
		assertEquals("0", shadowOf(loc).getResultIntent().getStringExtra("c"));
	}

	/** MembersActivity keeps one row checked; 确定 returns it, or no extras when none is checked. */
	@Test
	public void membersSingleChoice() throws Exception {
		JSONObject a = TestSupport.register(uniq("njyA"), 1, "130126");
		JSONObject b = TestSupport.register(uniq("njyB"), 1, "130126");
		Intent i = new Intent().putExtra("region", "130126");
		// Region 139999 has no users: a no-data toast, the loading panel hidden, and 确定 still
		// answering 500, without an ids extra.
		MembersActivity none = open(MembersActivity.class, new Intent().putExtra("region", "139999"));
		assertTrue(waitFor(() -> "未能检索到数据".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(View.GONE, none.findViewById(R.id.pnl_loading).getVisibility());
		none.findViewById(R.id.btn_ok).performClick();
		assertEquals(500, shadowOf(none).getResultCode());
		assertNull(shadowOf(none).getResultIntent().getStringExtra("ids"));

		MembersActivity m = open(MembersActivity.class, i);
		ListView lv = (ListView) m.findViewById(R.id.lv);
		String bId = b.getString("userid");
		assertTrue(waitFor(() -> rowOf(lv.getAdapter(), "userid", bId) >= 0));
		int ra = rowOf(lv.getAdapter(), "userid", a.getString("userid"));
		int rb = rowOf(lv.getAdapter(), "userid", b.getString("userid"));
		// Clicking b after a leaves only b highlighted; an unchecked row's background colour is 0.
		clickRow(lv, ra);
		clickRow(lv, rb);
		int checked = m.getResources().getColor(R.color.bg_checked);
		assertEquals(checked, ((ColorDrawable) lv.getChildAt(rb).getBackground()).getColor());
		assertEquals(0, ((ColorDrawable) lv.getChildAt(ra).getBackground()).getColor());
		m.findViewById(R.id.btn_ok).performClick();
		assertEquals(500, shadowOf(m).getResultCode());
		// The ids extra ends with a semicolon after each id, while names holds the bare name.
		assertEquals(b.getString("userid") + ";", shadowOf(m).getResultIntent().getStringExtra("ids"));
		assertEquals(b.getString("ScholarName"), shadowOf(m).getResultIntent().getStringExtra("names"));

		// After a scroll, the next tap unchecks the checked row where it now stands on screen.
		for (int k = 0; k < 12; k++) TestSupport.register(uniq("njyS"), 1, "130126");
		MembersActivity s = open(MembersActivity.class, i);
		ListView sl = (ListView) s.findViewById(R.id.lv);
		// a, b and the 12 extra users make at least 14 rows in this region.
		assertTrue(waitFor(() -> sl.getAdapter().getCount() >= 14));
		// Row 2 is checked, then the list scrolls so position 1 is first. Tapping row 3 must
		// uncheck row 2, now child 1, and check row 3, now child 2.
		clickRow(sl, 2);
		sl.setSelection(1);
		clickRow(sl, 3);
		assertEquals(1, sl.getFirstVisiblePosition());
		assertEquals(0, ((ColorDrawable) sl.getChildAt(1).getBackground()).getColor());
		assertEquals(checked, ((ColorDrawable) sl.getChildAt(2).getBackground()).getColor());

		// Reopened with that pick, it keeps it.
		MembersActivity again = open(MembersActivity.class, new Intent(i).putExtra("ids", bId + ";"));
		ListView kept = (ListView) again.findViewById(R.id.lv);
		// Passing the earlier ids extra preselects b, so 确定 returns it without a click.
		assertTrue(waitFor(() -> rowOf(kept.getAdapter(), "userid", bId) >= 0));
		again.findViewById(R.id.btn_ok).performClick();
		assertEquals(bId + ";", shadowOf(again).getResultIntent().getStringExtra("ids"));
	}

	/** Login: empty and wrong credentials toast; right ones save the user and start the VoIP SDK. */
	@Test
	public void loginRules() throws Exception {
		String username = uniq("登录");
		TestSupport.register(username, 1, "130123");
		LoginActivity empty = login(username, "");
		empty.findViewById(R.id.btn_login).performClick();
		assertEquals("用户名密码不能为空", ShadowToast.getTextOfLatestToast());

		LoginActivity wrong = login(username, "pw&x");
		wrong.findViewById(R.id.btn_login).performClick();
		// The wrong password waits for the server's refusal, and the app must stay signed out.
		assertTrue(waitFor(() -> "登录失败,请核对您的用户名密码".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(app.Signed());

		LoginActivity ok = login(username, "pw");
		((CheckBox) ok.findViewById(R.id.chk_savepwd)).setChecked(true);
		ok.findViewById(R.id.btn_login).performClick();
		assertTrue(waitFor(() -> ok.isFinishing()));
		assertEquals(100, shadowOf(ok).getResultCode());
		// With the remember box checked, the username and password are saved, but login_auto stays
		// false.
		assertEquals(username, app.getPre("username", ""));
		assertEquals("pw", app.getPre("password", ""));
		assertFalse(app.getSharedPreferences().getBoolean("login_auto", true));
		// A successful login also starts the VoIP SDK, which then signs the account in.
		assertTrue(waitFor(() -> voipSignedIn()));
	}

	/** A remembered password with login_auto logs in on opening; a restart keeps the user. */
	@Test
	public void autoLoginAndRestart() throws Exception {
		String username = uniq("auto");
		TestSupport.register(username, 1, "130123");
		app.setPre("username", username);
		app.setPre("password", "pw");
		// commit writes the preferences before the activity is built, because its start reads
		// login_auto and logs in at once.
		app.getSharedPreferences().edit().putBoolean("login_auto", true).commit();
		LoginActivity a = open(LoginActivity.class, null);
		assertTrue(((CheckBox) a.findViewById(R.id.chk_savepwd)).isChecked());
		assertTrue(waitFor(() -> a.isFinishing()));
		assertEquals(100, shadowOf(a).getResultCode());
		assertTrue(app.getSharedPreferences().getBoolean("login_auto", false));
		String uid = app.UID;

		// Clearing the in-memory user and running initApp again must restore the same uid and user
		// from storage.
		app.UID = "";
		app.User = null;
		app.initApp();
		assertEquals(uid, app.UID);
		assertEquals(username, app.User.getString("username"));
	}

	/** My page signed out / signed in, my info, logout. */
	@Test
	public void myPageInfoAndLogout() throws Exception {
		MainActivity main = open(MainActivity.class, null);
		((RadioGroup) main.findViewById(R.id.rg_footer)).getChildAt(3).performClick();
		frames();
		// Signed out: the unsigned panel shows, logout is hidden, and row 0 of the menu leads to
		// LoginActivity.
		assertEquals(View.VISIBLE, main.findViewById(R.id.pnl_unsigned).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.btn_logout).getVisibility());
		clickRow((ListView) main.findViewById(R.id.lv_items), 0);
		started(main, LoginActivity.class);

		main.findViewById(R.id.btn_openlogin).performClick();
		Intent toLogin = started(main, LoginActivity.class);
		JSONObject user = TestSupport.signIn(uniq("my"), 1, "130123");
		// signIn has already stored the user, so handing back result code 100 makes the page
		// redraw as signed in.
		shadowOf(main).receiveResult(toLogin, 100, null);
		assertEquals(View.GONE, main.findViewById(R.id.pnl_unsigned).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.btn_logout).getVisibility());
		main.findViewById(R.id.btn_openreg).performClick();
		started(main, RegActivity.class);

		clickRow((ListView) main.findViewById(R.id.lv_items), 0);
		MyInfoActivity info = open(MyInfoActivity.class, started(main, MyInfoActivity.class));
		ListView lv = (ListView) info.findViewById(R.id.lv_info);
		frames();
		// A technician's info has 9 rows, with the role at index 6 and the unit at index 7.
		assertEquals(9, lv.getAdapter().getCount());
		assertEquals("{val=农技员, key=角色:}", lv.getAdapter().getItem(6).toString());
		assertEquals("{val=" + user.getString("unit") + ", key=单位:}", lv.getAdapter().getItem(7).toString());

		// The VoIP sign-in is started by hand here so logout can be seen to stop it.
		SDKCoreHelper.init(app);
		assertTrue(waitFor(() -> voipSignedIn()));
		main.findViewById(R.id.btn_logout).performClick();
		assertFalse(app.Signed());
		assertNull(app.User);
		// Logout clears the signed state, the user and the stored uid. After frames, the SDK must
		// be uninitialised and the last ytx log line must not be a sign-in.
		assertEquals("", app.getPre("uid", "x"));
		frames();
		assertFalse(ECDevice.isInitialized() || voipSignedIn());
		assertEquals(View.VISIBLE, main.findViewById(R.id.pnl_unsigned).getVisibility());
	}

	/** MyInfoActivity for a 示范户 shows 所属农技员 and 乡镇 instead of 单位. */
	@Test
	public void myInfoOfDemoFarmer() throws Exception {
		TestSupport.signIn(uniq("sfh"), 5, "130123");
		MyInfoActivity info = open(MyInfoActivity.class, null);
		ListView lv = (ListView) info.findViewById(R.id.lv_info);
		frames();
		// Role 5 gets a tenth row, because the technician and town rows take the unit's place from
		// index 7.
		assertEquals(10, lv.getAdapter().getCount());
		assertEquals("{val=示范户, key=角色:}", lv.getAdapter().getItem(6).toString());
		assertEquals("所属农技员:", ((Map<?, ?>) lv.getAdapter().getItem(7)).get("key"));
		assertEquals("乡镇:", ((Map<?, ?>) lv.getAdapter().getItem(8)).get("key"));
	}
}
