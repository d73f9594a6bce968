/*
 * Shows credit pages in a WebView. A string array resource lists asset file names, and the action
 * bar's list navigation, filled from a parallel titles array, switches between them. Position i in
 * the titles is used as index i into the pages, so both arrays must be in the same order.
 * credit_current_index links the two: onNavigationItemSelected stores the chosen position and
 * loadPageFromIndex reads it.
 */
package org.fenlalia.festivale.imbc2013;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import org.fenlalia.beerdfestivale.BaseUtil;

public class FestCredits extends SherlockActivity implements
		ActionBar.OnNavigationListener {

	private static final String filename_prepend = "file:///android_asset/";

	private WebView page = null;
	private ImageView splash = null;
	private ActionBar actionbar = null;
	/**
	 * Starts at 0, so the first page is loaded during onCreate.
	 */
	private int credit_current_index = 0;
	private String[] credit_files = null;
	private int credit_file_count = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.credits);

		initContents();
		initActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true with no items, so the screen has no options menu entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemID = item.getItemId();

		switch (itemID) {
		// With an action bar, home just closes the credits.
		case android.R.id.home:
			/*
			 * Without an action bar this falls through to the default handling
			 */
			if (actionbar != null) {
				finish();
				break;
			}
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return (handled);
	}

	private void initContents() {
		credit_files = getResources().getStringArray(R.array.credits_section_pages);
		credit_file_count = credit_files.length;

		page = (WebView) findViewById(R.id.basic_webview);
		splash = (ImageView) findViewById(R.id.credits_image);

		// Transparent, so the layout behind the page shows through.
		page.setBackgroundColor(0x00000000);
		loadPageFromIndex();		
	}

	private void loadPageFromIndex() {
		if (credit_files != null && page != null) {
			// An index outside the array is ignored, and the splash image is hidden only when a
			// page is actually loaded.
			if (credit_current_index < credit_file_count && credit_current_index >= 0) {
				StringBuffer url = new StringBuffer();
				url.append(filename_prepend);
				url.append(credit_files[credit_current_index]);
				if (splash != null) {
					splash.setVisibility(View.GONE);
				}
				page.loadUrl(url.toString());
			}
		}
	}

	private void initActionBar() {
		actionbar = getSupportActionBar();
		if (actionbar != null) {
			Preloader.showActionBarBG(getApplicationContext(), actionbar);
			
			ArrayAdapter<CharSequence> list = ArrayAdapter
					.createFromResource(actionbar.getThemedContext(),
							R.array.credits_section_titles,
							R.layout.sherlock_spinner_item);
			list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);

			// List mode routes selections to onNavigationItemSelected through the callbacks
			// registered with this.
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			actionbar.setListNavigationCallbacks(list, this);
			actionbar.setDisplayUseLogoEnabled(true);
			actionbar.setDisplayShowHomeEnabled(true);
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setDisplayShowTitleEnabled(false);
		}
	}

	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (actionbar == null) {
			actionbar = getSupportActionBar();
		}
		// A selection equal to the page already shown does not reload it.
		if (actionbar != null && credit_current_index != itemPosition) {
			credit_current_index = itemPosition;
			loadPageFromIndex();
		}
		return (true);
	}

	protected class CreditsURLListener implements View.OnClickListener {

		private String url;

		CreditsURLListener(String web) {
			url = web;
			if (!url.startsWith(BaseUtil.STR_HTTP) && !url.startsWith(BaseUtil.STR_HTTPS)) {
				url = BaseUtil.STR_HTTP + url;
			}
		}

		public void onClick(View v) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}
}
