package com.talsanix.client.comm;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Sends the SDK's requests to the server */
public final class NetworkRequestQueue {
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();

	/** Sends the request on a background thread; its listeners are called on the main thread */
	public static <Q, R> void add(final GsonObjectRequest<Q, R> request) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					final R response = request.execute();
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							request.listener.onResponse(response);
						}
					});
				} catch (final VolleyError error) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							request.errorListener.onErrorResponse(error);
						}
					});
				}
			}
		});
	}

	/**
	 * Sends a request to the server on this thread: a POST with the body, a GET without one.
	 * Returns the server's answer whatever its status; throws VolleyError when no answer came.
	 */
	public static NetworkResponse send(String path, byte[] body, String accessToken) throws VolleyError {
		if (Endpoints.baseUrl == null) {
			throw new VolleyError("No server address in the manifest");
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(Endpoints.baseUrl + path).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (accessToken != null) {
				connection.setRequestProperty("Authorization", "Bearer " + accessToken);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				try (OutputStream out = connection.getOutputStream()) {
					out.write(body);
				}
			}
			int status = connection.getResponseCode();
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			byte[] answer = in != null ? in.readAllBytes() : new byte[0];
			return new NetworkResponse(status, answer, Collections.<String, String>emptyMap(), false);
		} catch (IOException e) {
			throw new VolleyError(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
