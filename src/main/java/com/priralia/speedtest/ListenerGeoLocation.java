package com.priralia.speedtest;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Implemented LocationListener, for getting GPS Position
 */
public class ListenerGeoLocation implements LocationListener {

	private float[] results = new float[2];
	private boolean check = false;
	private int cnt = 0;

	/**
	 * @param location
	 *            Current GPS Values
	 * 
	 */
	public void onLocationChanged(Location location) {
		double currentLongi = location.getLongitude();
		double currentLati = location.getLatitude();
		double currentAccur = location.getAccuracy();
		double currentAlti = location.getAltitude();

		// results stays {0, 0} until the third fix, so the first two fixes can never trigger the
		// movement log. The distance is taken from the stored fix before the new one replaces it.
		if (cnt >= 2)
			Location.distanceBetween(WrapperKlasse.getLatitude(),
					WrapperKlasse.getLongitude(), currentLati, currentLongi,
					results);

		WrapperKlasse.setLongitude(currentLongi);
		WrapperKlasse.setLatitude(currentLati);
		WrapperKlasse.setAccuracy(currentAccur);
		WrapperKlasse.setAltitude(currentAlti);
		
		
		// log movement during a test run only once
		if ((results[0] >= 100.00f) && (check == false) && (WrapperKlasse.getRunning())) {
			Error.errorLogging(4, 50, "ERROR: moving during Testrun",
					System.currentTimeMillis());
			// check is never reset, so this logs at most once per listener instance, even across
			// later test runs.
			check = true;

		}
		cnt++;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
