/*
 * Command-line start of the app without a device. It starts the stub API server on a fixed or
 * given port and publishes its root in api.root. It then runs Host through JUnitCore under
 * Robolectric. Host launches the manifest's launcher activity, follows the intent it starts, and
 * prints the class names started, the title and each footer tab.
 */
package com.drarorel.hebeifarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import apistub.ApiServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The start command: the stub API server on 127.0.0.1, then the manifest's launcher activity
 * under Robolectric as the Android host, printing what the screens show.
 */
public class Launcher {
	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// The port comes from the system property port, default 8014.
		ApiServer server = ApiServer.start(Integer.getInteger("port", 8014), "src/main/assets/hebeifarm.pdf");
		System.setProperty("api.root", server.apiRoot());
		System.out.println("API server: " + server.apiRoot());
		// Failure traces are printed, and the exit code is 0 only when the single launch test
		// passed.
		Result result = JUnitCore.runClasses(Host.class);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void launch() throws Exception {
			Context cxt = RuntimeEnvironment.getApplication();
			Intent intent = cxt.getPackageManager().getLaunchIntentForPackage(cxt.getPackageName());
			Activity boot = start(intent);
			// Runs 1 s of posted work so the launcher activity has started its successor before
			// that intent is read.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
			Activity main = start(Shadows.shadowOf(boot).getNextStartedActivity());
			// The real sleep gives the network answers time to arrive, and the idle then delivers
			// them on the main looper.
			Thread.sleep(500);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			System.out.println("页面: " + ((TextView) main.findViewById(R.id.lbl_title_activity)).getText());
			ViewGroup tabs = (ViewGroup) main.findViewById(R.id.rg_footer);
			for (int i = 0; i < tabs.getChildCount(); i++) {
				System.out.println("标签: " + ((TextView) tabs.getChildAt(i)).getText());
			}
		}

		@SuppressWarnings("unchecked")
		Activity start(Intent intent) throws Exception {
			String name = intent.getComponent().getClassName();
			System.out.println("启动: " + name);
			// The class comes from the intent's component name, so any activity named by an
			// explicit intent can be built; the unchecked cast is needed because Class.forName
			// returns Class<?>.
			return Robolectric.buildActivity((Class<Activity>) Class.forName(name), intent).setup().get();
		}
	}
}
