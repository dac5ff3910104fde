/*
 * Does one blocking HTTP GET on urlString and parses the whole body as a JSON object. Every
 * failure, from a malformed URL to a body that is not JSON, is logged and turned into null, so
 * callers only have to check for null.
 */
package com.ralbeto.phone.weather;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a weather answer. Returns null when the request fails, the answer is not HTTP 200 or
 * the body is not a JSON object.
 */
public class RemoteFetch {
	private static final String TAG = "RemoteFetch";

	public static JSONObject getJSON(Context context, String urlString) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urlString)
					.openConnection();
			try {
				// getResponseCode sends the request; any status other than 200, such as 404, ends
				// here with null.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						connection.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					body.append(line).append('\n');
				}
				reader.close();
				return new JSONObject(body.toString());
			} finally {
				// Runs on every exit, including the early null and a thrown exception, so the
				// connection is always released.
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't fetch " + urlString, e);
			return null;
		}
	}
}
