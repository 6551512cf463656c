// Stand-in for the map SDK's location manager: hands every call on to Android's LocationManager.
// The SDK's own provider name "lbs" (network positioning) is the network provider here.
package com.amap.api.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private static final String LBS_PROVIDER = "lbs";

    private final LocationManager locationManager;
    private final Map<AMapLocationListener, LocationListener> listeners = new HashMap<AMapLocationListener, LocationListener>();

    private LocationManagerProxy(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy(context);
    }

    public String getBestProvider(Criteria criteria, boolean enabledOnly) {
        return locationManager.getBestProvider(criteria, enabledOnly);
    }

    public AMapLocation getLastKnownLocation(String provider) {
        Location location = locationManager.getLastKnownLocation(androidProvider(provider));
        return location == null ? null : new AMapLocation(location);
    }

    public void requestLocationUpdates(String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        LocationListener forward = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(new AMapLocation(location));
            }

            @Override
            public void onProviderEnabled(String provider) {
                listener.onProviderEnabled(provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                listener.onProviderDisabled(provider);
            }
        };
        removeUpdates(listener);
        listeners.put(listener, forward);
        locationManager.requestLocationUpdates(androidProvider(provider), minTime, minDistance, forward);
    }

    public void removeUpdates(AMapLocationListener listener) {
        LocationListener forward = listeners.remove(listener);
        if (forward != null) {
            locationManager.removeUpdates(forward);
        }
    }

    public void destory() {
        for (LocationListener forward : listeners.values()) {
            locationManager.removeUpdates(forward);
        }
        listeners.clear();
    }

    /**
     * A fix from the SDK's "lbs" provider carries the city and province in the real SDK. Here the
     * Android network provider stands in for it, so getCity and getProvince return null unless
     * that provider's extras set them.
     */
    private static String androidProvider(String provider) {
        return LBS_PROVIDER.equals(provider) ? LocationManager.NETWORK_PROVIDER : provider;
    }
}
