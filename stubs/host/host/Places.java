/*
 * The places that the weather-server and geocoder stand-ins know, read from
 * stubs/host/places.json: name, coordinates, current weather (condition id, description,
 * temperature in Kelvin) and daily forecasts as [id, description, min, max].
 */
package host;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class Places {
	private static JSONArray places;

	private static synchronized JSONArray all() {
		if (places == null) {
			try {
				places = new JSONArray(new String(Files.readAllBytes(
						new File("stubs/host/places.json").toPath()), StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new IllegalStateException("stubs/host/places.json", e);
			}
		}
		return places;
	}

	/** The place nearest to the coordinates, or null when none is within about 1,000 km. */
	static JSONObject nearest(double lat, double lon) {
		JSONObject best = null;
		double bestDistance = Double.MAX_VALUE;
		for (int i = 0; i < all().length(); i++) {
			JSONObject place = all().optJSONObject(i);
			double dLat = place.optDouble("lat") - lat;
			double dLon = (place.optDouble("lon") - lon) * Math.cos(Math.toRadians(lat));
			double distance = dLat * dLat + dLon * dLon;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = place;
			}
		}
		return bestDistance < 81 ? best : null;
	}
}
