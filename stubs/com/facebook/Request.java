/*
 * Unlike the Facebook SDK, which sends each request over HTTP to Facebook's Graph API, this class
 * answers from static maps in this process: only "me" and objects posted here exist, a GET of an
 * edge never posted to answers an empty list, and ids count up from 2 and are not reset between
 * tests.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph requests. Facebook's Graph server can't be had here, so a
 * small graph in this process's memory serves them: "me" is the one user that the sign-in
 * stand-in signs in, GET "id/edge" lists what was made there as {"data":[...]}, and POST
 * "id/edge" makes an object of the parameters and answers its id. Callbacks come on the main
 * thread.
 */
public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private static final String ME_ID = "1";
	private static final Map<String, Map<String, Object>> objects = new HashMap<String, Map<String, Object>>();
	private static final Map<String, List<Map<String, Object>>> edges = new HashMap<String, List<Map<String, Object>>>();
	private static int lastId = 1;

	static {
		Map<String, Object> me = new HashMap<String, Object>();
		me.put("id", ME_ID);
		me.put("username", "player");
		objects.put(ME_ID, me);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;
	private HttpMethod httpMethod = HttpMethod.GET;
	private Bundle parameters = new Bundle();

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			public void onCompleted(Response response) {
				callback.onCompleted((GraphUser) response.getGraphObject(), response);
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
	}

	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		this.httpMethod = httpMethod;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		post(new Runnable() {
			public void run() {
				callback.onCompleted(execute());
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(new FacebookRequestError("An active access token must be used"));
		}
		String[] path = graphPath.split("/");
		String id = path[0].equals("me") ? ME_ID : path[0];
		if (!objects.containsKey(id)) {
			return new Response(new FacebookRequestError("Unknown object " + id));
		}
		if (path.length == 1) {
			return new Response(objects.get(id));
		}
		String edge = id + "/" + path[1];
		if (!edges.containsKey(edge)) {
			edges.put(edge, new ArrayList<Map<String, Object>>());
		}
		if (httpMethod == HttpMethod.GET) {
			JSONArray data = new JSONArray();
			for (Map<String, Object> object : edges.get(edge)) {
				data.put(new JSONObject(object));
			}
			return new Response(Collections.<String, Object>singletonMap("data", data));
		}
		if (path[1].equals("photos") && parameters.getParcelable("source") == null) {
			return new Response(new FacebookRequestError("Requires upload file"));
		}
		Map<String, Object> object = new HashMap<String, Object>();
		for (String key : parameters.keySet()) {
			object.put(key, parameters.get(key));
		}
		String newId = String.valueOf(++lastId);
		object.put("id", newId);
		objects.put(newId, object);
		edges.get(edge).add(object);
		return new Response(Collections.<String, Object>singletonMap("id", newId));
	}
}
