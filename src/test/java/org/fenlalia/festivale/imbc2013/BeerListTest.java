/*
 * Drives the drink list screen through the AppTestBase helpers. Each test starts the list, then
 * checks its rows, its filter and sort spinners or its refresh menu. Rows are found by building
 * each adapter position afresh and matching the name text. Whether the starting data is the
 * offline set or the served feed depends on setOnline, called before start or before refresh.
 */
package org.fenlalia.festivale.imbc2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeerListTest extends AppTestBase {

	/**
	 * Builds every position with a null convertView, so each row is inflated fresh, and returns
	 * the first row whose toptext equals name. With no match it fails the test with an
	 * AssertionError naming the drink, rather than returning null.
	 */
	static View row(BeerList list, String name) {
		ListView lv = list.getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (name.equals(((TextView) v.findViewById(R.id.toptext)).getText().toString())) return v;
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void rowsShowTheDrinks() {
		BeerList list = start(BeerList.class, null);

		// One row is checked for a struck-through name, its producer in bottomtext, the cask icon
		// and a hidden flag. The next row is checked for the opposite: no strike-through, the keg
		// icon and a visible flag_be.
		View gone = row(list, "Dark Arts");
		TextView name = gone.findViewById(R.id.toptext);
		assertTrue((name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		assertEquals("Magic Rock", ((TextView) gone.findViewById(R.id.bottomtext)).getText().toString());
		assertEquals(R.drawable.icon_cask, imageRes(gone.findViewById(R.id.icon)));
		assertEquals(View.GONE, gone.findViewById(R.id.location_icon).getVisibility());

		View foreign = row(list, "Taras Boulba");
		name = foreign.findViewById(R.id.toptext);
		assertEquals(0, name.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
		assertEquals("4.5%", ((TextView) foreign.findViewById(R.id.abvtext)).getText().toString());
		assertEquals(R.drawable.icon_keg, imageRes(foreign.findViewById(R.id.icon)));
		ImageView flag = foreign.findViewById(R.id.location_icon);
		assertEquals(View.VISIBLE, flag.getVisibility());
		assertEquals(R.drawable.flag_be, imageRes(flag));

		// A drink with no known ABV shows this placeholder text instead of a number, and its
		// noted_icon text is empty.
		assertEquals("??? %", ((TextView) row(list, "Table Beer").findViewById(R.id.abvtext)).getText().toString());
		assertEquals("", ((TextView) row(list, "Table Beer").findViewById(R.id.noted_icon)).getText().toString());
	}

	@Test
	public void aRecycledRowShowsTheFlagOfItsNewDrink() {
		BeerList list = start(BeerList.class, null);
		ListView lv = list.getListView();
		View local = row(list, "Cannonball");
		int foreign = names(list).indexOf("Beer Geek Breakfast");

		// Passes a row built for a drink with a hidden flag as convertView. This checks that reuse
		// sets the flag back to VISIBLE and gives it the new drink's drawable.
		View v = lv.getAdapter().getView(foreign, local, lv);
		assertEquals(View.VISIBLE, v.findViewById(R.id.location_icon).getVisibility());
		assertEquals(R.drawable.flag_dk, imageRes(v.findViewById(R.id.location_icon)));
	}

	@Test
	public void typeAndDaySpinnersFilterTheList() {
		BeerList list = start(BeerList.class, null);

		// Of the type_spinner positions used here, 2 keeps four drinks, 4 keeps two, 3 keeps one
		// and 0 keeps all ten. Each choice also shows a toast naming it.
		select(list, R.id.type_spinner, 2);
		assertEquals("Showing keg beers", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Beer Geek Breakfast", "Cannonball", "Orchard Wheat", "Taras Boulba"), names(list));

		select(list, R.id.type_spinner, 4);
		assertEquals("Showing foreign drinks", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Beer Geek Breakfast", "Taras Boulba"), names(list));

		select(list, R.id.type_spinner, 3);
		assertEquals(Arrays.asList("Thistly Cross Original"), names(list));

		// back to all: a drink whose producer only the drinks feed names comes back too
		select(list, R.id.type_spinner, 0);
		assertEquals("Showing all drinks", ShadowToast.getTextOfLatestToast());
		assertEquals(10, names(list).size());
		assertEquals("Orchard Lane Brewery", ((TextView) row(list, "Orchard Wheat").findViewById(R.id.bottomtext)).getText().toString());

		// The day filter stacks on the type filter: other_spinner position 1 keeps five drinks,
		// and type_spinner 1 afterwards narrows those same five to two instead of clearing the
		// day.
		select(list, R.id.other_spinner, 1);
		assertEquals("Showing Thursday's drinks", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Cannonball", "Dark Arts", "Orchard Wheat", "Rapture", "Thistly Cross Original"), names(list));

		select(list, R.id.type_spinner, 1);
		assertEquals(Arrays.asList("Dark Arts", "Rapture"), names(list));
	}

	@Test
	public void sortSpinnerSortsBehindAProgressDialog() {
		BeerList list = start(BeerList.class, null);

		// Position 2 sorts by ABV behind a ProgressDialog. The row with unknown ABV comes first.
		select(list, R.id.sort_spinner, 2);
		assertEquals("Sorting by ABV…", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		List<String> rows = rows(list.getListView());
		assertTrue(rows.get(0).endsWith("??? %"));
		assertTrue(rows.get(rows.size() - 1).startsWith("Beer Geek Breakfast"));

		select(list, R.id.sort_spinner, 3);
		assertEquals("Beer Geek Breakfast", names(list).get(0));

		// Position 1 orders by producer, which is read from the middle field of the row strings
		// (name | producer | ABV).
		select(list, R.id.sort_spinner, 1);
		rows = rows(list.getListView());
		assertTrue(rows.get(0).contains("| Brasserie de la Senne |"));
		assertTrue(rows.get(rows.size() - 1).contains("| Thistly Cross |"));
	}

	@Test
	public void refreshLoadsTheServedFeedAndKeepsTheDayFilter() {
		// Offline, the list holds a drink the served feed lacks and lacks one the feed has, so the
		// two sources can be told apart by name.
		setOnline(false);
		BeerList list = start(BeerList.class, null);
		assertTrue(names(list).contains("Garden Pale"));
		assertFalse(names(list).contains("Rapture"));

		select(list, R.id.other_spinner, 1);
		assertEquals(Arrays.asList("Cannonball", "Dark Arts", "Thistly Cross Original"), names(list));

		setOnline(true);
		// Refresh loads the served feed while the day filter stays on, giving the same five rows
		// as the online Thursday list in the filter test.
		shadowOf(list).clickMenuItem(R.id.menuopt_refresh);
		settle();
		assertEquals(Arrays.asList("Cannonball", "Dark Arts", "Orchard Wheat", "Rapture", "Thistly Cross Original"), names(list));
		TextView gone = row(list, "Dark Arts").findViewById(R.id.toptext);
		assertNotEquals(0, gone.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

		// started again, the list comes from the database and still follows the feed
		BeerList again = start(BeerList.class, null);
		List<String> names = names(again);
		assertTrue(names.contains("Rapture"));
		assertFalse(names.contains("Garden Pale"));
		gone = row(again, "Dark Arts").findViewById(R.id.toptext);
		assertNotEquals(0, gone.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);
	}
}
