package com.talsanix.client.comm;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.talsanix.client.MonitorPostListener;

import java.nio.charset.StandardCharsets;

/** A request whose body and answer are JSON written and read by Gson */
public class GsonObjectRequest<Q, R> {
	private static final Gson gson = MonitorPostListener.createGson();
	private static volatile String accessToken;

	private final int method;
	private final String url;
	private final boolean noToken;
	private final Q request;
	private final Class<Q> requestClass;
	private final Class<R> responseClass;
	final Response.Listener<? super R> listener;
	final Response.ErrorListener errorListener;

	/**
	 * @param method 0 for GET, 1 for POST (the request is the body)
	 * @param url the path on the server
	 * @param noToken true when the request is sent without the access token (user creation, login)
	 */
	public GsonObjectRequest(int method, String url, boolean noToken, Q request, Class<Q> requestClass, Class<R> responseClass, Response.Listener<? super R> listener, Response.ErrorListener errorListener) {
		this.method = method;
		this.url = url;
		this.noToken = noToken;
		this.request = request;
		this.requestClass = requestClass;
		this.responseClass = responseClass;
		this.listener = listener;
		this.errorListener = errorListener;
	}

	/** True when an access token is held */
	public static boolean isServerCommuncationAvailable() {
		return accessToken != null;
	}

	public static void setAccessToken(String token) {
		accessToken = token;
	}

	/** Sends the request on this thread and reads the answer */
	public R execute() throws VolleyError {
		if (!noToken && !isServerCommuncationAvailable()) {
			throw new VolleyError("No access token: not sent");
		}
		byte[] body = method == 1 ? gson.toJson(request, requestClass).getBytes(StandardCharsets.UTF_8) : null;
		NetworkResponse answer = NetworkRequestQueue.send(url, body, noToken ? null : accessToken);
		if (answer.statusCode < 200 || answer.statusCode >= 300) {
			throw new VolleyError(answer);
		}
		try {
			return gson.fromJson(new String(answer.data, StandardCharsets.UTF_8), responseClass);
		} catch (JsonParseException e) {
			throw new VolleyError(e);
		}
	}
}
