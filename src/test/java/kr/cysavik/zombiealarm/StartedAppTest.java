package kr.cysavik.zombiealarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does: Robolectric creates the manifest's application, then this starts
 * the manifest's launcher activity, which hosts Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StartedAppTest {

	protected Application application;
	protected ActivityController<? extends Activity> unityController;

	@Before
	public void startApp() throws Exception {
		application = RuntimeEnvironment.getApplication();
		// A process has one application, so AlarmService's singleton holds its ZombiePref. Here each
		// test makes a new application, and the singleton lives on from the first one.
		Field pref = AlarmService.class.getDeclaredField("pref");
		pref.setAccessible(true);
		// Points the singleton at this test's ZombiePref; otherwise its writes would go to the
		// first test's application.
		pref.set(AlarmService.getInstance(), ZombiePref.INSTANCE);

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(application.getPackageName());
		// The launcher is resolved from the manifest, so the test follows the manifest instead of
		// naming a class.
		ResolveInfo launcherInfo = application.getPackageManager().resolveActivity(launcher, 0);
		launcher.setClassName(application, launcherInfo.activityInfo.name);
		unityController = Robolectric.buildActivity(
				Class.forName(launcherInfo.activityInfo.name).asSubclass(Activity.class), launcher).setup();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the activity started last and forgets the ones before it. */
	protected Intent lastStarted() {
		// Gives null when nothing was started.
		Intent last = shadowOf(application).getNextStartedActivity();
		// The empty loop drains what is left in the queue.
		while (shadowOf(application).getNextStartedActivity() != null) {
		}
		return last;
	}

	protected static void assertUnityGot(String message) {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		// Only the last UnityPlayer log is compared; no log at all throws.
		assertEquals(message, logs.get(logs.size() - 1).msg);
	}
}
