package com.facebook.model;

import java.util.Map;

/** Stand-in for the Facebook SDK's Graph object: one answer of the in-memory graph. */
public interface GraphObject {

	Map<String, Object> asMap();

	Object getProperty(String propertyName);
}
