package com.facebook;

/** Stand-in for the Facebook SDK's Graph error: what the in-memory graph of Request refused. */
public class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "FacebookRequestError: " + errorMessage;
	}
}
