package com.talsanix.client.entities;

/** A location reduced to its coordinates */
public final class SkinnyLocation {
	public double lat;
	public double lon;

	public SkinnyLocation(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}
}
