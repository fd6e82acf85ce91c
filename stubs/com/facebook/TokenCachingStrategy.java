package com.facebook;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's token cache: keeps the Bundle that Session.saveSession fills (a
 * session's token and permissions) between runs.
 */
public abstract class TokenCachingStrategy {

	/**
	 * The SDK's key strings differ.
	 */
	static final String TOKEN_KEY = "token";
	static final String PERMISSIONS_KEY = "permissions";

	/** Never null: an empty Bundle when nothing is cached. */
	public abstract Bundle load();

	public abstract void save(Bundle bundle);

	public abstract void clear();
}
