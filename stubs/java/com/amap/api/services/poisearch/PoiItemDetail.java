// Stand-in for the map SDK's POI detail result. PoiSearch runs no detail searches, so nothing
// creates one; it types OnPoiSearchListener.onPoiItemDetailSearched.
package com.amap.api.services.poisearch;

public class PoiItemDetail {
}
