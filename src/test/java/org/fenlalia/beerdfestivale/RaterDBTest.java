/*
 * Robolectric tests for the SQLite layer in RaterDB, which is opened on the test application
 * before each test and closed after it. The drink helper builds a Beverage whose producer label
 * doubles as the producer's id, and gives it a last_update and attributes taken from alternating
 * key and value arguments. The tests check how stored drinks are matched and updated by date, how
 * notes attach to drinks, what lookups of missing ids return, what clean-up removes, and that
 * producers are stored once per label.
 */
package org.fenlalia.beerdfestivale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RaterDBTest {
	private RaterDB db;

	@Before
	public void open() {
		// open() returns the database itself, which lets construction and opening share one
		// expression.
		db = new RaterDB(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void close() {
		db.close();
	}

	static Beverage drink(String name, String producerLabel, String updated, String... attrs) {
		Producer p = new Producer(producerLabel);
		p.id = producerLabel;
		Beverage b = new Beverage(name, p);
		b.last_update = Timestamp.valueOf(updated);
		b.attributes = new HashMap<String, String>();
		// Arguments are read as key, value pairs, so "isgone", "no" sets the isgone attribute to
		// "no".
		for (int i = 0; i < attrs.length; i += 2) b.attributes.put(attrs[i], attrs[i + 1]);
		return b;
	}

	@Test
	public void onlyANewerEntryUpdatesTheStoredDrinkAndItsAttributes() {
		long id = db.createIfBeverageNotExists(drink("Dark Arts", "magic_rock", "2013-09-01 10:00:00", "isgone", "no", "fri", "yes", "sat", "no"));

		Beverage newer = drink("Dark Arts", "magic_rock", "2013-09-03 10:00:00", "isgone", "yes", "fri", "yes", "sat", "yes");
		newer.abv = 6.0;
		// The same name and producer label match the stored row, so the same id comes back, and
		// the later timestamp lets its attributes and ABV overwrite the stored ones.
		assertEquals(id, db.createIfBeverageNotExists(newer));
		Beverage stored = db.getBeverageFromInternalId(id);
		assertTrue(stored.isGone());
		assertEquals("yes", stored.getAttribute("fri"));
		assertEquals("yes", stored.getAttribute("sat"));
		assertEquals(6.0, stored.abv, 0.0);
		assertEquals(Timestamp.valueOf("2013-09-03 10:00:00"), stored.last_update);

		// This entry is dated between the two earlier ones, so it is older than the stored row,
		// and neither its isgone value nor its 9.9 ABV is applied.
		Beverage older = drink("Dark Arts", "magic_rock", "2013-09-02 10:00:00", "isgone", "no");
		older.abv = 9.9;
		assertEquals(id, db.createIfBeverageNotExists(older));
		stored = db.getBeverageFromInternalId(id);
		assertTrue(stored.isGone());
		assertEquals("yes", stored.getAttribute("fri"));
		assertEquals(6.0, stored.abv, 0.0);
	}

	@Test
	public void aNoteIsStoredAgainstItsDrink() {
		long bid = db.createIfBeverageNotExists(drink("Cannonball", "magic_rock", "2013-09-01 10:00:00"));
		long nid = db.createNote(new TasteNote(4f, bid, "Resinous"));
		TasteNote n = db.getNoteFromInternalId(nid);
		assertEquals(bid, n.beverage_id);
		assertEquals("Resinous", n.text);
		// getAllNoteIds keys its lists by the drink's id as a string, not as a long.
		assertEquals(1, db.getAllNoteIds().get(String.valueOf(bid)).size());
	}

	@Test
	public void missingIdsGiveNull() {
		assertNull(db.getBeverageFromInternalId(42));
		assertNull(db.getProducerFromInternalId(42));
		assertNull(db.getNoteFromInternalId(42));
	}

	@Test
	public void cleanUpKeepsTheListedDrinksAndDropsTheOthersWithTheirAttributesAndNotes() {
		long kept = db.createIfBeverageNotExists(drink("Cannonball", "magic_rock", "2013-09-01 10:00:00", "sat", "yes"));
		long gone = db.createIfBeverageNotExists(drink("Table Beer", "the_kernel", "2013-09-01 10:00:00", "sun", "yes"));
		// This overload takes rating, text and drink id in that order, unlike the TasteNote
		// constructor, which takes rating, drink id and text.
		long note = db.createNote(3f, "Light", gone);
		db.createNote(4f, "Hoppy", kept);

		ArrayList<Long> ids = new ArrayList<Long>();
		ids.add(kept);
		assertTrue(db.beverageCleanUp(ids));
		// A second clean-up with the same list finds nothing more to remove and returns false.
		assertFalse(db.beverageCleanUp(ids));
		assertEquals(1, db.getBeverages().size());
		assertEquals("yes", db.getBeverageFromInternalId(kept).getAttribute("sat"));
		// Attribute and note lookups for a removed drink give null rather than empty collections.
		assertNull(db.getGetAttributesForBeverage(gone));
		assertNull(db.getNoteFromInternalId(note));
		assertNull(db.getNotesByBeverageId(gone));
		assertEquals(1, db.getNotesByBeverageId(kept).size());
		// the producers stay
		assertEquals(2, db.getProducers().size());
	}

	@Test
	public void producersAreMatchedByLabelAndStoredOnce() {
		Producer p = new Producer("Magic Rock");
		p.id = "magic_rock";
		p.setAttribute("city", "Huddersfield");
		long id = db.createIfProducerNotExists(p);
		// A positive row id comes back and is also written into the Producer's internal_id.
		assertTrue(id > 0);
		assertEquals(id, p.internal_id);

		Producer again = new Producer("Magic Rock Brewing");
		again.id = "magic_rock";
		// Matching is by the label held in id, not by name, so the second name is never stored and
		// the first name and its attribute remain.
		assertEquals(id, db.createIfProducerNotExists(again));
		assertEquals(1, db.getProducers().size());
		Producer stored = db.getProducerFromLabel("magic_rock");
		assertEquals("Magic Rock", stored.name);
		assertEquals("Huddersfield", stored.getAttribute("city"));
	}
}
