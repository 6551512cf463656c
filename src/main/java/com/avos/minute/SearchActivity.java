/*
 * Searches either users or tags on a remote API and hands the response to a handler that fills the
 * result ListView. The searchUser flag, switched by the two tab views, picks the endpoint.
 * currentQuery keeps the last query, so switching tabs re-runs it and onCreateOptionsMenu can
 * restore it into the SearchView. Queries come from an ACTION_SEARCH launch intent, from
 * submitting the SearchView, or from typing more than two characters, and each non-empty one is
 * saved as a recent suggestion before the request is sent.
 */
package com.avos.minute;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.avos.avoscloud.AVAnalytics;
import com.avos.minute.handler.TagSearchResponseHandler;
import com.avos.minute.handler.UserSearchResponseHandler;
import com.avos.minute.tools.RestClient;
import com.avos.minute.util.StringUtil;
import com.loopj.android.http.RequestParams;

import java.util.List;

public class SearchActivity extends SherlockActivity implements
    SearchView.OnQueryTextListener {
  private static final String TAG = SearchActivity.class.getSimpleName();
  /**
   * true means user search, false tag search; the screen starts on user search.
   */
  private boolean searchUser = true;
  private TextView userTab = null;
  private TextView tagTab = null;
  private String currentQuery = "";
  private ListView resultList = null;
  private SearchView searchView = null;

  @SuppressLint("DefaultLocale")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_search);
    userTab = (TextView) this.findViewById(R.id.tab_user);
    // Switching tabs updates the hint and tab backgrounds, then repeats the current query against
    // the other endpoint.
    userTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        searchUser = true;
        searchView.setQueryHint(getResources().getString(R.string.user_search_hint));
        userTab.setBackgroundResource(R.drawable.tab_selected_focused_apptheme);
        tagTab.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        doMySearch(currentQuery);
      }
    });

    tagTab = (TextView) this.findViewById(R.id.tab_tag);
    tagTab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        searchUser = false;
        searchView.setQueryHint(getResources().getString(R.string.tag_search_hint));
        userTab.setBackgroundResource(R.drawable.tab_unselected_apptheme);
        tagTab.setBackgroundResource(R.drawable.tab_selected_focused_apptheme);
        doMySearch(currentQuery);
      }
    });
    resultList = (ListView) this.findViewById(R.id.search_result_list);
    Intent intent = getIntent();
    // Only an ACTION_SEARCH launch carries an initial query in the SearchManager.QUERY extra;
    // other launches wait for input.
    if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
      String query = intent.getStringExtra(SearchManager.QUERY);
      doMySearch(query);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Take appropriate action for each action item click
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);

    }

  }

  @Override
  public void onBackPressed() {

    finish();
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);

  }

  @SuppressWarnings("deprecation")
  @SuppressLint("Override")
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getSupportMenuInflater().inflate(R.menu.actionsearch, menu);

    // Get the SearchView and set the searchable configuration
    MenuItem searchAction = menu.getItem(0);

    // The SearchView exists only once the menu is inflated; it is kept in a field for the tab
    // listeners and the query restore below.
    searchView = (SearchView) searchAction.getActionView();
    searchView.setIconifiedByDefault(true);
    View searchPlate = searchView.findViewById(R.id.abs__search_plate);
    if (searchPlate != null) {
      searchPlate.setBackgroundResource(R.drawable.textfield_white);
    }

    // Assumes current activity is the searchable activity
    SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
    if (searchManager != null) {
      List<SearchableInfo> searchables = searchManager.getSearchablesInGlobalSearch();
      // Prefer the app's own suggestion provider if it is registered for global search
      SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
      for (SearchableInfo inf : searchables) {
        if (inf.getSuggestAuthority() != null
            && inf.getSuggestAuthority().startsWith("com.avos.minute.util")) {
          info = inf;
        }
      }
      searchView.setSearchableInfo(info);
    }

    searchView.setOnQueryTextListener(this);
    // Restores the last query without submitting it, so recreating the menu fires no new search.
    searchView.setQuery(currentQuery, false);
    searchView.setOnCloseListener(new SearchView.OnCloseListener() {

      @Override
      public boolean onClose() {
        Log.d(TAG, "searchView onClose");
        return false;
      }
    });

    searchView.setFocusable(true);
    // Expands the action view at once, so the search field is open when the screen appears.
    searchAction.expandActionView();
    return true;
  }

  /**
   * Called from onResume, so the title and up navigation are set each time the activity comes to
   * the front.
   */
  private void setupActionBar() {
    ActionBar actionBar = this.getSupportActionBar();
    actionBar.setTitle(this.getResources().getText(R.string.action_item_search));
    actionBar.setDisplayShowTitleEnabled(true);
    actionBar.setDisplayHomeAsUpEnabled(true);
    actionBar.setDisplayShowHomeEnabled(true);
    actionBar.setDisplayUseLogoEnabled(false);
  }

  private void doMySearch(String query) {
    currentQuery = query;
    // An empty query only updates currentQuery and sends nothing.
    if (!StringUtil.empty(query)) {
      SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this,
          "com.avos.minute.util.SearchSuggestionsProvider", 1);
      suggestions.saveRecentQuery(query, null);
      RequestParams params = new RequestParams();
      // Asks for the first page of up to 30 results, starting at offset 0.
      params.put("start", "0");
      params.put("limit", "30");
      if (searchUser) {
        String userSearchUrl = StringUtil.searchQuery(
            "http://api.example/api/v1/users/search/:terms", query);

        RestClient.get(userSearchUrl, params, new UserSearchResponseHandler(this,
            resultList));

      } else {
        String tagSearchUrl = StringUtil.searchQuery(
            "http://api.example/api/v1/tags/search/:terms", query);
        RestClient.get(tagSearchUrl, params, new TagSearchResponseHandler(this,
            resultList));
      }
    }

  }

  @Override
  public boolean onQueryTextSubmit(String query) {
    doMySearch(query);
    // Returning true tells the SearchView the submit was handled, so it launches no search intent
    // of its own.
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {
    // Searches live once the text is longer than two characters, e.g. "ab" does nothing but "abc"
    // sends a request, and each later keystroke sends another; shorter text leaves the previous
    // results in place.
    if (newText != null && newText.length() > 2) {
      return onQueryTextSubmit(newText);
    }
    return true;
  }

  @Override
  public void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
    setupActionBar();
    AVAnalytics.onResume(this);
  }

  @Override
  public void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
    AVAnalytics.onPause(this);
  }
}
