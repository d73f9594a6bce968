/*
 * Drives the producer list through the AppTestBase helpers. The first test checks one row's
 * location, logo and flag, and that a click opens the producer page. The second combines the type
 * filter with the sort order. The third loads the served feed, then closes a screen during a
 * refresh. The row helper finds a producer by its place in names(list) and then settles, so work
 * started for the row, such as its logo, has finished before the checks.
 */
package org.fenlalia.festivale.imbc2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.fenlalia.beerdfestivale.BitmapUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BrewerListTest extends AppTestBase {

	static View row(BrewerList list, String name) {
		ListView lv = list.getListView();
		// An unknown name is not caught here: indexOf gives -1, and that index goes straight to
		// getView.
		View v = lv.getAdapter().getView(names(list).indexOf(name), null, lv);
		settle();
		return v;
	}

	@Test
	public void rowsShowProducersWithLogosFlagsAndOpenTheirPage() {
		BrewerList list = start(BrewerList.class, null);
		assertEquals(Arrays.asList("Brasserie de la Senne", "Magic Rock", "Mikkeller", "Orchard Lane Brewery",
				"The Kernel", "Thistly Cross"), names(list));

		View rock = row(list, "Magic Rock");
		assertEquals("Huddersfield, West Yorkshire", ((TextView) rock.findViewById(R.id.bottomtext)).getText().toString());
		ImageView logo = rock.findViewById(R.id.icon);
		// The logo must already be a plain BitmapDrawable created from the producer's own
		// drawable, not a BitmapUtils.AsyncDrawable.
		assertTrue(logo.getDrawable() instanceof BitmapDrawable);
		assertFalse(logo.getDrawable() instanceof BitmapUtils.AsyncDrawable);
		assertEquals(R.drawable.brewery_magic_rock, shadowOf(((BitmapDrawable) logo.getDrawable()).getBitmap()).getCreatedFromResId());
		assertEquals(R.drawable.flag_locale, imageRes(rock.findViewById(R.id.location_icon)));

		View senne = row(list, "Brasserie de la Senne");
		// The other producer's icon is default_brewery_diabled and its flag is flag_be, so both
		// drawables vary per producer.
		assertEquals(R.drawable.default_brewery_diabled, imageRes(senne.findViewById(R.id.icon)));
		assertEquals(R.drawable.flag_be, imageRes(senne.findViewById(R.id.location_icon)));

		// Starting the intent the click produced shows the producer's name as the title, which
		// proves the intent carries enough to find that producer.
		senne.performClick();
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(BrewerView.class.getName(), view.getComponent().getClassName());
		assertEquals("Brasserie de la Senne", start(BrewerView.class, view).getSupportActionBar().getTitle());
	}

	@Test
	public void typeSpinnerFiltersAndSortSpinnerSorts() {
		BrewerList list = start(BrewerList.class, null);

		// Positions 1, 2 and 5 each keep a different subset. Sort position 1 reverses the name
		// order and stays in force when the type returns to 0, until sort position 0 restores
		// ascending order.
		select(list, R.id.type_spinner, 1);
		assertEquals(Arrays.asList("Magic Rock", "The Kernel"), names(list));
		select(list, R.id.type_spinner, 2);
		assertEquals(Arrays.asList("Brasserie de la Senne", "Magic Rock", "Mikkeller", "Orchard Lane Brewery"), names(list));
		select(list, R.id.type_spinner, 5);
		assertEquals(Arrays.asList("Brasserie de la Senne", "Mikkeller"), names(list));

		select(list, R.id.sort_spinner, 1);
		assertEquals(Arrays.asList("Mikkeller", "Brasserie de la Senne"), names(list));
		select(list, R.id.type_spinner, 0);
		assertEquals(Arrays.asList("Thistly Cross", "The Kernel", "Orchard Lane Brewery", "Mikkeller", "Magic Rock",
				"Brasserie de la Senne"), names(list));
		select(list, R.id.sort_spinner, 0);
		assertEquals("Brasserie de la Senne", names(list).get(0));
	}

	@Test
	public void refreshLoadsTheServedFeed() {
		setOnline(false);
		BrewerList list = start(BrewerList.class, null);
		assertTrue(names(list).contains("Hop Garden Brewery"));

		setOnline(true);
		shadowOf(list).clickMenuItem(R.id.menuopt_refresh);
		settle();
		assertEquals(Arrays.asList("Brasserie de la Senne", "Magic Rock", "Mikkeller", "Orchard Lane Brewery",
				"The Kernel", "Thistly Cross"), names(list));

		// closing the screen during a refresh takes the refresh's dialog down with it
		ActivityController<BrewerList> closing = Robolectric.buildActivity(BrewerList.class).setup();
		settle();
		shadowOf(closing.get()).clickMenuItem(R.id.menuopt_refresh);
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		closing.pause().stop().destroy();
		assertFalse(loading.isShowing());
		settle();
	}
}
