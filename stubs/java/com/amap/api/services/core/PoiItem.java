// Stand-in for the map SDK's point of interest: a titled place with an address, a type and a
// position, as read from the POI data file by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {
    private final String title;
    private final String snippet;
    private final String typeDes;
    private final LatLonPoint point;

    public PoiItem(String title, String snippet, String typeDes, LatLonPoint point) {
        this.title = title;
        this.snippet = snippet;
        this.typeDes = typeDes;
        this.point = point;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public String getTypeDes() {
        return typeDes;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    @Override
    public String toString() {
        return title;
    }
}
