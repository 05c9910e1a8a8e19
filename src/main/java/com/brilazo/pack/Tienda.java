package com.brilazo.pack;

// One store of the stores JSON asset, read by Gson:
// {"name": "...", "location": {"address": "...", "zipcode": "...", "location": "town", "latitude": 0.0, "longitude": 0.0}}
public class Tienda {

	String name;
	Location location;

	public String getName() {
		return name;
	}
	public Location getLocation() {
		return location;
	}

	public static class Location {

		String address;
		String zipcode;
		String location;
		Double latitude;
		Double longitude;

		public String getAddress() {
			return address;
		}
		public String getZipcode() {
			return zipcode;
		}
		public String getLocation() {
			return location;
		}
		public Double getLatitude() {
			return latitude;
		}
		public Double getLongitude() {
			return longitude;
		}
	}
}
