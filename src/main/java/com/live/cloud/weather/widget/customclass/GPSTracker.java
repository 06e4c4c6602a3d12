/*
 * Takes one cached fix when built and never refreshes it; callers check canGetLocation before the
 * getters, which dereference the fix.
 */
package com.live.cloud.weather.widget.customclass;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's last known location: the GPS provider's, else the network provider's.
 */
public class GPSTracker {

  private Location location;

  public GPSTracker(Context context, Context activity) {
    LocationManager locationManager = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    // Falls back only when GPS has no cached fix, so an old GPS fix still wins over a newer
    // network one.
    if (location == null) {
      location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }
  }

  public boolean canGetLocation() {
    return location != null;
  }

  public double getLatitude() {
    return location.getLatitude();
  }

  public double getLongitude() {
    return location.getLongitude();
  }
}
