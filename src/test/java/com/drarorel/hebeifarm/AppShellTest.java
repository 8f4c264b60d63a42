/*
 * Starts the app end to end under Robolectric against the stub API server. BootActivity is built
 * first; the test waits for its version check and its hand-over, and takes the MainActivity intent
 * it started. MainActivity is then built from that same intent. The tests check the preset files
 * and table, the five footer tabs kept in step with the pager, and the update dialog. They also
 * check the 更多 tab's update check and help entry. The server is static and outlives each test, so
 * its version is reset after every test.
 */
package com.drarorel.hebeifarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.drarorel.hebeifarm.controller.BootActivity;
import com.drarorel.hebeifarm.controller.MainActivity;
import com.drarorel.hebeifarm.controller.more.HelpActivity;
import com.drarorel.hebeifarm.widget.Footer;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start and update, through BootActivity and MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

	/**
	 * The newer-version test sets version 99 on the shared server; resetting to version 1 keeps
	 * later tests from being offered an update.
	 */
	@After
	public void noNewVersion() {
		TestSupport.server().setVersion(1, "", "");
	}

	/** BootActivity initialises the app and hands on to MainActivity. */
	MainActivity start(boolean newVersion) {
		// The server must start first, so api.root is set before anything in the app reads the API
		// root.
		TestSupport.server();
		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		if (newVersion) {
			// With a newer version, waits up to 10 s for the version check to fill VER_NEW;
			// otherwise it only runs the looper for 500 ms.
			assertTrue(TestSupport.waitFor(() -> FarmApp.getInstance().VER_NEW != null));
		} else {
			TestSupport.idle(500);
		}
		// Advances the looper clock by 1 s so work BootActivity posted with a delay, such as
		// starting the next screen, runs before its started intent is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = TestSupport.started(boot, MainActivity.class);
		assertTrue(boot.isFinishing());
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	@Test
	public void startShowsFiveTabsInStepWithThePager() {
		MainActivity main = start(false);
		FarmApp app = FarmApp.getInstance();
		// initApp must have copied these assets into FilesDir, loaded the preset rows of kind 10
		// into cls, and set PresetHandled.
		assertTrue(new File(app.FilesDir, "zepto.min.js").length() > 0);
		assertTrue(new File(app.FilesDir, "loading.gif").length() > 0);
		assertTrue(new FarmDAL(app).getTable("select * from cls where kind=10").size() > 0);
		assertTrue(app.getSharedPreferences().getBoolean("PresetHandled", false));

		RadioGroup rg = (RadioGroup) main.findViewById(R.id.rg_footer);
		ViewPager pager = (ViewPager) main.findViewById(R.id.vw_pager);
		String[] titles = { "推广服务", "工作管理", "其他", "个人中心", "更多" };
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((RadioButton) rg.getChildAt(i)).getText().toString());
		}
		assertTrue(((RadioButton) rg.getChildAt(0)).isChecked());
		assertEquals(R.drawable.ic_tab_learn_on, iconOf(rg, 0));

		// Tab to pager: clicking radio 3 moves the pager to page 3 and swaps the two icons between
		// the old tab and the new one.
		rg.getChildAt(3).performClick();
		assertEquals(3, pager.getCurrentItem());
		assertEquals(R.drawable.ic_tab_my_on, iconOf(rg, 3));
		assertEquals(R.drawable.ic_tab_learn, iconOf(rg, 0));

		// Pager to tab: idling lets the page-change callback check radio 1 and update the icons.
		pager.setCurrentItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(((RadioButton) rg.getChildAt(1)).isChecked());
		assertEquals(R.drawable.ic_tab_work_on, iconOf(rg, 1));
		assertEquals(R.drawable.ic_tab_my, iconOf(rg, 3));
	}

	@Test
	public void footerTabOpensTheScreenItsTagNames() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A Footer built on its own, with null attributes, is enough for its first tab to start
		// MainActivity.
		Footer footer = new Footer(host, null);
		((RadioGroup) footer.getChildAt(0)).getChildAt(0).performClick();
		TestSupport.started(host, MainActivity.class);
	}

	int iconOf(RadioGroup rg, int i) {
		// Index 1 of getCompoundDrawables is the top drawable, the order being left, top, right,
		// bottom; the shadow reports the resource id it was inflated from.
		return shadowOf(((RadioButton) rg.getChildAt(i)).getCompoundDrawables()[1]).getCreatedFromResId();
	}

	@Test
	public void newerVersionIsOfferedAndOpensTheDownload() {
		TestSupport.server().setVersion(99, "修正错误", "http://127.0.0.1/hbnj.apk");
		MainActivity main = start(true);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(dialog);
		assertEquals("发现先版本", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("修正错误"));
		// The positive button must start an ACTION_VIEW intent on the download URL the server
		// gave.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/hbnj.apk", view.getDataString());
	}

	@Test
	public void moreTabChecksForUpdatesAndOpensHelp() {
		TestSupport.server().setVersion(1, "", "");
		MainActivity main = start(false);
		assertNull(FarmApp.getInstance().VER_NEW);
		assertNull(ShadowDialog.getLatestDialog());
		((RadioGroup) main.findViewById(R.id.rg_footer)).getChildAt(4).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = (ListView) main.findViewById(R.id.lv_setting);
		// Row 0 of the settings list checks for updates; with server version 1 it toasts that the
		// app is current. Row 2 opens HelpActivity.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
		lv.performItemClick(lv.getChildAt(2), 2, 2);
		assertEquals(HelpActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
