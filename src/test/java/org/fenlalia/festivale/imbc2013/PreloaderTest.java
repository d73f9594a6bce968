/*
 * Covers the start screen in three cases. Online, it loads the feed and then opens the drink list.
 * Offline, it opens the list with the bundled data, and a later start with data already stored
 * opens the list at once. With read-only external storage, it shows a toast and finishes without
 * opening anything.
 */
package org.fenlalia.festivale.imbc2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreloaderTest extends AppTestBase {

	@Test
	public void startLoadsTheFeedAndOpensTheDrinkList() {
		// Built with setup and then polled with waitFor, because the drink list is started only
		// once loading has ended, not during setup itself.
		Preloader preloader = Robolectric.buildActivity(Preloader.class).setup().get();
		waitFor(() -> shadowOf(preloader).peekNextStartedActivity() != null);
		Intent next = shadowOf(preloader).getNextStartedActivity();
		assertEquals(BeerList.class.getName(), next.getComponent().getClassName());
		assertTrue(preloader.isFinishing());

		BeerList list = Robolectric.buildActivity(BeerList.class, next).setup().get();
		List<String> rows = rows(list.getListView());
		// Printing the rows before the check shows the whole list in the test output when the
		// expected row is missing.
		for (String row : rows) System.out.println(row);
		assertTrue(rows.contains("Rapture | Magic Rock | 4.6%"));
	}

	@Test
	public void offlineTheStartLoadsTheBundledDataAndLaterStartsUseTheDatabase() {
		setOnline(false);
		Preloader preloader = start(Preloader.class, null);
		BeerList list = start(BeerList.class, shadowOf(preloader).getNextStartedActivity());
		List<String> names = names(list);
		assertTrue(names.contains("Garden Pale"));
		assertFalse(names.contains("Rapture"));

		// with data in the database the start opens the list at once, without a download
		setOnline(true);
		// There is no waitFor here: isFinishing right after setup shows the list opened without a
		// download, and the equal names show the stored offline data was kept.
		preloader = Robolectric.buildActivity(Preloader.class).setup().get();
		assertTrue(preloader.isFinishing());
		list = start(BeerList.class, shadowOf(preloader).getNextStartedActivity());
		assertEquals(names, names(list));
	}

	@Test
	public void withoutWritableStorageTheStartFinishesAndLoadsNothing() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		Preloader preloader = start(Preloader.class, null);
		assertTrue(preloader.isFinishing());
		assertEquals("External storage is not ready.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(preloader).getNextStartedActivity());
	}
}
