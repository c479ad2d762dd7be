package org.qualevik.acw;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's geocoder on Robolectric: every position resolves to the address the device is given. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
	static Address address;

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> result = new ArrayList<Address>();
		if (address != null) {
			result.add(address);
		}
		return result;
	}
}
