/*
 * Robolectric tests that drive the consult screens against the server that TestSupport talks to.
 * Each test registers or signs in users, boots the app, then clicks through the expert lists,
 * consult sending, replies, video downloads, VoIP calls and the camera preview. The static helpers
 * find a ListFragment by its api_url argument, find rows by ScholarName, and fake a video capture
 * by writing bytes into the file named in EXTRA_OUTPUT. Asynchronous results are polled with
 * waitFor. Tests share FarmApp.User, switched with Logined, and files under the pictures
 * directory, so a user switch must come before the screen that reads it is built.
 */
package com.drarorel.hebeifarm.consult;

import static com.drarorel.hebeifarm.TestSupport.text;
import static com.drarorel.hebeifarm.TestSupport.uniq;
import static com.drarorel.hebeifarm.TestSupport.boot;
import static com.drarorel.hebeifarm.TestSupport.http;
import static com.drarorel.hebeifarm.TestSupport.idle;
import static com.drarorel.hebeifarm.TestSupport.register;
import static com.drarorel.hebeifarm.TestSupport.signIn;
import static com.drarorel.hebeifarm.TestSupport.started;
import static com.drarorel.hebeifarm.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarorel.hebeifarm.Config;
import com.drarorel.hebeifarm.FarmApp;
import com.drarorel.hebeifarm.R;
import com.drarorel.hebeifarm.controller.BriefActivity;
import com.drarorel.hebeifarm.controller.FragmentLearn;
import com.drarorel.hebeifarm.controller.ListFragment;
import com.drarorel.hebeifarm.controller.LoginActivity;
import com.drarorel.hebeifarm.controller.MainActivity;
import com.drarorel.hebeifarm.controller.consult.ExpertActivity;
import com.drarorel.hebeifarm.controller.consult.ExpertsActivity;
import com.drarorel.hebeifarm.controller.consult.NewActivity;
import com.drarorel.hebeifarm.controller.consult.TopicActivity;
import com.drarorel.hebeifarm.controller.consult.VideoTalkActivity;
import com.drarorel.hebeifarm.ytx.VideoActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Experts, their detail, consults with videos and replies, video calls, camera. */
@RunWith(RobolectricTestRunner.class)
public class ConsultTest {
	/**
	 * Passed as the last argument of register and signIn; each test picks the constant whose tab
	 * or region it checks.
	 */
	static final String PROV = "130000", CITY = "130100", COUNTY = "130123"; // "103" dropped, as LocationActivity does

	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(Intent it) throws Exception {
		// The class comes from the intent's component, so only explicit intents work here; an
		// implicit one has a null component.
		Class<T> c = (Class<T>) Class.forName(it.getComponent().getClassName());
		// setup() takes the activity through create, start and resume, so its views exist and its
		// first requests have started.
		return Robolectric.buildActivity(c, it).setup().get();
	}

	static ListFragment list(FragmentActivity a, String urlPart) {
		// Only fragments already attached are seen, so this returns null until the pager has built
		// that tab; callers poll it.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Matches the first ListFragment whose api_url argument contains urlPart; each
			// ListFragment is assumed to carry arguments.
			if (f instanceof ListFragment && f.getArguments().getString("api_url").contains(urlPart))
				return (ListFragment) f;
		}
		return null;
	}

	static ListView listView(ListFragment f) {
		return ((PullToRefreshListView) f.getView().findViewById(R.id.lv_pull2refresh)).getRefreshableView();
	}

	/**
	 * The index is into the fragment's item list, which has no header row; the result is -1 when
	 * no item matches.
	 */
	static int indexOf(ListFragment f, String key, String value) {
		List<HashMap<String, String>> items = f.getItems();
		for (int i = 0; i < items.size(); i++) {
			// Calling equals on value means an item with no such key simply does not match.
			if (value.equals(items.get(i).get(key))) return i;
		}
		return -1;
	}

	/** The tab of that level, once its rows hold the expert named. */
	static ListFragment tab(ExpertsActivity a, int page, String level, String name) throws Exception {
		((ViewPager) a.findViewById(R.id.vw_pager)).setCurrentItem(page);
		// The level is matched in its URL-encoded utf-8 form, as it appears inside api_url.
		String part = "level=" + URLEncoder.encode(level, "utf-8");
		// Both conditions are polled together, because the fragment appears before its rows have
		// loaded.
		assertTrue(waitFor(() -> list(a, part) != null && indexOf(list(a, part), "ScholarName", name) >= 0));
		return list(a, part);
	}

	/** The expert's row, as the list shows it (the list's header row comes first). */
	static View row(ListFragment f, String name) {
		ListView lv = listView(f);
		// Position is the item index plus one: an expert at item 0 is built from adapter position
		// 1. A null convertView makes the adapter build a fresh row.
		return lv.getAdapter().getView(indexOf(f, "ScholarName", name) + 1, null, lv);
	}

	static String name(JSONObject user) throws Exception {
		return user.getString("ScholarName");
	}

	/** The host has no media scanner, which starting a capture intent calls: this one keeps the file's uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String path, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
			return out;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Records a video as the camera app would: into the file NewActivity names. */
	static byte[] record(NewActivity a) throws Exception {
		// A uniq payload lets later byte comparisons prove that a downloaded file is this
		// recording and no other.
		byte[] video = ("video " + uniq("v")).getBytes();
		ShadowActivity.IntentForResult r = capture(a, video);
		// The result carries no data intent, so NewActivity has to rely on the output uri it chose
		// when starting the capture.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		// The label shows the uri NewActivity put in EXTRA_OUTPUT, so a match shows that the
		// chosen file is the one kept.
		assertEquals(output(r).toString(), text(a, R.id.lbl_video_uri));
		assertEquals(View.GONE, a.findViewById(R.id.btn_video_record).getVisibility()); // playing
		return video;
	}

	/** Starts the recording and writes video where the camera app would: the file NewActivity names. */
	static ShadowActivity.IntentForResult capture(NewActivity a, byte[] video) throws Exception {
		// The provider must exist before the click, because starting the capture intent calls it.
		Robolectric.setupContentProvider(MediaScanner.class, "media");
		a.findViewById(R.id.btn_video_record).performClick();
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, r.intent.getAction());
		// The bytes are written before any result is delivered, as a camera app would; mkdirs
		// covers a pictures directory that does not exist yet on the host.
		File f = new File(output(r).getPath());
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), video);
		return r;
	}

	static Uri output(ShadowActivity.IntentForResult capture) {
		return (Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	static void sendAndWait(NewActivity a, String done) {
		Button b = (Button) a.findViewById(R.id.btn_submit);
		b.performClick();
		// The waitFor result is asserted, so a send that never reaches the done text fails the
		// test rather than passing silently.
		assertTrue(waitFor(() -> b.getText().toString().equals(done)));
	}

	static String lastGuid(JSONObject user) throws Exception {
		// Reads page 0 of the user's consults straight from the server, bypassing the UI.
		JSONArray rows = new JSONArray(http("expert/consults?uid=" + user.getString("userid") + "&pageIndex=0", null));
		// Row 0 is taken as the consult just sent, so callers use this right after sendAndWait.
		return rows.getJSONObject(0).getString("guid");
	}

	static TopicActivity topic(String guid) throws Exception {
		TopicActivity t = Robolectric.buildActivity(TopicActivity.class,
				new Intent().putExtra("guid", guid)).setup().get();
		// A non-empty reply label shows that the topic's details have arrived and been bound.
		assertTrue(waitFor(() -> text(t, R.id.lbl_info_reply).length() > 0));
		return t;
	}

	@Test
	public void expertsOpenFromTheGridByLevelWithTheirRowButtons() throws Exception {
		// The experts are registered at the three levels before boot, in the same order as the
		// tabs: province, city, county.
		JSONObject[] experts = { register(uniq("zjs"), 4, PROV), register(uniq("zjc"), 4, CITY),
				register(uniq("zjx"), 4, COUNTY) };
		boot();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Fragment learn = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FragmentLearn) learn = f;
		GridView gv = (GridView) learn.getView().findViewById(R.id.gv_modules);
		// Grid cell 0 is the experts module; while no one is signed in it shows a login prompt
		// dialog instead of opening.
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		idle(100);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请先登录", shadowOf(dlg).getTitle().toString());
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		// The dialog's positive button leads to LoginActivity.
		started(main, LoginActivity.class);

		signIn(uniq("nh"), 5, COUNTY);
		// Once signed in, the same grid cell opens ExpertsActivity.
		gv.performItemClick(gv.getAdapter().getView(0, null, gv), 0, 0);
		ExpertsActivity a = open(started(main, ExpertsActivity.class));
		RadioGroup rg = (RadioGroup) a.findViewById(R.id.rg);
		ViewPager pager = (ViewPager) a.findViewById(R.id.vw_pager);
		// The radio group and the pager stay in step both ways: a radio click moves the pager, and
		// a page change checks the matching radio.
		assertTrue(((RadioButton) rg.getChildAt(0)).isChecked());
		rg.getChildAt(2).performClick();
		assertEquals(2, pager.getCurrentItem());
		pager.setCurrentItem(1);
		assertTrue(((RadioButton) rg.getChildAt(1)).isChecked());
		String[] levels = { "省", "市", "县" };
		ListFragment f = null;
		// Each tab holds only the expert of its own level; the other two must be absent from it.
		for (int i = 0; i < 3; i++) {
			f = tab(a, i, levels[i], name(experts[i]));
			for (int j = 0; j < 3; j++)
				if (j != i) assertEquals(-1, indexOf(f, "ScholarName", name(experts[j])));
		}

		JSONObject e = experts[2];
		// A pull up asks for the next page, so no expert is listed twice.
		String n = name(e);
		// f is now the county tab left over from the loop. Request asks for the next page, so a
		// second copy of the expert would show up as a count of two.
		f.Request();
		idle(500);
		assertEquals(1, f.getItems().stream().filter(m -> n.equals(m.get("ScholarName"))).count());
		View row = row(f, name(e));
		// The three row buttons act on the expert's number and id: dial, send a message, and open
		// a question with expertid set to the expert's userid.
		row.findViewById(R.id.btn_tel).performClick();
		Intent it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, it.getAction());
		assertEquals("tel:13900000000", it.getDataString());
		row.findViewById(R.id.btn_mms).performClick();
		it = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, it.getAction());
		assertEquals("smsto://13900000000", it.getDataString());
		row.findViewById(R.id.btn_mic).performClick();
		assertEquals(e.getString("userid"), started(a, NewActivity.class).getStringExtra("expertid"));
		a.findViewById(R.id.btn_consult_list).performClick();
		assertEquals("consult", started(a, BriefActivity.class).getStringExtra("type"));

		// The row opens the expert's twelve labelled fields.
		int pos = indexOf(f, "ScholarName", name(e)) + 1;
		listView(f).performItemClick(row, pos, 0);
		ExpertActivity d = open(started(a, ExpertActivity.class));
		assertEquals(name(e), text(d, R.id.lbl_title_activity));
		ListView lv = (ListView) d.findViewById(R.id.lv_info);
		assertTrue(waitFor(() -> lv.getAdapter() != null));
		// Twelve label/value rows; item 1 holds the phone number and item 2 the organisation.
		assertEquals(12, lv.getAdapter().getCount());
		Map<?, ?> tel = (Map<?, ?>) lv.getAdapter().getItem(1);
		assertEquals("电话:", tel.get("key"));
		assertEquals("13900000000", tel.get("val"));
		assertEquals("农技站", ((Map<?, ?>) lv.getAdapter().getItem(2)).get("val"));
	}

	@Test
	public void videoButtonChecksBothVoipAccounts() throws Exception {
		JSONObject e = register(uniq("zj"), 4, PROV);
		FarmApp app = boot();
		ExpertsActivity a = Robolectric.buildActivity(ExpertsActivity.class).setup().get();
		View row = row(tab(a, 0, "省", name(e)), name(e));
		View video = row.findViewById(R.id.btn_video);
		video.performClick();
		assertEquals("您尚未登录", ShadowToast.getTextOfLatestToast());

		JSONObject me = signIn(uniq("nh"), 5, PROV);
		// A copy is edited, so removing voip_id leaves me intact for the later steps.
		app.User = new JSONObject(me.toString());
		app.User.remove("voip_id");
		video.performClick();
		assertEquals("您尚未注册视频通话账号", ShadowToast.getTextOfLatestToast());

		app.User = me;
		@SuppressWarnings("unchecked")
		HashMap<String, String> entry = (HashMap<String, String>) row.getTag();
		for (String none : new String[] { "null", "" }) {
			entry.put("voip_id", none);
			video.performClick();
			assertEquals("对方尚未开通视频通话账号", ShadowToast.getTextOfLatestToast());
		}
		entry.put("voip_id", e.getString("voip_id"));

		// Signing in as the expert makes the caller and the callee the same account.
		app.Logined(e);
		video.performClick();
		assertEquals("您不能与自己视频通话", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void videoCallRingsTheExpertAndHangsUp() throws Exception {
		JSONObject e = register(uniq("zj"), 4, PROV);
		signIn(uniq("nh"), 5, PROV);
		boot(); // starts the VoIP SDK for the saved user
		ExpertsActivity a = Robolectric.buildActivity(ExpertsActivity.class).setup().get();
		row(tab(a, 0, "省", name(e)), name(e)).findViewById(R.id.btn_video).performClick();
		Intent it = started(a, VideoActivity.class);
		// VoIPInput carries the callee's voip_id taken from the row.
		assertEquals(e.getString("voip_id"), it.getStringExtra("VoIPInput"));
		VideoActivity v = open(it);
		assertEquals(name(e), text(v, R.id.layout_callin_name));
		assertTrue(waitFor(() -> text(v, R.id.call_status).equals("等待对方接听...")));
		v.findViewById(R.id.video_stop).performClick();
		// Stopping the call finishes the activity and leaves the ended status on screen.
		assertTrue(waitFor(() -> v.isFinishing()));
		assertEquals("通话结束", text(v, R.id.call_status));
	}

	@Test
	public void farmerAsksExpertRepliesAndFarmerSeesTheReply() throws Exception {
		JSONObject e = register(uniq("zj"), 4, COUNTY);
		JSONObject farmer = signIn(uniq("nh"), 5, COUNTY);
		FarmApp app = boot();
		ExpertsActivity a = Robolectric.buildActivity(ExpertsActivity.class).setup().get();
		row(tab(a, 2, "县", name(e)), name(e)).findViewById(R.id.btn_mic).performClick();
		NewActivity ask = open(started(a, NewActivity.class));
		byte[] video = record(ask);
		Button send = (Button) ask.findViewById(R.id.btn_submit);
		send.performClick();
		// The button text changes at once, before the upload ends; after success the button stays
		// disabled, so a second tap cannot send again.
		assertEquals("正在发送...", send.getText().toString());
		assertTrue(waitFor(() -> send.getText().toString().equals("发送成功")));
		assertFalse(send.isEnabled());

		// The consult list and the topic, unanswered.
		a.findViewById(R.id.btn_consult_list).performClick();
		BriefActivity brief = open(started(a, BriefActivity.class));
		assertTrue(waitFor(() -> list(brief, "expert/consults") != null
				&& list(brief, "expert/consults").getItems().size() > 0));
		ListFragment f = list(brief, "expert/consults");
		assertEquals(name(e), f.getItems().get(0).get("expertname"));
		// Position 1 is the first row after the header, the newest consult.
		listView(f).performItemClick(null, 1, 0);
		Intent it = started(brief, TopicActivity.class);
		String guid = it.getStringExtra("guid");
		File pictures = new File(Uri.parse(text(ask, R.id.lbl_video_uri)).getPath()).getParentFile();
		File local = new File(pictures, "VIDEO_" + guid + "a.mp4");
		assertTrue(local.exists()); // the upload renamed the recording after the server's id
		assertTrue(local.delete()); // as on another phone: the video must be fetched

		TopicActivity t = topic(guid);
		assertTrue(text(t, R.id.lbl_info_ask).startsWith(name(farmer) + "向" + name(e) + "咨询 ("));
		assertEquals("专家尚未回复", text(t, R.id.lbl_info_reply));
		// The reply button is hidden for the farmer, who asked.
		assertEquals(View.GONE, t.findViewById(R.id.btn_reply).getVisibility());

		// The expert replies with text only.
		app.Logined(e);
		// A fresh TopicActivity is built after Logined, because each screen reads the current user
		// when it opens.
		TopicActivity te = topic(guid);
		te.findViewById(R.id.btn_reply).performClick();
		NewActivity reply = open(started(te, NewActivity.class));
		((EditText) reply.findViewById(R.id.txt_content)).setText("多浇水");
		reply.findViewById(R.id.btn_submit).performClick();
		assertTrue(waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast())));

		// The farmer sees the reply and fetches the question's video.
		app.Logined(farmer);
		TopicActivity t2 = topic(guid);
		assertEquals("专家(" + name(e) + ")已回复:", text(t2, R.id.lbl_info_reply));
		assertEquals("多浇水", text(t2, R.id.lbl_content));
		// The reply video panel stays hidden, since the reply has no video.
		assertEquals(View.GONE, t2.findViewById(R.id.pnl_video_r).getVisibility());
		// The "a" download writes to VIDEO_<guid>a.mp4 in the pictures directory and shows
		// progress until it reaches 100.
		t2.findViewById(R.id.btn_video_d_a).performClick();
		assertEquals(View.VISIBLE, t2.findViewById(R.id.pgb_down).getVisibility());
		assertTrue(waitFor(() -> text(t2, R.id.btn_video_d_a).equals("播放视频")));
		assertEquals(100, ((ProgressBar) t2.findViewById(R.id.pgb_down)).getProgress());
		assertArrayEquals(video, Files.readAllBytes(local.toPath()));
	}

	@Test
	public void newActivitySendsQuestionsAndVideoReplies() throws Exception {
		JSONObject e = register(uniq("zj"), 4, CITY);
		JSONObject farmer = signIn(uniq("nh"), 5, CITY);
		FarmApp app = boot();
		Intent ask = new Intent(app, NewActivity.class).putExtra("expertid", e.getString("userid"));
		NewActivity none = open(ask);
		none.findViewById(R.id.btn_submit).performClick();
		// Submitting with no recording is refused locally with a toast, and nothing is sent.
		assertEquals("未能确定视频文件", ShadowToast.getTextOfLatestToast());

		// The screen is recreated while the camera app records; the server then refuses an expert
		// it no longer has, and that is what the user is told.
		ActivityController<NewActivity> c = Robolectric.buildActivity(NewActivity.class,
				new Intent(ask).putExtra("expertid", "0")).setup();
		ShadowActivity.IntentForResult capture = capture(c.get(), "video".getBytes());
		c.recreate();
		// The result reaches the recreated instance by request code, so the output uri has to
		// survive the recreation.
		shadowOf(c.get()).callOnActivityResult(capture.requestCode, Activity.RESULT_OK, null);
		assertEquals(output(capture).toString(), text(c.get(), R.id.lbl_video_uri));
		c.get().findViewById(R.id.btn_submit).performClick();
		assertTrue(waitFor(() -> "发送失败:用户不存在".equals(ShadowToast.getTextOfLatestToast())));

		NewActivity q = open(ask);
		record(q);
		sendAndWait(q, "发送成功");
		String guid = lastGuid(farmer);

		app.Logined(e);
		// Opened with guid instead of expertid, the screen acts as a reply and shows the text
		// field.
		NewActivity r = open(new Intent(app, NewActivity.class).putExtra("guid", guid));
		assertEquals(View.VISIBLE, r.findViewById(R.id.txt_content).getVisibility());
		((EditText) r.findViewById(R.id.txt_content)).setText("追施氮肥");
		byte[] video = record(r);
		sendAndWait(r, "发送成功");

		app.Logined(farmer);
		TopicActivity t = topic(guid);
		assertEquals(View.VISIBLE, t.findViewById(R.id.pnl_video_r).getVisibility());
		assertEquals("追施氮肥", text(t, R.id.lbl_content));
		// The reply's recording was renamed to the name the topic keeps its reply video under.
		assertEquals("播放视频", text(t, R.id.btn_video_d_r));
		File local = new File(Uri.parse(text(r, R.id.lbl_video_uri)).getPath());
		// Deleting the reply video forces the next topic screen to download it.
		new File(local.getParent(), "VIDEO_" + guid + "r.mp4").delete();
		TopicActivity t2 = topic(guid);
		t2.findViewById(R.id.btn_video_d_r).performClick();
		assertTrue(waitFor(() -> text(t2, R.id.btn_video_d_r).equals("播放视频")));
		assertArrayEquals(video, Files.readAllBytes(new File(local.getParent(), "VIDEO_" + guid + "r.mp4").toPath()));
	}

	/** A download cut off midway (the connection is reset) leaves no video that a later visit would play. */
	@Test
	public void cutOffDownloadIsNotKeptAsTheVideo() throws Exception {
		boot();
		// Port 0 takes a free port on loopback; a backlog of 1 is enough for the single download.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread cut = new Thread(() -> {
			try (Socket s = ss.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				while (!in.readLine().isEmpty()) ;
				s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n0123456789".getBytes());
				s.getOutputStream().flush();
				Thread.sleep(200);
				// A linger of zero makes the close send a reset instead of an orderly end, cutting
				// the download off.
				s.setSoLinger(true, 0);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		cut.start();
		String down = Config.API_CONSULT_DOWN;
		// The static URL is replaced so the download hits the fake server; it is restored in
		// finally so later tests see the real one.
		Config.API_CONSULT_DOWN = "http://127.0.0.1:" + ss.getLocalPort() + "/GetVideo?guid=%s&flag=%s";
		try {
			String guid = uniq("cut");
			TopicActivity t = Robolectric.buildActivity(TopicActivity.class, new Intent().putExtra("guid", guid)).setup().get();
			t.findViewById(R.id.btn_video_d_a).performClick();
			// Waits up to five seconds for the server thread, then idles so the app can handle the
			// failure.
			cut.join(5000);
			idle(500);
			File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			assertFalse(new File(pictures, "VIDEO_" + guid + "a.mp4").exists());
		} finally {
			Config.API_CONSULT_DOWN = down;
			ss.close();
		}
	}

	@Test
	public void videoTalkPreviewsOnASquareAndTogglesCameras() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);
		boot();
		VideoTalkActivity v = Robolectric.buildActivity(VideoTalkActivity.class).setup().get();
		SurfaceView sv = (SurfaceView) v.findViewById(R.id.surfaceView1);
		SurfaceHolder holder = sv.getHolder();
		// Nothing drives a real surface here, so each registered callback is called by hand with a
		// square size.
		for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(holder);
			cb.surfaceChanged(holder, 0, 720, 720);
		}
		// The view is laid out as a square, matching the 720 by 720 surface.
		assertEquals(sv.getLayoutParams().width, sv.getLayoutParams().height);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		v.findViewById(R.id.btn_toggle).performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		v.findViewById(R.id.btn_toggle).performClick();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		ShadowCamera.clearCameraInfo();
	}
}
