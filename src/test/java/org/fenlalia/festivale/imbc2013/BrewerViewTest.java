/*
 * Checks the producer page, once opened from a click on a producer row and once with no intent.
 * The first test reads the text fields and drawables, then follows the web and Twitter fields to
 * the ACTION_VIEW intents they start. The second shows that without a producer the fields stay
 * empty and the location flag is hidden.
 */
package org.fenlalia.festivale.imbc2013;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrewerViewTest extends AppTestBase {

	/**
	 * Casts to TextView, so id must name a TextView. An id missing from the layout makes
	 * findViewById return null and this line throw.
	 */
	static String text(BrewerView view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheProducerAndOpensItsLinks() {
		BrewerList list = start(BrewerList.class, null);
		BrewerListTest.row(list, "Magic Rock").performClick();
		BrewerView view = start(BrewerView.class, shadowOf(list).getNextStartedActivity());

		assertEquals("Magic Rock", view.getSupportActionBar().getTitle());
		assertEquals("Bold hoppy beers from Huddersfield.", text(view, R.id.producer_description));
		assertEquals("Huddersfield, West Yorkshire", text(view, R.id.producer_title_location));
		assertEquals(R.drawable.flag_locale, imageRes(view.findViewById(R.id.producer_location)));
		assertEquals(R.drawable.brewery_magic_rock, imageRes(view.findViewById(R.id.producer_icon)));

		view.findViewById(R.id.producer_web).performClick();
		Intent web = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.magicrockbrewing.com", web.getDataString());

		// The handle is shown with a leading @, and the URL the click opens has no @.
		assertEquals("@MagicRockBrewCo", text(view, R.id.producer_twitter));
		view.findViewById(R.id.producer_twitter).performClick();
		assertEquals("http://www.twitter.com/MagicRockBrewCo", shadowOf(view).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutAnIdItOpensBlank() {
		BrewerView view = start(BrewerView.class, null);
		assertEquals("", text(view, R.id.producer_description));
		assertEquals("", text(view, R.id.producer_web));
		assertEquals("", text(view, R.id.producer_twitter));
		assertEquals(View.GONE, view.findViewById(R.id.producer_location).getVisibility());
	}
}
