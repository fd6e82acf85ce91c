package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/** Stand-in for the Facebook SDK's token cache in SharedPreferences. */
public class SharedPreferencesTokenCachingStrategy extends TokenCachingStrategy {

	private final SharedPreferences cache;

	public SharedPreferencesTokenCachingStrategy(Context context) {
		cache = context.getSharedPreferences("facebook_session", Context.MODE_PRIVATE);
	}

	@Override
	public Bundle load() {
		Bundle bundle = new Bundle();
		String token = cache.getString(TOKEN_KEY, null);
		if (token != null) {
			Set<String> permissions = cache.getStringSet(PERMISSIONS_KEY, new HashSet<String>());
			bundle.putString(TOKEN_KEY, token);
			bundle.putStringArrayList(PERMISSIONS_KEY, new ArrayList<String>(permissions));
		}
		return bundle;
	}

	@Override
	public void save(Bundle bundle) {
		// Only the token and permissions are kept, as an unordered set; the SDK stores every
		// bundle key.
		cache.edit().putString(TOKEN_KEY, bundle.getString(TOKEN_KEY))
				.putStringSet(PERMISSIONS_KEY, new HashSet<String>(bundle.getStringArrayList(PERMISSIONS_KEY))).commit();
	}

	@Override
	public void clear() {
		cache.edit().clear().commit();
	}
}
