package com.jaldedor.rcomobile;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Robolectric refuses GpsStatus listeners above API 30 whatever the app targets; a device keeps taking
 * them from an app that targets 25, as this one does. So the host here behaves as that device.
 */
@Implements(LocationManager.class)
public class LocationManagerTarget25 extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> listeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		listeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		listeners.remove(listener);
	}

	/** The GpsStatus listeners the app has added and not yet removed. */
	int gpsStatusListeners() {
		return listeners.size();
	}
}
