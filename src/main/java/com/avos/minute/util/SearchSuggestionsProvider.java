/*
 * Supplies recent search queries as suggestions; code that saves queries must use the same
 * authority and mode set here.
 */
package com.avos.minute.util;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionsProvider extends SearchRecentSuggestionsProvider {

	public static final String AUTHORITY = "com.avos.minute.util.SearchSuggestionsProvider";

	public static final int MODE = DATABASE_MODE_QUERIES;
	
	public SearchSuggestionsProvider() {
	        setupSuggestions(AUTHORITY, MODE);
	}
}
