package com.facebook;

/** Stand-in for the Facebook SDK's default audiences; the sign-in stand-in keeps none. */
public enum SessionDefaultAudience {
	/**
	 * The SDK also has NONE, FRIENDS, EVERYONE.
	 */
	ONLY_ME
}
