// Plain stand-in for the Baidu location SDK (a device that can't be had), written from the app's
// callers so that their code runs: one fix, taken from the host's android.location.Location, with
// the address the host's Geocoder gave for it (null when it gave none).
package com.baidu.location;

public class BDLocation {

	private final double latitude, longitude;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
