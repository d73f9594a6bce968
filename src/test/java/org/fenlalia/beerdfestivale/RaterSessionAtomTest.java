/*
 * Robolectric test that downloads the Atom versions of the producer and beverage feeds from the
 * local FeedServer, parses them into the lists and the session's database, and then parses again.
 * Storage is marked mounted and the server started before any download. The second parse shows
 * that stored rows are updated, not duplicated.
 */
package org.fenlalia.beerdfestivale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenlalia.festivale.imbc2013.R;
import org.fenlalia.festivale.imbc2013.ResourceUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import feeds.FeedServer;

@RunWith(RobolectricTestRunner.class)
public class RaterSessionAtomTest {

	@Test
	public void downloadedAtomFeedsFillTheListsAndTheDatabase() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FeedServer.start();
		// the app's session sets the feed's column order
		ResourceUtils.initSession(RuntimeEnvironment.getApplication()).dbFinish();
		RaterSession sess = new RaterSessionAtom("/imbc2013/", RuntimeEnvironment.getApplication(), R.raw.jsonprod, R.raw.jsonbev);
		ArrayList<Beverage> beers = new ArrayList<Beverage>();
		HashMap<String, Producer> producers = new HashMap<String, Producer>();

		// The same base URL the JSON test uses, so both read the same local server.
		String feed = RaterSessionJSONTest.FEED;
		assertTrue(sess.downloadGDocFiles(feed + "producers.xml", feed + "beverages.xml"));
		sess.parseGDocRaws(beers, producers);
		assertEquals(10, beers.size());
		assertEquals(6, producers.size());
		Beverage wheat = RaterSessionJSONTest.named(beers, "Orchard Wheat");
		// The drink holds the very Producer object kept in the map under the feed's producer key.
		assertEquals(producers.get("orchard-lane-brewery"), wheat.producer);
		assertEquals(Beverage.KEG, wheat.type);
		assertEquals(4.2, wheat.abv, 0.0);
		assertEquals("Denmark", producers.get("mikkeller").getAttribute("countystate"));

		// Reading back by internal_id through the cache shows the parsed values reached the
		// database.
		Beverage stored = sess.getBeverageFromCache(RaterSessionJSONTest.named(beers, "Dark Arts").internal_id);
		assertTrue(stored.isGone());
		assertEquals("Magic Rock", stored.producer.name);
		assertEquals(10, sess.getBeverages().size());
		assertEquals(6, sess.getProducers().size());

		// a second parse updates what is stored instead of adding to it
		sess.parseGDocRaws(beers, producers);
		assertEquals(10, sess.getBeverages().size());
		sess.dbFinish();
	}
}
