package com.facebook;

/** Stand-in for the Facebook SDK's login behaviours; the sign-in stand-in has only one. */
public enum SessionLoginBehavior {
	/**
	 * The SDK also has SSO_ONLY, SUPPRESS_SSO.
	 */
	SSO_WITH_FALLBACK
}
