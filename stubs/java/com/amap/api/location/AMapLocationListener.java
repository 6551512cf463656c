// Stand-in for the map SDK's location listener: Android's LocationListener plus a callback that
// gets the fix as an AMapLocation.
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {
    void onLocationChanged(AMapLocation location);
}
