// Stand-in for the map SDK's POI search: searches the places in the classpath data file
// amap_pois.json by keyword (title or address) and category ("|"-separated type prefixes) within
// a circle around a point, nearest first, and calls the listener back on the main looper with the
// page the query asks for (pages counted from 0). Code 0 is success, 1 a failure to read the data.
// The data file holds the places of one city, so the query's city is not used.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoiSearch {
    private static final String DATA_FILE = "amap_pois.json";
    private static final double EARTH_RADIUS_METRES = 6371000;

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    /**
     * The context is ignored here, and places come from the bundled amap_pois.json rather than
     * from the map service online.
     */
    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        // Unlike the SDK, which searches in the background, the whole file read and filtering run
        // here on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                PoiResult result;
                try {
                    result = search();
                } catch (Exception e) {
                    // Every failure maps to code 1 here, while the SDK reports distinct error
                    // codes.
                    listener.onPoiSearched(null, 1);
                    return;
                }
                listener.onPoiSearched(result, 0);
            }
        });
    }

    private PoiResult search() throws Exception {
        InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream(DATA_FILE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        JSONArray places = new JSONArray(out.toString("UTF-8"));

        ArrayList<PoiItem> found = new ArrayList<PoiItem>();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            PoiItem item = new PoiItem(place.getString("title"), place.getString("snippet"),
                    place.getString("type"),
                    new LatLonPoint(place.getDouble("lat"), place.getDouble("lon")));
            if (matchesKeyword(item) && matchesCategory(item)
                    && distance(bound.center, item.getLatLonPoint()) <= bound.radius) {
                found.add(item);
            }
        }
        Collections.sort(found, new Comparator<PoiItem>() {
            public int compare(PoiItem a, PoiItem b) {
                return Double.compare(distance(bound.center, a.getLatLonPoint()),
                        distance(bound.center, b.getLatLonPoint()));
            }
        });

        int pageCount = (found.size() + query.pageSize - 1) / query.pageSize;
        int from = Math.min(query.pageNum * query.pageSize, found.size());
        int to = Math.min(from + query.pageSize, found.size());
        return new PoiResult(new ArrayList<PoiItem>(found.subList(from, to)), pageCount);
    }

    private boolean matchesKeyword(PoiItem item) {
        return query.query.length() == 0 || item.getTitle().contains(query.query)
                || item.getSnippet().contains(query.query);
    }

    private boolean matchesCategory(PoiItem item) {
        if (query.ctgr.length() == 0) {
            return true;
        }
        for (String category : query.ctgr.split("\\|")) {
            if (item.getTypeDes().startsWith(category)) {
                return true;
            }
        }
        return false;
    }

    /** Great-circle distance in metres (haversine). */
    private static double distance(LatLonPoint a, LatLonPoint b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude()))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METRES * Math.asin(Math.sqrt(h));
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
    }

    public static class Query {
        private final String query;
        private final String ctgr;
        private int pageSize = 20;
        private int pageNum = 0;

        /**
         * The city argument is dropped, so the search is not limited to a city as it is in the
         * SDK.
         */
        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.ctgr = ctgr;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters;
        }
    }
}
