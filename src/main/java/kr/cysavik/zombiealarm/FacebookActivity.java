/*
 * Shares a screenshot to a fixed photo album in the user's Facebook account, then reports the
 * outcome back to the Unity player activity. onCreate reads the intent extras and opens a session
 * through the ZombieFacebook helper. On success it lists the user's albums and creates the album
 * if none has that name. It then checks for publish permission, uploads the stored PNG and calls
 * backToUnity with "1" or "0". Each step starts the next from an async callback, and albumId is
 * the state shared between them. If permission is missing, the flow pauses until onActivityResult
 * sees an updated token and resumes at startPublish.
 */
package kr.cysavik.zombiealarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import java.util.Map;

import kr.cysavik.zombiealarm.social.SocialListener;
import kr.cysavik.zombiealarm.social.ZombieAlarmSnsUtil;
import kr.cysavik.zombiealarm.social.ZombieFacebook;
import kr.cysavik.zombiealarm.util.ZombieLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity {

	private static final String ALBUM_NAME = "Call Of The Dead";
	private static final String PUBLISH_PERMISSION = "publish_actions";
	/**
	 * Status strings sent to the Unity activity as the "shareResult" extra.
	 */
	private static final String SHARE_SUCCESS = "1";
	private static final String SHARE_FAILURE = "0";
	private ZombieLog log = ZombieLog.getLogger(getClass());
	private ZombieFacebook facebook;
	/**
	 * Set by the album lookup or by album creation; the upload path is built from it, so
	 * startPublish must only run after it is assigned.
	 */
	private String albumId;
	private String photoId;
	private String gameObjectName;
	private String facebookShareMessage;
	private ZombiePref pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebook = ZombieAlarmSnsUtil.getFacebook(this);
		pref = ZombiePref.INSTANCE;
		Intent intent = getIntent();
		// The object name is passed back to Unity unchanged, and the message becomes the photo
		// caption.
		gameObjectName = intent.getStringExtra("gameObjectName");
		facebookShareMessage = intent.getStringExtra("facebookShareMessage");
		log.d("onCreate() called");
		// pref is only non-null if ZombieAlarmApplication.onCreate has already called
		// ZombiePref.init, so this activity depends on that order.
		if (pref.getFacebookCachingStrategy() != null) {
			log.d(pref.getFacebookCachingStrategy().load().toString());
		}
		startShare();
	}

	private void startShare() {
		// An error sends failure to Unity at once; completion starts the album lookup.
		facebook.makeSession(this, new SocialListener() {
			
			@Override
			public void onError(Exception e, String message) {
				log.d("error: " + message);
				backToUnity(SHARE_FAILURE);
			}
			
			@Override
			public void onComplete(String sessionInfo) {
				log.d("complete: " + sessionInfo);
				startRequest();
			}
		});
	}
	
	private void startRequest() {
		Request retrieveAlbumsRequest = makeRetrieveAlbumsRequest();
		retrieveAlbumsRequest.executeAsync();
	}

	private Request makeRetrieveAlbumsRequest() {
		// GET on me/albums using the active session that startShare has just opened.
		Request retrieveAlbumsRequest = Request.newGraphPathRequest(Session.getActiveSession(), "me/albums", new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				log.d("retrieve album response: " + response);
				if (response.getError() == null) {
					Map<String, Object> map = response.getGraphObject().asMap();
					log.d(map.toString());
					JSONArray data = (JSONArray)map.get("data");
					// Scans every album; if more than one is named ALBUM_NAME, the id of the last
					// match is kept, and an entry that fails to parse is logged and skipped.
					for (int i = 0; i < data.length(); i++) {
						JSONObject item;
						try {
							item = data.getJSONObject(i);
							String name = item.getString("name");
							log.d("album name: " + name);
							if (name.equals(ALBUM_NAME)) {
								albumId = item.getString("id");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
					// No match means the album is created first, and publishing resumes from that
					// request's callback.
					if (albumId == null) {
						log.d("album not created. so make new album");
						Request makeNewAlbumRequest = makeNewAlbumRequest();
						makeNewAlbumRequest.executeAsync();
					} else {
						startPublish();
					}
				} else {
					backToUnity(SHARE_FAILURE);
				}
			}

		});
		return retrieveAlbumsRequest;
	}

	private Request makeNewAlbumRequest() {
		// Same graph path as the lookup, but switched to POST below so it creates an album instead
		// of listing them.
		Request newAlbumRequest = Request.newGraphPathRequest(Session.getActiveSession(), "me/albums", new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				log.d("make new album response: " + response);
				if (response.getError() == null) {
					// The new album's id from the response becomes the upload target.
					albumId = (String)response.getGraphObject().getProperty("id");
					startPublish();
				} else {
					backToUnity(SHARE_FAILURE);
				}
			}
		});
		Bundle postParams = new Bundle();
		postParams.putString("name", ALBUM_NAME);
		postParams.putString("message", "");
		newAlbumRequest.setHttpMethod(HttpMethod.POST);
		newAlbumRequest.setParameters(postParams);
		return newAlbumRequest;
	}
	
	private Request makePhotoUploadRequest() {
		// Posts to "<albumId>/photos", for example "123/photos" for album id 123.
		Request photoUploadRequest = Request.newGraphPathRequest(Session.getActiveSession(), albumId + "/photos", new Request.Callback() {
			
			@Override
			public void onCompleted(Response response) {
				log.d("photo upload response: " + response);
				if (response.getError() == null) {
					photoId = (String)response.getGraphObject().getProperty("id");
					backToUnity(SHARE_SUCCESS);
				} else {
					backToUnity(SHARE_FAILURE);
				}
			}


		});
		log.d("saved persistentdatapath: " + pref.getPersistentDataPath());
		// Reads screenshot.png from the directory saved through setPersistentDataPath and sends
		// the decoded bitmap as the "source" upload parameter.
		Bitmap screenShotBitmap = BitmapFactory.decodeFile(pref.getPersistentDataPath() + "/screenshot.png");
		Bundle postParams = new Bundle();
		postParams.putString("message", facebookShareMessage);
		postParams.putParcelable("source", screenShotBitmap);
		photoUploadRequest.setHttpMethod(HttpMethod.POST);
		photoUploadRequest.setParameters(postParams);
		return photoUploadRequest;
	}
	
	private void startPublish() {
		Session session = Session.getActiveSession();
		log.d("permissions: " + session.getPermissions().toString());
		// Without publish_actions the upload is deferred: the SDK shows a permission request, and
		// onActivityResult calls this method again once the token is updated.
		if (!hasPublishPermission()) {
			log.d("request publish_stream permission");
			Session.NewPermissionsRequest newPermissionRequest = new Session.NewPermissionsRequest(this, PUBLISH_PERMISSION);
			session.requestNewPublishPermissions(newPermissionRequest);
		} else {
			Request photoUploadRequest = makePhotoUploadRequest();
			photoUploadRequest.executeAsync();
		}
	}
	
	private boolean hasPublishPermission() {
		return Session.getActiveSession().getPermissions().contains(PUBLISH_PERMISSION);
	}
	
	private void backToUnity(String status) {
		// The share flag is written both to prefs and to the intent extra, so the Unity side can
		// read it either way.
		pref.setShareComplete(true);
		Intent intent = new Intent(getApplicationContext(), MyUnityPlayerActivity.class);
		intent.putExtra("shareComplete", true);
		intent.putExtra("gameObjectName", gameObjectName);
		intent.putExtra("shareResult", status);
		// REORDER_TO_FRONT brings an existing Unity activity forward instead of creating a new
		// one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		log.d("onActivityResult() called");
		// Only the SDK's authorize request code is handled here.
		if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
			Session session = Session.getActiveSession();
			log.d("active session: " + session);
			// If the token was refreshed and now carries publish permission, the session is saved
			// and the upload resumes. Otherwise the result goes to the session so the SDK can
			// finish its own login or permission flow.
			if (session != null && session.getState() == SessionState.OPENED_TOKEN_UPDATED && hasPublishPermission()) {
				log.d("token updated");
				facebook.saveSession();
				startPublish();
			} else if (session != null){				
				session.onActivityResult(this, requestCode, resultCode, data);
			}
		}
	}
	
}
