package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK's session, whose sign-in needs Facebook's servers. Opening for
 * read signs in at once with the permissions asked for. New permissions are asked of LoginActivity
 * and granted when it answers RESULT_OK. Status callbacks come on the main thread.
 */
public class Session {

	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {

		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {

		private List<String> permissions = new ArrayList<String>();
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		/**
		 * Ignored in this stub, like setDefaultAudience below; the SDK keeps both for its login
		 * flow.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {

		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.activity = activity;
			this.permissions = Arrays.asList(permissions);
		}
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();
	private List<String> pendingPermissions;
	private StatusCallback callback;

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a new active session unless the active one is open, and reports its state. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		// allowLoginUI is ignored here: a closed session is always replaced and signed in at once,
		// while the SDK, when the flag is false, opens only if a cached token needs no login UI.
		if (activeSession == null || !activeSession.isOpened()) {
			setActiveSession(new Builder(activity).build());
			activeSession.openForRead(new OpenRequest(activity).setCallback(callback));
		} else {
			activeSession.callback = callback;
			activeSession.setState(activeSession.state);
		}
		return activeSession;
	}

	public static void saveSession(Session session, Bundle bundle) {
		bundle.putString(TokenCachingStrategy.TOKEN_KEY, session.accessToken);
		bundle.putStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY, new ArrayList<String>(session.permissions));
	}

	/** An open session from what saveSession wrote into the bundle, or null when it holds none. */
	public static Session restoreSession(Context context, TokenCachingStrategy cachingStrategy,
			StatusCallback callback, Bundle bundle) {
		String token = bundle.getString(TokenCachingStrategy.TOKEN_KEY);
		if (token == null) {
			return null;
		}
		Session session = new Session();
		session.accessToken = token;
		session.permissions = bundle.getStringArrayList(TokenCachingStrategy.PERMISSIONS_KEY);
		session.state = SessionState.OPENED;
		session.callback = callback;
		return session;
	}

	public void openForRead(OpenRequest openRequest) {
		callback = openRequest.callback;
		permissions = new ArrayList<String>(openRequest.permissions);
		// A random UUID stands in for the token that the SDK gets from Facebook's login.
		accessToken = UUID.randomUUID().toString();
		setState(SessionState.OPENED);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		pendingPermissions = request.permissions;
		request.activity.startActivityForResult(new Intent(request.activity, LoginActivity.class),
				DEFAULT_AUTHORIZE_ACTIVITY_CODE);
	}

	/** Grants the permissions asked for when the login activity answered RESULT_OK. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (requestCode != DEFAULT_AUTHORIZE_ACTIVITY_CODE || resultCode != Activity.RESULT_OK
				|| pendingPermissions == null) {
			return false;
		}
		permissions.addAll(pendingPermissions);
		pendingPermissions = null;
		accessToken = UUID.randomUUID().toString();
		setState(SessionState.OPENED_TOKEN_UPDATED);
		return true;
	}

	private void setState(final SessionState newState) {
		state = newState;
		if (callback != null) {
			Request.post(new Runnable() {
				public void run() {
					callback.call(Session.this, newState, null);
				}
			});
		}
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public SessionState getState() {
		return state;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	@Override
	public String toString() {
		return "Session{state=" + state + ", permissions=" + permissions + "}";
	}
}
