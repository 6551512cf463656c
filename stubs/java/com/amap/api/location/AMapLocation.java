// Stand-in for the map SDK's location fix: an android.location.Location whose city, province and
// city code come from the extras "city", "province" and "citycode" when the provider sets them.
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {

    public AMapLocation(Location location) {
        super(location);
    }

    private String extra(String key) {
        Bundle extras = getExtras();
        return extras == null ? null : extras.getString(key);
    }

    public String getCity() {
        return extra("city");
    }

    public String getProvince() {
        return extra("province");
    }

    public String getCityCode() {
        return extra("citycode");
    }
}
