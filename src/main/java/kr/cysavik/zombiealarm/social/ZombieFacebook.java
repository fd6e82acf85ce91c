/*
 * Signs a user in to Facebook and keeps the session across launches through the caching strategy
 * held by ZombiePref. doAuthenticate opens or reopens the active session with
 * facebookSessionStatusCallback. Once the session is open, that callback fetches the user's
 * profile, saves the session and notifies the stored listener. getSession rebuilds the session
 * from the cache and makes it the active one, while deleteSession wipes both.
 */
package kr.cysavik.zombiealarm.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

import kr.cysavik.zombiealarm.ZombiePref;
import kr.cysavik.zombiealarm.util.ZombieLog;

public class ZombieFacebook {

	private ZombieLog log = ZombieLog.getLogger(getClass());

	private Context context;
	private String[] facebookPerms;
	/**
	 * Set by each doAuthenticate call that has an activity and read later by the status callback,
	 * so a newer call replaces the earlier listener.
	 */
	private SocialListener listener;

	public ZombieFacebook(Context context, String[] facebookPerms) {
		this.context = context;
		this.facebookPerms = facebookPerms;
	}

	public void saveSession() {
		saveSession(Session.getActiveSession());
	}

	/**
	 * Serializes the session into a bundle and hands it to the same caching strategy that
	 * getSession restores from.
	 */
	public void saveSession(Session session) {
		Bundle bundle = new Bundle();
		Session.saveSession(session, bundle);
		log.d("saved session: " + bundle);
		ZombiePref.INSTANCE.getFacebookCachingStrategy().save(bundle);
	}

	public void doAuthenticate(Activity activity, SocialListener listener) {
		if (activity == null) {
			if (listener != null)
				listener.onError(new Exception("wrong activity"),
						"wrong activity");
		} else {
			log.d("doAuthenticate() called");

			this.listener = listener;

			Session currentSession = Session.getActiveSession();
			// With no open active session, a fresh one is built and registered as active before
			// opening, so the static Session lookups elsewhere in this class find it.
			if (currentSession == null || !currentSession.isOpened()) {
				currentSession = new Session.Builder(activity).build();

				Session.setActiveSession(currentSession);

				Session.OpenRequest op = new Session.OpenRequest(activity);
				// Tries the single sign-on app first and falls back to another login, with the
				// default audience limited to the user alone.
				op.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				op.setDefaultAudience(SessionDefaultAudience.ONLY_ME);
				List<String> permissions = Arrays.asList(facebookPerms);
				op.setPermissions(permissions);

				op.setCallback(facebookSessionStatusCallback);

				log.d("openForRead() called");
				currentSession.openForRead(op);
			} else {
				log.d("openActiveSession() called");
				Session.openActiveSession(activity, true,
						facebookSessionStatusCallback);
			}
		}
	}

	public String getAccessToken() {
		return Session.getActiveSession().getAccessToken();
	}

	/**
	 * True when a session can be rebuilt from the cache; as a side effect that session becomes the
	 * active one.
	 */
	public boolean isEnabled() {
		Session session = getSession();
		return session != null;
	}

	public Session makeSession(Activity activity) {
		log.d("makeSession() called");

		if (getSession() == null) {
			doAuthenticate(activity, null);
		}

		return getSession();
	}

	public void makeSession(Activity activity, SocialListener listener) {
		log.d("makeSession(activity, listener) called");

		// A session already in the cache counts as success without contacting Facebook.
		if (getSession() == null) {
			doAuthenticate(activity, listener);
		} else {
			if (listener != null) {
				listener.onComplete("success");
			}
		}

	}

	public Session getSession() {
		log.d("getSession() called");

		log.d(ZombiePref.INSTANCE.getFacebookCachingStrategy().toString());
		log.d(ZombiePref.INSTANCE.getFacebookCachingStrategy().load()
				.toString());
		// Rebuilds the session from the bundle the cache returns; null means nothing usable was
		// stored.
		Session session = Session.restoreSession(this.context,
				ZombiePref.INSTANCE.getFacebookCachingStrategy(), null,
				ZombiePref.INSTANCE.getFacebookCachingStrategy().load());

		if (session != null) {
			log.d("session: " + session.toString());
			Session.setActiveSession(session);
		} else {
			log.d("session is null");
		}

		return session;
	}

	/**
	 * Does nothing at all when ZombiePref has no caching strategy.
	 */
	public void deleteSession() {
		if (ZombiePref.INSTANCE.getFacebookCachingStrategy() != null) {
			ZombiePref.INSTANCE.getFacebookCachingStrategy().clear();
			Session.setActiveSession(null);
		}
	}

	/**
	 * Shared by both open paths in doAuthenticate; apart from logging, it acts only once the
	 * session is open.
	 */
	public Session.StatusCallback facebookSessionStatusCallback = new Session.StatusCallback() {

		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {
			log.d("Session.StatusCallback.call() called: " + state);
			log.d("Session.isOpened(): " + session.isOpened());

			if (exception != null) {
				log.d("exception: " + exception.getMessage());
			}

			if (session.isOpened()) {
				log.d("session is opened");
				// Fetches the signed-in user's profile. The session is saved and the listener told
				// only if a user comes back, so an empty reply leaves the cache untouched and the
				// listener silent.
				Request newMeRequest = Request.newMeRequest(session,
						new Request.GraphUserCallback() {
							public void onCompleted(GraphUser user,
									Response response) {
								log.d("Request.newMeRequest() called");
								log.d("username: " + (user != null ? user.getUsername() : null));
								if (user != null) {
									saveSession(session);
									if (listener != null) {
										listener.onComplete("session opened!!");
									}
								}
							}
						});
				Request.executeBatchAsync(newMeRequest);
			}
		}
	};

}
