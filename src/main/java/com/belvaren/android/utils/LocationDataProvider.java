package com.belvaren.android.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LocationDataProvider {
	private Timer timeoutTimer;
	private LocationManager lm;
	private LocationResult locationResult;
	private boolean gps_enabled = false;
	private boolean network_enabled = false;
	private Context context;

	public LocationDataProvider(Context context) {
		this.context = context;
	}

	public interface LocationResult {
		public void gotLocation(Location location);
	}

	public boolean getLocation(Context context, LocationResult result,
			boolean useLastKnown) {
		locationResult = result;
		if (lm == null) {
			lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		if (useLastKnown) {
			List<String> providers = lm.getProviders(true);

			for (int i = providers.size() - 1; i >= 0; i--) {
				Location location = lm.getLastKnownLocation(providers.get(i));
				if (location != null) {
					result.gotLocation(location);
					return true;
				}
			}
		}

		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (!gps_enabled && !network_enabled) {
			result.gotLocation(null);
			return false;
		}

		if (gps_enabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
					locationListenerGps);
		}

		if (network_enabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0,
					locationListenerNetwork);
		}

		timeoutTimer = new Timer();
		timeoutTimer.schedule(new GetLastLocation(), 20000);
		return true;
	}

	public void cancelLocationRetrieving() {
		if (lm != null) {
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}		
		if (timeoutTimer != null) {
			timeoutTimer.cancel();
		}
	}
	
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			timeoutTimer.cancel();
			locationResult.gotLocation(location);
			if (lm != null) {
				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerNetwork);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			timeoutTimer.cancel();
			locationResult.gotLocation(location);
			if (lm != null) {
				lm.removeUpdates(this);
				lm.removeUpdates(locationListenerGps);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			if (lm != null) {
				lm.removeUpdates(locationListenerGps);
				lm.removeUpdates(locationListenerNetwork);

				Location net_loc = null, gps_loc = null;
				if (gps_enabled) {
					gps_loc = lm
							.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (network_enabled) {
					net_loc = lm
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}

				// if there are both values use the latest one
				if (gps_loc != null && net_loc != null) {
					if (gps_loc.getTime() > net_loc.getTime()){
						locationResult.gotLocation(gps_loc);
					}else{
						locationResult.gotLocation(net_loc);
					}
					return;
				}

				if (gps_loc != null) {
					locationResult.gotLocation(gps_loc);
					return;
				}
				if (net_loc != null) {
					locationResult.gotLocation(net_loc);
					return;
				}
				locationResult.gotLocation(null);

			}
		}
	}
}
