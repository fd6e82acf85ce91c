/*
 * Checks that starting the app as Android does sets up the shared application context, the
 * preferences and the Unity activity, and that AlarmService's device calls act on that started
 * app.
 */
package kr.cysavik.zombiealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

public class StartTest extends StartedAppTest {

	@Test
	public void androidCreatesTheApplicationThenTheLauncherActivity() {
		assertTrue(application instanceof ZombieAlarmApplication);
		assertSame(application, ZombieAlarmApplication.context);
		assertNotNull(ZombiePref.INSTANCE);
		assertTrue(unityController.get() instanceof MyUnityPlayerActivity);
		// Unity sees the launcher activity as its current activity.
		assertSame(unityController.get(), UnityPlayer.currentActivity);
	}

	@Test
	public void deviceCallsWorkOnTheStartedActivity() {
		AlarmService service = AlarmService.getInstance();

		service.playYoutube("https://www.youtube.com/watch?v=zombie");
		Intent view = lastStarted();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("https://www.youtube.com/watch?v=zombie"), view.getData());

		// Under Robolectric's default locale, the answer is the country's display name.
		assertEquals("United States", service.getCountryCode());

		AudioManager audio = (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Returns the volume before the call, 3, and sets half of the maximum, rounded down by
		// integer division.
		assertEquals(3, service.getClientVolumeAndSetVolume(0.5f));
		assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		service.setVolume(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		assertFalse(service.checkLocked());
		// Restricted input mode counts as locked.
		shadowOf((KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertTrue(service.checkLocked());

		service.persistentDataPath("/sdcard/zombie");
		assertEquals("/sdcard/zombie", ZombiePref.INSTANCE.getPersistentDataPath());

		service.quit();
		// quit finishes the Unity activity.
		assertTrue(unityController.get().isFinishing());
	}
}
