/*
 * Tests the Facebook share path from Unity's request to the result Unity gets, against the
 * in-memory Graph that Request serves. Each test starts with no active session and a fresh
 * persistent data folder, holding a small PNG screenshot, given to AlarmService. share calls
 * makeFacebookSession, builds FacebookActivity from the intent it started, answers the permission
 * prompt when one comes, and hands the next started intent back to the Unity activity as a new
 * intent so that it sends the share result.
 */
package kr.cysavik.zombiealarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Runs Android's own graphics code instead of shadows, for the bitmap of the screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookShareTest extends StartedAppTest {

	private File persistentData;

	@Before
	public void newProcessWithAScreenshot() throws Exception {
		// No session outlives a process.
		Session.setActiveSession(null);
		persistentData = Files.createTempDirectory("persistent").toFile();
		// A 4 by 4 RGB image is enough for the upload.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(persistentData, "screenshot.png"));
		AlarmService.getInstance().persistentDataPath(persistentData.getPath());
	}

	@Test
	public void shareUploadsTheScreenshotAndASecondShareReusesSessionAndAlbum() throws Exception {
		share(true);
		assertUnityGot("ShareButton.facebookShareCompleted(1)");
		// The completion flag reads true once, then false, so reading it resets it.
		assertTrue(AlarmService.getInstance().checkShareComplete());
		assertFalse(AlarmService.getInstance().checkShareComplete());

		// No prompt this time, since the session opened by the first share stays active.
		share(false);
		assertUnityGot("ShareButton.facebookShareCompleted(1)");

		List<JSONObject> albums = graph("me/albums");
		int found = 0;
		for (JSONObject album : albums) {
			if (album.getString("name").equals("Call Of The Dead")) {
				found++;
				List<JSONObject> photos = graph(album.getString("id") + "/photos");
				// The photo posted second comes second and carries the message given to
				// makeFacebookSession.
				assertEquals(2, photos.size());
				assertEquals("hello", photos.get(1).getString("message"));
			}
		}
		// Exactly one album of that name shows that the second share reused the first share's
		// album.
		assertEquals(1, found);
	}

	@Test
	public void anUploadThatMeetsAGraphErrorTellsUnityZero() throws Exception {
		// With no screenshot the upload has no source, the Graph answers an error, and Unity gets
		// 0.
		new File(persistentData, "screenshot.png").delete();
		share(true);
		assertUnityGot("ShareButton.facebookShareCompleted(0)");
	}

	/** Shares as Unity does, answers the publish permission prompt if one comes, and returns to Unity. */
	private void share(boolean expectsPermissionPrompt) {
		AlarmService.getInstance().makeFacebookSession("ShareButton", "hello");
		Activity facebook = Robolectric.buildActivity(FacebookActivity.class, lastStarted()).setup().get();
		idle();
		IntentForResult started = shadowOf(facebook).getNextStartedActivityForResult();
		// Only a permission prompt is started with the session's authorize request code.
		assertEquals(expectsPermissionPrompt, started.requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE);
		if (expectsPermissionPrompt) {
			assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
			// Answers the prompt with RESULT_OK, as if the login was granted.
			shadowOf(facebook).receiveResult(started.intent, Activity.RESULT_OK, null);
			idle();
		}
		// Goes through onNewIntent of the Unity activity, which sends the result.
		unityController.newIntent(lastStarted());
	}

	private static List<JSONObject> graph(String path) throws Exception {
		final List<Response> responses = new ArrayList<Response>();
		Request.newGraphPathRequest(Session.getActiveSession(), path, new Request.Callback() {
			public void onCompleted(Response response) {
				responses.add(response);
			}
		}).executeAsync();
		// executeAsync posts its callback to the main looper, so idling runs it and fills
		// responses.
		idle();
		JSONArray data = (JSONArray) responses.get(0).getGraphObject().asMap().get("data");
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < data.length(); i++) {
			items.add(data.getJSONObject(i));
		}
		return items;
	}
}
