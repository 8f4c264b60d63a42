/*
 * Robolectric tests of the info lists, detail pages, posting, the forum, the category picker,
 * feedback and the static pages. @Before boots the app for every test; tests seed the server
 * through TestSupport.http or the multipart postx, then host a tab fragment in a bare
 * FragmentActivity, tap one of its cells and start the intent it produced. Helpers find rows by
 * their "title" value with the header offset included, trigger pull-to-refresh by reading the
 * library's private listener, and pass CLSActivity's result back to the screen that asked for it.
 * Titles come from uniq, so rows left by other tests cannot shift the lookups.
 */
package com.drarorel.hebeifarm.info;

import static com.drarorel.hebeifarm.TestSupport.type;
import static com.drarorel.hebeifarm.TestSupport.uniq;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.FarmDAL;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.TestSupport;
import com.drarorel.hebeifarm.controller.BriefActivity;
import com.drarorel.hebeifarm.controller.DetailActivity;
import com.drarorel.hebeifarm.controller.FragmentData;
import com.drarorel.hebeifarm.controller.FragmentLearn;
import com.drarorel.hebeifarm.controller.FragmentMore;
import com.drarorel.hebeifarm.controller.FragmentWork;
import com.drarorel.hebeifarm.controller.ImageActivity;
import com.drarorel.hebeifarm.controller.LoginActivity;
import com.drarorel.hebeifarm.controller.NewActivity;
import com.drarorel.hebeifarm.controller.bbs.TopicActivity;
import com.drarorel.hebeifarm.controller.browser.CLSActivity;
import com.drarorel.hebeifarm.controller.more.FeedbackActivity;
import com.drarorel.hebeifarm.controller.more.HelpActivity;
import com.drarorel.hebeifarm.controller.more.IntroActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Info lists, details, posting, the forum, categories, pictures, feedback, 更多/其他. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
	/**
	 * A path relative to the working directory of the test run; the picture is used for uploads
	 * and for the large-picture screen.
	 */
	static final String PNG = "src/main/res/drawable/ic_njcf.png";
	FarmApp app;

	@Before
	public void boot() {
		// Each test gets the app instance TestSupport.boot returns.
		app = TestSupport.boot();
	}

	/** Hosts a tab's fragment and taps its cell (or row) pos; returns the screen it starts. */
	static Intent tapTab(Fragment tab, int id, int pos) {
		// The bare host is enough to give the fragment a window; commitNow makes its view exist
		// before findViewById runs.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		return tap(host, (AdapterView<?>) tab.getView().findViewById(id), pos);
	}

	static Intent tap(Activity a, AdapterView<?> v, int pos) {
		// The adapter's own item id is passed, as a real tap would pass it. The result is null
		// when the tap starts nothing.
		v.performItemClick(v.getAdapter().getView(pos, null, v), pos, v.getAdapter().getItemId(pos));
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T start(Class<T> c, Intent it) {
		// Fails early if the intent targets another screen, before the activity is built.
		assertEquals(c.getName(), it.getComponent().getClassName());
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static BriefActivity brief(Intent it) {
		BriefActivity b = start(BriefActivity.class, it);
		// The hidden loading panel marks the end of the first fetch, so callers see loaded rows.
		assertTrue(TestSupport.waitFor(() -> loaded(b)));
		return b;
	}

	static boolean loaded(Activity a) {
		return a.findViewById(R.id.pnl_loading).getVisibility() == View.GONE;
	}

	static ListView list(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.lv_pull2refresh)).getRefreshableView();
	}

	static int rows(ListView lv) {
		// Counts data rows only; a list with one header, no footer and a count of 21 has 20 rows.
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The list position (header row counted) of the row titled title, else -1. */
	static int find(ListView lv, String title) {
		for (int i = 0; i < rows(lv); i++) {
			int pos = i + lv.getHeaderViewsCount();
			// Data rows start after the headers, so with one header the first row is found at 1,
			// which is why callers test for a value above 0.
			if (title.equals(((Map<?, ?>) lv.getItemAtPosition(pos)).get("title"))) return pos;
		}
		return -1;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** Sets the list refreshing and calls the pull handler ListFragment registered, as a touch pull does. */
	@SuppressWarnings("unchecked")
	static void pull(Activity a, boolean up) throws Exception {
		PullToRefreshBase<ListView> p = (PullToRefreshBase<ListView>) a.findViewById(R.id.lv_pull2refresh);
		// Puts the view into its refreshing state, as a finger pull would, before the handler
		// runs.
		p.setRefreshing(false);
		// The listener is held in a private field of PullToRefreshBase and read by reflection,
		// because no getter returns it.
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(p);
		if (up) l.onPullUpToRefresh(p); else l.onPullDownToRefresh(p);
	}

	static JSONObject info(String type, String title, String code, String content, JSONObject user) throws Exception {
		// The JSON body of nongye/addinfo: the type selects the list, the code the category, and
		// userid the poster.
		return new JSONObject().put("type", type).put("title", title).put("code", code).put("content", content)
				.put("userid", user.getString("userid"));
	}

	/** A multipart post as the app's MultipartRequest makes it: "entity" and one picture "file0". */
	static void postx(String path, JSONObject entity) throws Exception {
		// Parts are separated by "--XB" lines and the body ends with "--XB--"; the header block of
		// each part ends with an empty line.
		HttpURLConnection c = (HttpURLConnection) new URL(TestSupport.server().apiRoot() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XB");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--XB\r\nContent-Disposition: form-data; name=\"entity\"\r\n\r\n" + entity
					+ "\r\n--XB\r\nContent-Disposition: form-data; name=\"file0\"; filename=\"a.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes("UTF-8"));
			out.write(Files.readAllBytes(Paths.get(PNG)));
			out.write("\r\n--XB--\r\n".getBytes("UTF-8"));
		}
		// Reading the response sends the request, and HttpURLConnection throws on an error status,
		// so a refused post fails the caller.
		c.getInputStream().close();
	}

	/** Answers the category picker a screen started (request code 2) with the child CLSActivity returns. */
	static void pickCategory(Activity a, int group, int child) {
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		// Request code 2 marks the category picker, unlike the 100 used for the add screen.
		assertEquals(2, pick.requestCode);
		CLSActivity cls = start(CLSActivity.class, pick.intent);
		ExpandableListView el = (ExpandableListView) cls.findViewById(R.id.lv_cls);
		el.expandGroup(group);
		// Flat positions count the group rows: with only that group expanded, group 1, child 0
		// sits at 1 + 1 + 0 = 2.
		el.performItemClick(null, group + 1 + child, 0);
		assertTrue(cls.isFinishing());
		// CLSActivity's own result code and intent are passed back, so the caller handles exactly
		// what the picker set.
		shadowOf(a).receiveResult(pick.intent, shadowOf(cls).getResultCode(), shadowOf(cls).getResultIntent());
	}

	static void submit(NewActivity n) {
		n.findViewById(R.id.btn_submit).performClick();
		assertTrue(TestSupport.waitFor(n::isFinishing));
		assertEquals("发布成功,等待管理员审核", ShadowToast.getTextOfLatestToast());
		// Result code 600 is what the posting screen sets on success; the list screen that started
		// it receives it.
		assertEquals(600, shadowOf(n).getResultCode());
	}

	static String htmlOf(WebView web) {
		// The HTML last handed to loadDataWithBaseURL, in which the page builds its content.
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	// ------------------------------------------------------------ category picker

	@Test
	public void categoryPickerReturnsItsCodeAndNarrowsTheList() throws Exception {
		// Two type 3 posts under different codes, so narrowing by category has one row to keep and
		// one to drop.
		JSONObject u = TestSupport.register(uniq("cls"), 2, "1301");
		String veg = uniq("蔬菜帖"), pig = uniq("生猪帖");
		TestSupport.http("nongye/addinfo", info("3", veg, "0102", "正文", u).toString());
		TestSupport.http("nongye/addinfo", info("3", pig, "0201", "正文", u).toString());
		BriefActivity b = brief(tapTab(new FragmentLearn(), R.id.gv_modules, 2));
		assertTrue(find(list(b), veg) > 0 && find(list(b), pig) > 0);

		b.findViewById(R.id.btn_nav).performClick();
		// Group 0, child 1 is the vegetables category; the button takes its name and the list
		// reloads.
		pickCategory(b, 0, 1);
		assertEquals("蔬菜", ((TextView) b.findViewById(R.id.btn_nav)).getText().toString());
		assertTrue(TestSupport.waitFor(() -> loaded(b)));
		ListView lv = list(b);
		assertTrue(find(lv, veg) > 0);
		assertEquals(-1, find(lv, pig));
		// Every remaining row carries the chosen subject, not only the one this test posted.
		for (int i = 0; i < rows(lv); i++) {
			assertEquals("蔬菜", ((Map<?, ?>) lv.getItemAtPosition(i + 1)).get("SubjectName"));
		}

		// 学科 (all) gives code 0; a child's code has its first "1" turned into "0".
		CLSActivity all = start(CLSActivity.class, new Intent(b, CLSActivity.class));
		all.findViewById(R.id.lbl_all).performClick();
		// Choosing all returns result code 300 with code "0" and the generic subject name.
		assertEquals(300, shadowOf(all).getResultCode());
		assertEquals("0", shadowOf(all).getResultIntent().getStringExtra("c"));
		assertEquals("学科", shadowOf(all).getResultIntent().getStringExtra("n"));
		b.findViewById(R.id.btn_nav).performClick();
		pickCategory(b, 1, 0);
		assertEquals("生猪", ((TextView) b.findViewById(R.id.btn_nav)).getText().toString());
		// The chosen code is kept as the button's tag, here the pig category's 0201.
		assertEquals("0201", b.findViewById(R.id.btn_nav).getTag());
	}

	// ------------------------------------------------------------ lists

	/** Type 5 is posted only here, so this test knows its rows. */
	@Test
	public void listPagesOnPullUpOnlyWhenRowsCameAndReloadsOnPullDown() throws Exception {
		JSONObject u = TestSupport.register(uniq("page"), 2, "1301");
		String t = uniq("特色");
		// Twenty-three posts give one full page of twenty plus three more; the newest, -22, is
		// listed first.
		for (int i = 0; i < 23; i++) TestSupport.http("nongye/addinfo", info("5", t + "-" + i, "0101", "c", u).toString());
		Intent it = tapTab(new FragmentLearn(), R.id.gv_modules, 4);
		assertEquals("5", it.getStringExtra("type"));
		BriefActivity b = brief(it);
		assertEquals("特色农业", text(b, R.id.lbl_title_activity));
		ListView lv = list(b);
		assertEquals(20, rows(lv));
		View row = lv.getAdapter().getView(1, null, lv);
		assertEquals(t + "-22", text(row, R.id.lbl_title));
		assertEquals("粮食作物", text(row, R.id.lbl_naviname));
		assertEquals("农技站", text(row, R.id.lbl_org));
		// The organisation label has a right margin set by the row's layout.
		assertTrue(((LinearLayout.LayoutParams) row.findViewById(R.id.lbl_org).getLayoutParams()).rightMargin > 0);

		pull(b, true);
		// The first pull up fetches page 2 and appends its three rows.
		assertTrue(TestSupport.waitFor(() -> rows(lv) == 23));
		pull(b, true);
		// An empty page shows the no-more-data toast, keeps the rows and stops the refreshing
		// state.
		assertTrue(TestSupport.waitFor(() -> "已无更多数据".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(23, rows(lv));
		assertFalse(((PullToRefreshBase<?>) b.findViewById(R.id.lv_pull2refresh)).isRefreshing());
		// The empty page did not move the index: with 20 more rows, page 2 now holds the 3 oldest again.
		for (int i = 0; i < 20; i++) TestSupport.http("nongye/addinfo", info("5", t + "+" + i, "0101", "c", u).toString());
		pull(b, true);
		// Page 2 now returns the three oldest rows again, so 23 + 3 = 26.
		assertTrue(TestSupport.waitFor(() -> rows(lv) == 26));

		pull(b, false);
		// A pull down reloads page 0 alone, replacing the rows with the twenty newest, led by +19.
		assertTrue(TestSupport.waitFor(() -> rows(lv) == 20));
		assertEquals(t + "+19", ((Map<?, ?>) lv.getItemAtPosition(1)).get("title"));
	}

	@Test
	public void workTabNoticesHideAddAndCategoryAndAnEmptyListSaysSo() throws Exception {
		JSONObject u = TestSupport.signIn(uniq("work"), 2, "1301");
		String notice = uniq("通知");
		TestSupport.http("nongye/addinfo", info("10", notice, "", "明日开会", u).toString());
		// Work cell 0 lists type 10 notices, with neither an add button nor a category button.
		BriefActivity b = brief(tapTab(new FragmentWork(), R.id.gv_modules, 0));
		assertEquals(View.GONE, b.findViewById(R.id.btn_add).getVisibility());
		assertEquals(View.GONE, b.findViewById(R.id.btn_nav).getVisibility());
		Intent open = tap(b, list(b), find(list(b), notice));
		assertEquals(DetailActivity.class.getName(), open.getComponent().getClassName());
		// Tapping a notice opens DetailActivity with the row's positive numeric id.
		assertTrue(open.getLongExtra("id", 0) > 0);

		// Work cell 2 lists type 4 reports, which can be added but have no category button.
		BriefActivity report = brief(tapTab(new FragmentWork(), R.id.gv_modules, 2));
		assertEquals("4", report.getIntent().getStringExtra("type"));
		assertEquals(View.VISIBLE, report.findViewById(R.id.btn_add).getVisibility());
		assertEquals(View.GONE, report.findViewById(R.id.btn_nav).getVisibility());

		// Nothing posts type 11 (汇报总结).
		brief(tapTab(new FragmentWork(), R.id.gv_modules, 3));
		// An empty list shows the nothing-found toast once the load ends.
		assertTrue(TestSupport.waitFor(() -> "未能检索到数据".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void linkRowsOpenTheirOwnAddressAndSayingRowsDoNothing() throws Exception {
		JSONObject u = TestSupport.register(uniq("link"), 2, "1301");
		String a = uniq("链接A"), c = uniq("链接C");
		TestSupport.http("nongye/addinfo", info("9", a, "", "www.a.example", u).toString());
		TestSupport.http("nongye/addinfo", info("9", c, "", "https://c.example/x", u).toString());
		// Data cell 1 lists type 9 links, whose content is the address a tap opens.
		BriefActivity b = brief(tapTab(new FragmentData(), R.id.gv_modules, 1));
		ListView lv = list(b);
		assertEquals(a, text(lv.getAdapter().getView(find(lv, a), null, lv), R.id.lbl_title));
		assertEquals("http://www.a.example", tap(b, lv, find(lv, a)).getDataString());
		Intent open = tap(b, lv, find(lv, c));
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("https://c.example/x", open.getDataString());

		String saying = uniq("瑞雪兆丰年");
		TestSupport.http("nongye/addinfo", info("6", saying, "", "冀中", u).toString());
		// Learn cell 6 lists type 6 sayings: the row shows the region from content, and a tap
		// starts nothing.
		BriefActivity s = brief(tapTab(new FragmentLearn(), R.id.gv_modules, 6));
		View row = list(s).getAdapter().getView(find(list(s), saying), null, list(s));
		assertEquals(saying, text(row, R.id.lbl_title));
		assertEquals("冀中", text(row, R.id.lbl_region));
		assertNull(tap(s, list(s), find(list(s), saying)));
	}

	// ------------------------------------------------------------ detail, large picture

	@Test
	public void detailShowsTheInfoAndFetchesItsPictureOnlyOnce() throws Exception {
		JSONObject u = TestSupport.register(uniq("dtl"), 2, "1301");
		String title = uniq("处方");
		// The info is posted with one picture through multipart, so the detail page has an image
		// to fetch.
		postx("nongye/addinfox", info("8", title, "0301", "<p>防治方法</p>", u));
		BriefActivity b = brief(tapTab(new FragmentLearn(), R.id.gv_modules, 3));
		Intent open = tap(b, list(b), find(list(b), title));
		DetailActivity d = start(DetailActivity.class, open);
		WebView web = (WebView) d.findViewById(R.id.web_detail);
		assertTrue(TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		assertEquals(title, text(d, R.id.lbl_title));
		assertEquals(u.getString("ScholarName"), text(d, R.id.lbl_author));
		assertEquals("植物保护", text(d, R.id.lbl_catalog));
		assertEquals("农技站", text(d, R.id.lbl_org));
		assertEquals(app.BaseUrl_Local, shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		String html = htmlOf(web);
		assertTrue(html.contains("<p>防治方法</p>") && html.contains("function img_saved") && html.contains("color:#555555"));
		// On first load the picture appears as a loading.gif placeholder tagged with its data-id.
		Matcher m = Pattern.compile("data-id=\"(\\w+)\" src=\"loading.gif\"").matcher(html);
		assertTrue(m.find());
		String pic = m.group(1);
		// Once the picture is saved as <id>.png in FilesDir, the page is told through
		// javascript:img_saved(id), and FarmDAL records the picture for this info id.
		assertEquals("javascript:img_saved('" + pic + "')", shadowOf(web).getLastLoadedUrl());
		assertTrue(new File(app.FilesDir, pic + ".png").length() > 0);
		assertTrue(new FarmDAL(app).getImages(open.getLongExtra("id", 0) + "").contains(pic));

		DetailActivity again = start(DetailActivity.class, open);
		WebView web2 = (WebView) again.findViewById(R.id.web_detail);
		assertTrue(TestSupport.waitFor(() -> shadowOf(web2).getLastLoadDataWithBaseURL() != null));
		// A second visit embeds the saved file directly and calls img_saved no more, so the
		// picture is not fetched again.
		assertTrue(htmlOf(web2).contains("data-id=\"" + pic + "\" src=\"" + pic + ".png\""));
		TestSupport.idle(500);
		assertNull(shadowOf(web2).getLastLoadedUrl());
	}

	@Test
	public void largePictureShowsAFileUriOrAPlainPath() throws Exception {
		String name = uniq("big");
		File png = new File(app.FilesDir, name + ".png");
		Files.copy(Paths.get(PNG), png.toPath());
		DetailActivity d = start(DetailActivity.class, new Intent(app, DetailActivity.class).putExtra("id", 0L));
		WebView web = (WebView) d.findViewById(R.id.web_detail);
		((DetailActivity.JsBridge) shadowOf(web).getJavascriptInterface("detail")).showLargeImage(name);
		Intent big = shadowOf(d).getNextStartedActivity();
		// The name maps to <name>.png in FilesDir, passed as a file uri.
		assertEquals(Uri.fromFile(png).toString(), big.getStringExtra("img_uri"));
		// ImageActivity accepts a file uri or a plain path, and both decode to a bitmap of the
		// same width.
		for (Intent it : new Intent[] { big, new Intent(big).putExtra("img_uri", png.getPath()) }) {
			ImageView iv = (ImageView) start(ImageActivity.class, it).findViewById(R.id.img_large);
			assertEquals(48, ((BitmapDrawable) iv.getDrawable()).getBitmap().getWidth());
		}
	}

	// ------------------------------------------------------------ posting

	@Test
	public void postAsksForLoginThenValidatesAndSendsPicturesAsMultipart() throws Exception {
		BriefActivity b = brief(tapTab(new FragmentLearn(), R.id.gv_modules, 5));
		b.findViewById(R.id.btn_add).performClick();
		IntentForResult add = shadowOf(b).getNextStartedActivityForResult();
		// The add screen is started for result with code 100.
		assertEquals(100, add.requestCode);
		NewActivity n = start(NewActivity.class, add.intent);
		assertEquals("添加致富典型", text(n, R.id.lbl_title_activity));
		n.findViewById(R.id.btn_submit).performClick();
		// With no one signed in, submit sends the user to LoginActivity first.
		assertEquals(LoginActivity.class.getName(), shadowOf(n).getNextStartedActivity().getComponent().getClassName());

		JSONObject poster = TestSupport.signIn(uniq("poster"), 2, "1301");
		n.findViewById(R.id.btn_submit).performClick();
		// An empty form reports all three missing fields at once, joined by commas.
		assertEquals("标题不能为空,请选择分类,内容不能为空", ShadowToast.getTextOfLatestToast());
		String title = uniq("致富经");
		type(n, R.id.txt_title, title);
		type(n, R.id.txt_content, "养殖致富");
		n.findViewById(R.id.btn_submit).performClick();
		assertEquals("请选择分类", ShadowToast.getTextOfLatestToast());
		n.findViewById(R.id.txt_navnames).performClick();
		pickCategory(n, 2, 0);
		assertEquals("植物保护", text(n, R.id.txt_navnames));

		File png = new File(app.getCacheDir(), uniq("pick") + ".png");
		Files.copy(Paths.get(PNG), png.toPath());
		// Two picks are accepted; the third click only shows the two-picture limit, so no picker
		// result is read for it.
		for (int i = 0; i < 3; i++) {
			n.findViewById(R.id.btn_pickimg).performClick();
			if (i == 2) break;
			IntentForResult pick = shadowOf(n).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
			shadowOf(n).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		}
		assertEquals("最多加载两张图片", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ((LinearLayout) n.findViewById(R.id.pnl_images)).getChildCount());
		TestSupport.refusedForGoneAccount(n, poster);
		submit(n);

		pull(b, false);
		assertTrue(TestSupport.waitFor(() -> find(list(b), title) > 0));
		String id = (String) ((Map<?, ?>) list(b).getItemAtPosition(find(list(b), title))).get("id");
		JSONObject detail = new JSONObject(TestSupport.http("nongye/GetInfoById/" + id, null));
		assertEquals("植物保护", detail.getString("SubjectName"));
		// Splitting on the marker and subtracting one counts how many picture links the server
		// stored.
		assertEquals(2, detail.getString("images").split("ReadInfoPicture").length - 1);
	}

	/** Type 4 takes its code from the spinner and has no category tag; it posts as JSON. */
	@Test
	public void reportPostsTheSpinnerCode() throws Exception {
		JSONObject u = TestSupport.signIn(uniq("rpt"), 2, "1301");
		NewActivity n = start(NewActivity.class,
				new Intent(app, NewActivity.class).putExtra("type", "4").putExtra("type_name", "信息上报"));
		// Type 4 hides the category field and takes its code from the spinner.
		assertEquals(View.GONE, n.findViewById(R.id.txt_navnames).getVisibility());
		String title = uniq("灾情上报");
		type(n, R.id.txt_title, title);
		type(n, R.id.txt_content, "冰雹");
		((Spinner) n.findViewById(R.id.ddl_navi)).setSelection(1);
		submit(n);
		JSONArray rows = new JSONArray(TestSupport.http("nongye/GetInfoByType?Type=4", null));
		JSONObject row = null;
		for (int i = 0; i < rows.length(); i++) {
			if (rows.getJSONObject(i).getString("title").equals(title)) row = rows.getJSONObject(i);
		}
		assertNotNull(row);
		assertEquals("灾情", row.getString("SubjectName"));
		assertEquals(u.getString("ScholarName"), row.getString("username"));
	}

	// ------------------------------------------------------------ forum

	@Test
	public void forumTopicShowsRepliesWithPicturesAndTakesRepliesAndTopics() throws Exception {
		JSONObject u = TestSupport.signIn(uniq("bbs"), 2, "1301");
		String title = uniq("话题");
		// The topic's content holds markup, which the topic page must show escaped.
		TestSupport.http("bbs/post", new JSONObject().put("title", title).put("content", "请教<b>小麦</b>")
				.put("code", "0101").put("userid", u.getString("userid")).toString());
		BriefActivity b = brief(tapTab(new FragmentLearn(), R.id.gv_modules, 1));
		Intent open = tap(b, list(b), find(list(b), title));
		String guid = open.getStringExtra("guid");
		assertEquals(title, open.getStringExtra("topic_title"));
		// The picture reply names the topic through its title field, set to the topic's guid.
		postx("bbs/replyx", new JSONObject().put("title", guid).put("content", "看图").put("userid", u.getString("userid")));

		TopicActivity t = start(TopicActivity.class, open);
		assertEquals(title, text(t, R.id.lbl_topic_title));
		WebView web = (WebView) t.findViewById(R.id.web_topic);
		assertTrue(TestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null));
		String html = htmlOf(web);
		assertTrue(html.contains("请教&lt;b&gt;小麦&lt;/b&gt;") && html.contains("看图") && html.contains("function img_saved"));
		Matcher m = Pattern.compile("data-id=\"(\\w+)\" src=\"loading.gif\"").matcher(html);
		assertTrue(m.find());
		assertTrue(new File(app.FilesDir, m.group(1) + ".png").length() > 0);
		// The reply's picture is saved as <id>.png, and FarmDAL records it under the topic guid
		// with "q".
		assertTrue(new FarmDAL(app).getImages(guid, "q").contains(m.group(1)));

		t.findViewById(R.id.btn_reply).performClick();
		NewActivity r = start(NewActivity.class, shadowOf(t).getNextStartedActivity());
		assertEquals("回帖", text(r, R.id.lbl_title_activity));
		// The reply screen hides the title panel, since a reply has no title of its own.
		assertEquals(View.GONE, r.findViewById(R.id.pnl_title).getVisibility());
		type(r, R.id.txt_content, "同问");
		submit(r);
		JSONArray posts = new JSONArray(TestSupport.http("bbs/get/" + guid, null));
		// Three posts: the topic, the picture reply and the reply just sent, in that order.
		assertEquals(3, posts.length());
		assertEquals("同问", posts.getJSONObject(2).getString("content"));

		b.findViewById(R.id.btn_add).performClick();
		NewActivity p = start(NewActivity.class, shadowOf(b).getNextStartedActivityForResult().intent);
		assertEquals("发帖", text(p, R.id.lbl_title_activity));
		String mine = uniq("新话题");
		type(p, R.id.txt_title, mine);
		type(p, R.id.txt_content, "玉米");
		p.findViewById(R.id.txt_navnames).performClick();
		pickCategory(p, 0, 0);
		submit(p);
		pull(b, false);
		assertTrue(TestSupport.waitFor(() -> find(list(b), mine) > 0));
	}

	// ------------------------------------------------------------ feedback, 更多/其他

	@Test
	public void feedbackOpensFromWorkAndMoreAndNeedsContent() throws Exception {
		TestSupport.signIn(uniq("fb"), 2, "1301");
		// Row 1 of the more tab and cell 4 of the work tab both open FeedbackActivity.
		assertEquals(FeedbackActivity.class.getName(),
				tapTab(new FragmentMore(), R.id.lv_setting, 1).getComponent().getClassName());
		FeedbackActivity f = start(FeedbackActivity.class, tapTab(new FragmentWork(), R.id.gv_modules, 4));
		f.findViewById(R.id.btn_submit).performClick();
		// Empty content is refused locally with a toast before anything is sent.
		assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
		type(f, R.id.txt_content, "希望增加视频");
		f.findViewById(R.id.btn_submit).performClick();
		assertTrue(TestSupport.waitFor(() -> "发送成功,感谢您的反馈".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void helpIntroAndPricePagesOpen() {
		HelpActivity h = start(HelpActivity.class, tapTab(new FragmentMore(), R.id.lv_setting, 2));
		assertEquals("使用指南", text(h, R.id.lbl_title_activity));
		// Each page loads its content through loadDataWithBaseURL; the intro page's text starts
		// with the platform's name.
		assertFalse(htmlOf((WebView) h.findViewById(R.id.web_detail)).isEmpty());
		IntroActivity i = start(IntroActivity.class, new Intent(app, IntroActivity.class));
		assertEquals("平台介绍", text(i, R.id.lbl_title_activity));
		assertTrue(htmlOf((WebView) i.findViewById(R.id.web_detail)).startsWith("智慧农民云平台"));
		// Data cell 0 opens the price page outside the app with ACTION_VIEW rather than an in-app
		// screen.
		Intent price = tapTab(new FragmentData(), R.id.gv_modules, 0);
		assertEquals(Intent.ACTION_VIEW, price.getAction());
		assertEquals("http://www.heagri.gov.cn/hbagri/jghq.jsp", price.getDataString());
	}
}
