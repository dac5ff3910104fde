/*
 * Stand-in for the phone's geocoding service (a Robolectric shadow of Geocoder, set in
 * robolectric.properties): it names the admin area of the nearest place in
 * stubs/host/places.json.
 */
package host;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class GeocoderStandIn {

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	/**
	 * Gives at most one address and never range-checks coordinates; Geocoder throws
	 * IllegalArgumentException for out-of-range ones.
	 */
	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> addresses = new ArrayList<Address>();
		JSONObject place = Places.nearest(latitude, longitude);
		if (place != null && maxResults > 0) {
			Address address = new Address(Locale.US);
			address.setAdminArea(place.optString("name"));
			address.setLatitude(place.optDouble("lat"));
			address.setLongitude(place.optDouble("lon"));
			addresses.add(address);
		}
		return addresses;
	}
}
