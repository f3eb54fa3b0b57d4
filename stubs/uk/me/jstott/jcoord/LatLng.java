/*
 * Small stand-in for the outside coordinate library of this package, which no package
 * registry serves. Written from its callers in this project: only the members they use.
 */
package uk.me.jstott.jcoord;

/**
 * A point given as latitude and longitude in degrees. No range check: callers also pass planar
 * coordinates through it.
 */
public class LatLng {

	/** Earth radius in kilometres (3958.75 miles of 1.609 km, as the project's own haversine) */
	private static final double EARTH_RADIUS_KM = 3958.75 * 1.609;

	private final double lat;
	private final double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/** Great-circle (haversine) distance to ll, in kilometres */
	public double distance(LatLng ll) {
		double dLat = Math.toRadians(ll.lat - lat);
		double dLng = Math.toRadians(ll.lng - lng);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(ll.lat))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
