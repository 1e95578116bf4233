/*
 * Stand-in for Google Play services' LocationClient (not served by any registry). It hands on to
 * Android's LocationManager and its GPS provider: the host (here Robolectric) delivers the fixes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
	private final GooglePlayServicesClient.OnConnectionFailedListener failedListener;
	private final List<android.location.LocationListener> forwarders = new ArrayList<>();

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
		this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
		this.failedListener = failedListener;
	}

	/** Connected while the GPS provider is enabled; a disabled provider fails the connection. */
	public void connect() {
		// The callback runs synchronously inside connect; Google's client connects asynchronously
		// and reports later.
		if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			callbacks.onConnected(null);
		} else {
			failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_DISABLED));
		}
	}

	public void disconnect() {
		for (android.location.LocationListener forwarder : forwarders) {
			manager.removeUpdates(forwarder);
		}
		forwarders.clear();
	}

	public Location getLastLocation() {
		return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	/** Fixes go to the listener on the main thread; the provider being disabled disconnects. */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener forwarder = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}

			@Override
			public void onProviderDisabled(String provider) {
				callbacks.onDisconnected();
			}
		};
		forwarders.add(forwarder);
		// Only the request's interval is read, with GPS as the sole provider; priority and fastest
		// interval play no part, unlike in Google's client.
		manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0, forwarder,
				Looper.getMainLooper());
	}
}
