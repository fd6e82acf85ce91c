package com.facebook;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Map;

/** Stand-in for the Facebook SDK's Graph response: an object of the in-memory graph, or an error. */
public class Response {

	private final GraphUser graphObject;
	private final FacebookRequestError error;

	Response(final Map<String, Object> map) {
		graphObject = new GraphUser() {
			public Map<String, Object> asMap() {
				return map;
			}

			public Object getProperty(String propertyName) {
				return map.get(propertyName);
			}

			public String getUsername() {
				return (String) map.get("username");
			}

			@Override
			public String toString() {
				return map.toString();
			}
		};
		error = null;
	}

	Response(FacebookRequestError error) {
		graphObject = null;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "Response{graphObject=" + graphObject + ", error=" + error + "}";
	}
}
