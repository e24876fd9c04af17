package com.mivorio.dev603083.app689611;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the content view and the toolbar, colours the screen from the
 * theme's toolbar_theme once the subclass's onCreate has run, logs a screen view on start and asks
 * for the delayed ad once.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	private static final String TAG = "MivorioActivity";
	private static final long AD_LOAD_DELAY = 1000;

	private final Handler handler = new Handler();
	private boolean adLoadPosted;
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/** Calls setContentView with the screen's layout. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected boolean isToolbarEnabled() {
		return false;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return false;
	}

	/** Class names, relative to the package, of the screens that Up may open; the first is used. */
	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	/** True when the base also colours the status bar with the toolbar swatch. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int swatch, int textColor) {
	}

	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) {
					actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
				}
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int swatch = ThemeUtils.getThemeColor(this, toolbarThemeId);
			if (getHandleCustomWindowColor()) {
				getWindow().setStatusBarColor(swatch);
			}
			onToolbarSwatchReady(swatch, ThemeUtils.getForegroundColor(swatch));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Analytics is not part of this app: the screen view is only logged.
		Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
		if (!adLoadPosted) {
			adLoadPosted = true;
			handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY);
		}
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(int titleId) {
		setTitle(titleId);
	}

	/** The base's part of the options menu; show says whether the menu shows. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean show) {
		super.onCreateOptionsMenu(menu);
		return show;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			String[] parents = getParentClassNamesArray();
			if (parents.length > 0) {
				Intent intent = new Intent();
				intent.setClassName(this, getPackageName() + "." + parents[0]);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether the app's navigation style, one config string, is the one asked for. */
	public static class NavigationHelper {
		public boolean isAvailable(Context context, String style) {
			return style.equals(context.getString(R.string.navigation_style));
		}
	}
}
