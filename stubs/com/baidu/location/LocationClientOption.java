// Plain stand-in for the Baidu location SDK (a device that can't be had), written from the app's
// callers so that their code runs: the options a LocationClient is given.
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Hight_Accuracy
	}

	boolean needAddress;

	// The host's last known fix is all there is: GPS first, then network, whatever the mode.
	public void setLocationMode(LocationMode mode) {
	}

	public void setIsNeedAddress(boolean needAddress) {
		this.needAddress = needAddress;
	}

	// Nothing is converted: the coordinates are the host's as they come.
	public void setCoorType(String coorType) {
	}

	// Each start() gives a single fix, as a span under 1000 ms asks.
	public void setScanSpan(int scanSpan) {
	}
}
