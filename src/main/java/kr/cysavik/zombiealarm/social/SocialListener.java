/*
 * Callbacks reporting whether a social sign-in failed or completed.
 */
package kr.cysavik.zombiealarm.social;

public interface SocialListener {
	void onError(Exception e, String message);

	void onComplete(String sessionInfo);
}
