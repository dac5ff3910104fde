/*
 * Stand-in for the weather server that the app's BASE_URL names, which this machine cannot
 * reach: a small HTTP server on the loopback address for the two calls the app makes,
 * "weather" and "forecast/daily", by lat/lon (and cnt) as the app asks, answered from
 * stubs/host/places.json. start() points the system property weather.base_url at it.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class WeatherServerStandIn implements HttpHandler {
	private static final long DAY = 86400;
	private static HttpServer server;

	/** Starts the server once per JVM, unless weather.base_url is set already. */
	public static synchronized void start() throws IOException {
		if (System.getProperty("weather.base_url") != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new WeatherServerStandIn());
		server.start();
		System.setProperty("weather.base_url", "http://127.0.0.1:"
				+ server.getAddress().getPort() + "/");
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		int status = 200;
		JSONObject body;
		try {
			JSONObject place = Places.nearest(Double.parseDouble(query.get("lat")),
					Double.parseDouble(query.get("lon")));
			if (place == null) {
				status = 404;
				body = new JSONObject().put("cod", "404").put("message", "city not found");
			} else if (path.equals("/weather")) {
				body = current(place);
			} else if (path.equals("/forecast/daily")) {
				String cnt = query.get("cnt");
				body = forecast(place, cnt == null ? 7 : Integer.parseInt(cnt));
			} else {
				status = 404;
				body = new JSONObject().put("cod", "404").put("message", "unknown call");
			}
		} catch (RuntimeException | JSONException e) {
			status = 400;
			body = new JSONObject();
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> map = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1)));
				}
			}
		}
		return map;
	}

	private static JSONObject current(JSONObject place) throws JSONException {
		long now = System.currentTimeMillis() / 1000;
		// The sun is up six hours either side of local solar noon.
		long noon = now - now % DAY + (long) ((12 - place.getDouble("lon") / 15) * 3600);
		// The temperature and condition are fixed values from places.json, whatever the time of
		// day.
		return new JSONObject()
				.put("name", place.getString("name"))
				.put("coord", new JSONObject().put("lat", place.getDouble("lat"))
						.put("lon", place.getDouble("lon")))
				.put("weather", new JSONArray().put(condition(place.getInt("id"),
						place.getString("description"))))
				.put("main", new JSONObject().put("temp", place.getDouble("temp")))
				.put("dt", now)
				.put("sys", new JSONObject().put("sunrise", noon - 6 * 3600)
						.put("sunset", noon + 6 * 3600))
				.put("cod", 200);
	}

	private static JSONObject forecast(JSONObject place, int count) throws JSONException {
		long today = System.currentTimeMillis() / 1000 / DAY * DAY;
		JSONArray daily = place.getJSONArray("daily");
		JSONArray list = new JSONArray();
		for (int i = 0; i < count; i++) {
			// Days past the end of the place's daily list wrap back to its start, so cnt=10 with 7
			// entries gives days 0 to 2 again as days 7 to 9. Unlike a live forecast, the values
			// never change with time: only the dates move.
			JSONArray day = daily.getJSONArray(i % daily.length());
			list.put(new JSONObject()
					.put("dt", today + i * DAY + 12 * 3600)
					.put("temp", new JSONObject().put("min", day.getDouble(2))
							.put("max", day.getDouble(3)))
					.put("weather", new JSONArray().put(condition(day.getInt(0), day.getString(1)))));
		}
		return new JSONObject()
				.put("city", new JSONObject().put("name", place.getString("name")))
				.put("cod", "200")
				.put("cnt", count)
				.put("list", list);
	}

	private static JSONObject condition(int id, String description) throws JSONException {
		return new JSONObject().put("id", id).put("description", description);
	}
}
