/*
 * Robolectric tests of RaterSession's cache, note and edit calls against data already stored in
 * the database. Before each test, one session parses the bundled data, remembers one drink and
 * closes. A second session is then opened for the test itself, so the tests read what was stored
 * rather than what was parsed. That second session is closed after each test.
 */
package org.fenlalia.beerdfestivale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenlalia.festivale.imbc2013.ResourceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaterSessionTest {
	RaterSession sess;
	Beverage breakfast;

	@Before
	public void loadTheBundledData() {
		// A separate session fills the database and is closed before sess opens, so sess has to
		// get its data from storage.
		RaterSession loader = ResourceUtils.initSession(RuntimeEnvironment.getApplication());
		ArrayList<Beverage> beers = new ArrayList<Beverage>();
		loader.parseLocalBeerData(beers, new HashMap<String, Producer>());
		loader.dbFinish();
		// Kept for its internal_id, which stays valid in the second session because both use the
		// same database.
		breakfast = RaterSessionJSONTest.named(beers, "Beer Geek Breakfast");
		sess = ResourceUtils.initSession(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		sess.dbFinish();
	}

	@Test
	public void theCacheKeepsEachDrinksTypeAndAttributes() {
		ArrayList<Beverage> beers = new ArrayList<Beverage>();
		HashMap<String, Producer> producers = new HashMap<String, Producer>();
		// Loading from the cache fills both lists and reports success: 9 drinks and 6 producers.
		assertTrue(sess.loadBeerDataCache(beers, producers));
		assertEquals(9, beers.size());
		assertEquals(6, producers.size());

		Beverage cached = sess.getBeverageFromCache(breakfast.internal_id);
		assertEquals(Beverage.KEG, cached.type);
		assertTrue(cached.isGone());
		assertEquals("yes", cached.getAttribute("sat"));
		assertEquals("Denmark", cached.getAttribute("countystate"));
		assertEquals("Mikkeller", sess.getProducerFromCache(cached.producer.internal_id).name);

		Beverage listed = RaterSessionJSONTest.named(sess.getBeverages(), "Beer Geek Breakfast");
		assertEquals(Beverage.KEG, listed.type);
		ArrayList<Beverage> requested = new ArrayList<Beverage>();
		// A null first argument is accepted here; requested is filled from the session's list with
		// the gone flags intact.
		sess.requestBeerData(null, requested, new HashMap<String, Producer>());
		assertTrue(RaterSessionJSONTest.named(requested, "Beer Geek Breakfast").isGone());

		// an empty cache falls back to the bundled data, and the session's database stays usable
		sess.beers = new ArrayList<Beverage>();
		requested.clear();
		sess.requestBeerData(null, requested, new HashMap<String, Producer>());
		assertEquals(9, requested.size());
		assertTrue(sess.createNote(breakfast.internal_id, 3f, "Roasty") > 0);
	}

	@Test
	public void notesAreCreatedCountedAndDeleted() {
		long bid = breakfast.internal_id;
		long first = sess.createNote(bid, 4f, "Coffee");
		// Stores the note and reads it back in one call, with the drink id, rating and text as
		// given.
		TasteNote second = sess.createAndGetNote(bid, 2.5f, "Oats");
		assertEquals(bid, second.beverage_id);
		assertEquals(2.5f, second.rating, 0f);
		assertEquals("Oats", second.text);
		assertEquals(2, sess.getNotesFromCache(bid).size());

		ArrayList<Beverage> beers = sess.getBeverages();
		// Sets savedNoteCount as a string on each drink that has notes; a drink without notes gets
		// no attribute at all, not "0".
		sess.setNoteCountAttribute(beers);
		assertEquals("2", RaterSessionJSONTest.named(beers, "Beer Geek Breakfast").getAttribute("savedNoteCount"));
		assertNull(RaterSessionJSONTest.named(beers, "Cannonball").getAttribute("savedNoteCount"));

		assertTrue(sess.deleteNote(first));
		// Deleting the same id again returns false.
		assertFalse(sess.deleteNote(first));
		// The single-drink overload counts again from the database after the delete, so 2 notes
		// minus 1 gives "1".
		sess.setNoteCountAttribute(breakfast);
		assertEquals("1", breakfast.getAttribute("savedNoteCount"));
	}

	@Test
	public void singleFieldEditsReachTheDatabase() {
		long pid = sess.getBeverageFromCache(breakfast.internal_id).producer.internal_id;
		assertTrue(sess.updateProducerName(pid, "Mikkeller ApS"));
		assertTrue(sess.updateProducerLabel(pid, "mikkeller_aps"));
		assertTrue(sess.updateProducerDescription(pid, "Copenhagen"));
		assertTrue(sess.updateBeverageName(breakfast.internal_id, "Beer Geek Brunch"));
		assertTrue(sess.updateBeverageLabel(breakfast.internal_id, "beer-geek-brunch"));
		assertTrue(sess.updateBeverageDescription(breakfast.internal_id, "Weasel"));
		// An id with no row gives false rather than an exception.
		assertFalse(sess.updateBeverageName(9999, "none"));

		// Reading back through the cache shows that each single-field update reached the stored
		// drink and its producer.
		Beverage b = sess.getBeverageFromCache(breakfast.internal_id);
		assertEquals("Beer Geek Brunch", b.name);
		assertEquals("Weasel", b.description);
		assertEquals("Mikkeller ApS", b.producer.name);
		assertEquals("mikkeller_aps", b.producer.id);
		assertEquals("Copenhagen", b.producer.description);
	}
}
