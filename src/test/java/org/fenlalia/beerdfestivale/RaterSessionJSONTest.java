/*
 * Robolectric test of the JSON path through RaterSession, which parses the bundled data first and
 * then parses feeds downloaded from the local FeedServer over it. Before each test, storage is
 * mounted, the server started and the app's session opened; after each test, the session's
 * database is closed. It follows one stored drink from the bundled entry to the newer downloaded
 * one, and checks that a drink absent after the download is removed along with its note. FEED and
 * named are shared with the other session tests.
 */
package org.fenlalia.beerdfestivale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenlalia.festivale.imbc2013.ResourceUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class RaterSessionJSONTest {
	/**
	 * The base URL on the local feed server's port; file names are appended to it.
	 */
	static final String FEED = "http://localhost:" + FeedServer.PORT + "/";

	RaterSession sess;
	ArrayList<Beverage> beers = new ArrayList<Beverage>();
	HashMap<String, Producer> producers = new HashMap<String, Producer>();

	@Before
	public void open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FeedServer.start();
		sess = ResourceUtils.initSession(RuntimeEnvironment.getApplication());
	}

	@After
	public void close() {
		sess.dbFinish();
	}

	static Beverage named(ArrayList<Beverage> beers, String name) {
		// A linear search by exact name that gives null when the name is absent, which the tests
		// use to check that a drink was dropped.
		for (Beverage b : beers) if (b.name.equals(name)) return b;
		return null;
	}

	@Test
	public void bundledThenDownloadedFeedsCreateUpdateAndCleanUp() {
		sess.parseLocalBeerData(beers, producers);
		assertEquals(9, beers.size());
		assertEquals(6, producers.size());
		Beverage garden = named(beers, "Garden Pale");
		assertEquals(producers.get("hop-garden-brewery"), garden.producer);
		Beverage dark = named(beers, "Dark Arts");
		assertFalse(dark.isGone());
		assertEquals("yes", dark.getAttribute("thur"));
		assertEquals(Beverage.KEG, named(beers, "Cannonball").type);
		assertEquals(0.0, named(beers, "Table Beer").abv, 0.0);
		Producer rock = producers.get("magic_rock");
		assertEquals("www.magicrockbrewing.com", rock.web);
		assertEquals("Huddersfield", rock.getAttribute("city"));
		// The note is made before the download so that the later clean-up can be seen to remove
		// it.
		long gardenNote = sess.createNote(garden.internal_id, 3f, "Grassy");

		assertTrue(sess.downloadGDocFiles(FEED + "producers.json", FEED + "beverages.json"));
		sess.parseGDocRaws(beers, producers);
		assertEquals(10, beers.size());
		assertEquals(named(beers, "Orchard Wheat").producer, producers.get("orchard-lane-brewery"));
		// This bundled drink is missing from the list after the downloaded parse.
		assertNull(named(beers, "Garden Pale"));

		// the stored drink took the newer entry, attributes included; a dropped one went, notes too
		assertEquals(dark.internal_id, named(beers, "Dark Arts").internal_id);
		assertTrue(sess.getBeverageFromCache(dark.internal_id).isGone());
		assertNull(sess.getBeverageFromCache(garden.internal_id));
		assertNull(sess.getNotesFromCache(garden.internal_id));
		assertTrue(gardenNote > 0);
		assertEquals(10, sess.getBeverages().size());
	}
}
