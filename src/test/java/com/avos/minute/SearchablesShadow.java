package com.avos.minute;

import android.app.SearchManager;
import android.app.SearchableInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in (registered in robolectric.properties for every run): the device's search service.
 * Robolectric's answers null for the global searchables, where a device answers its (here empty) list.
 */
@Implements(SearchManager.class)
public class SearchablesShadow extends ShadowSearchManager {
    /**
     * An empty list, never null, so callers can iterate over the global searchables as they would
     * on a device.
     */
    @Implementation
    protected List<SearchableInfo> getSearchablesInGlobalSearch() {
        return new ArrayList<SearchableInfo>();
    }
}
