package com.avos.minute.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.avos.minute.ActivityActivity;
import com.avos.minute.ExploreActivity;
import com.avos.minute.HomeActivity;
import com.avos.minute.R;

/**
 * Navigation popup of the older screens: home, explore and activity rows, each starting its
 * screen. The row of the screen that owns the popup only closes it. The screens show, toggle and
 * dismiss the popup themselves.
 */
public class NavigationListView implements View.OnClickListener {

	Activity mActivity;
	int currentId;
	PopupWindow navigationView;

	public NavigationListView(Activity activity, int currentId) {
		this.mActivity = activity;
		this.currentId = currentId;
		// There is no parent view. The popup sets the size itself: as wide as the screen allows
		// and as tall as its rows.
		View content = activity.getLayoutInflater().inflate(R.layout.item_navigation_list, null);
		content.findViewById(R.id.navigation_home).setOnClickListener(this);
		content.findViewById(R.id.navigation_explore).setOnClickListener(this);
		content.findViewById(R.id.navigation_activity).setOnClickListener(this);
		navigationView = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	public PopupWindow getNavigationView() {
		return navigationView;
	}

	@Override
	public void onClick(View v) {
		// The popup is dismissed before anything else, so a tap on the current screen's row only
		// closes it.
		navigationView.dismiss();
		if (v.getId() == currentId) {
			return;
		}
		// Only the three rows registered above call this method. Any row other than home or
		// explore opens the activity screen.
		Class<?> target = ActivityActivity.class;
		if (v.getId() == R.id.navigation_home) {
			target = HomeActivity.class;
		} else if (v.getId() == R.id.navigation_explore) {
			target = ExploreActivity.class;
		}
		mActivity.startActivity(new Intent(mActivity, target));
		// This must follow startActivity, where it replaces that start's transition with a fade.
		mActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
}
