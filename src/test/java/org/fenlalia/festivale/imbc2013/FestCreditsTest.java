/*
 * Opens the credits screen from the drink list's menu and checks that the action bar's three-entry
 * list chooses the page the WebView loads: about.html at start, thanks.html after the third entry.
 */
package org.fenlalia.festivale.imbc2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FestCreditsTest extends AppTestBase {

	@Test
	public void theActionBarListChoosesTheCreditPage() throws Exception {
		BeerList list = start(BeerList.class, null);
		shadowOf(list).clickMenuItem(R.id.menuopt_credits);
		FestCredits credits = start(FestCredits.class, shadowOf(list).getNextStartedActivity());
		WebView page = (WebView) credits.findViewById(R.id.basic_webview);
		assertEquals("file:///android_asset/about.html", shadowOf(page).getLastLoadedUrl());

		ActionBar bar = credits.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(3, bar.getNavigationItemCount());
		bar.setSelectedNavigationItem(2);
		// The new page is only loaded after settle. The last check reads the asset's first byte:
		// an empty file gives -1 and fails the test, and a missing file throws.
		settle();
		assertEquals("file:///android_asset/thanks.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(credits.getAssets().open("thanks.html").read() > 0);
	}
}
