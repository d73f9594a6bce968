/*
 * Unit tests for the feed-parsing helpers: they split a row of "key: value, " text into named
 * columns, drop placeholder values, fill a Beverage from a row, map type and locale labels, and
 * read timestamps. The column array given to getAttributesFromStr sets the order in which keys
 * must appear. setParsingColumns must run before updateBeverage, so that it knows which keys hold
 * producer, ABV, type and description. The timestamp test swaps the default time zone and restores
 * it in finally, so later tests see the original.
 */
package org.fenlalia.beerdfestivale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.Test;

/** The rules the feed parsing rests on: rows, types, locales, timestamps. */
public class ParsingRulesTest {
	/**
	 * Keys are searched for in this order, so a row must list them the same way for all of them to
	 * be found.
	 */
	static final String[] COLUMNS = { "producer", "abv", "type", "description" };

	@Test
	public void rowsSplitInColumnOrder() {
		HashMap<String, String> attr = BaseLoader.getAttributesFromStr(
				"producer: Acme, abv: 4.5%, type: ale, description: Dry, bitter, ", COLUMNS);
		assertEquals("Acme", attr.get("producer"));
		assertEquals("4.5%", attr.get("abv"));
		assertEquals("ale", attr.get("type"));
		// the last value loses its trailing ", " and keeps the inner one
		assertEquals("Dry, bitter", attr.get("description"));

		// a key placed before its predecessor is not found
		attr = BaseLoader.getAttributesFromStr("abv: 4.5%, producer: Acme", COLUMNS);
		assertFalse(attr.containsKey("abv"));
		assertEquals("Acme", attr.get("producer"));

		// Empty text and text with no known key both give null, not an empty map, so callers must
		// check for null.
		assertNull(BaseLoader.getAttributesFromStr("", COLUMNS));
		assertNull(BaseLoader.getAttributesFromStr("nothing known here", COLUMNS));
	}

	@Test
	public void placeholdersAndEmptyValuesAreDropped() {
		HashMap<String, String> attr = BaseLoader.getAttributesFromStr(
				"producer: [producer], abv: [ab/v], type: , description: [note]", COLUMNS);
		// Only description survives: "[note]" is kept here, while the other bracketed values and
		// the blank type are dropped.
		assertEquals(1, attr.size());
		assertEquals("[note]", attr.get("description"));

		// Bracketed text, the empty string and a bare separator all count as invalid values.
		assertTrue(BaseLoader.isInvalidNamedValue("[web]"));
		assertTrue(BaseLoader.isInvalidNamedValue(""));
		assertTrue(BaseLoader.isInvalidNamedValue(", "));
		assertFalse(BaseLoader.isInvalidNamedValue("Dark Arts"));
	}

	@Test
	public void aRowUpdatesADrinkFromItsProducerAndColumns() {
		// These are static settings that updateBeverage reads, and they stay set for later tests
		// in the same run.
		BaseLoader.setParsingColumns(BaseLoader.DEFAULT_COLUMNS_PROD, COLUMNS);
		HashMap<String, Producer> producers = new HashMap<String, Producer>();
		Producer acme = new Producer("Acme", "acme");
		producers.put("acme", acme);

		Beverage b = new Beverage("Ale");
		// The producer value is looked up by its key in the map, "Draught" maps to KEG, and the
		// date string is read as UTC.
		BaseLoader.updateBeverage(b, "producer: acme, abv: 4.5%, type: Draught, description: Dry", producers, "2013-09-01 10:00:00");
		assertEquals(acme, b.producer);
		assertEquals(4.5, b.abv, 0.0);
		assertEquals(Beverage.KEG, b.type);
		assertEquals("Dry", b.description);
		// Columns consumed into fields do not also remain as attributes.
		assertTrue(b.attributes.isEmpty());
		assertEquals(utc("2013-09-01T10:00:00Z"), b.last_update);

		// an unknown producer stays an attribute, and an unreadable ABV gives 0
		Beverage c = new Beverage("Cider");
		// No producer is stored under "Orchard", so the raw value is kept as the "producer"
		// attribute; "not a date" leaves last_update null.
		BaseLoader.updateBeverage(c, "producer: Orchard, abv: strong, type: pyder", producers, "not a date");
		assertNull(c.producer);
		assertEquals("Orchard", c.getAttribute("producer"));
		assertEquals(0.0, c.abv, 0.0);
		assertEquals(Beverage.CIDER, c.type);
		assertNull(c.last_update);
	}

	@Test
	public void typeLabels() {
		// Matching ignores case, "bottle" also maps to KEG, and an unknown label or null falls
		// back to ALE.
		assertEquals(Beverage.ALE, Beverage.getTypeFromString("ALE"));
		assertEquals(Beverage.KEG, Beverage.getTypeFromString("bottle"));
		assertEquals(Beverage.CIDER, Beverage.getTypeFromString("Cider"));
		assertEquals(Beverage.PERRY, Beverage.getTypeFromString("perry"));
		assertEquals(Beverage.ALE, Beverage.getTypeFromString("mead"));
		assertEquals(Beverage.ALE, Beverage.getTypeFromString(null));
	}

	@Test
	public void localeOptions() {
		HashMap<String, String> attrs = new HashMap<String, String>();
		assertEquals(Producer.LOCATE_DEFAULT, Producer.getLocAleOption(attrs));
		// A value naming a foreign place gives the foreign option, "Yes!" and "Locale." both count
		// as locale, and "no" falls back to the default.
		attrs.put("locale", "Foreign (UK)");
		assertEquals(Producer.LOCATE_FOREIGN, Producer.getLocAleOption(attrs));
		attrs.put("locale", "Yes!");
		assertEquals(Producer.LOCATE_LOCALE, Producer.getLocAleOption(attrs));
		attrs.put("locale", "Locale.");
		assertEquals(Producer.LOCATE_LOCALE, Producer.getLocAleOption(attrs));
		attrs.put("locale", "no");
		assertEquals(Producer.LOCATE_DEFAULT, Producer.getLocAleOption(attrs));
		// A new Beverage built from a name alone reports option 0.
		assertEquals(0, new Beverage("Ale").getLocAleOption());
	}

	static Timestamp utc(String instant) {
		return Timestamp.from(Instant.parse(instant));
	}

	@Test
	public void timestampsTakeTheLongestPatternThatFitsAndReadAsUTC() {
		TimeZone zone = TimeZone.getDefault();
		// This zone is one hour ahead of UTC in September, so a parse done in local time would
		// miss each expected UTC instant by an hour.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			assertEquals(utc("2013-09-01T10:20:30Z"), BaseUtil.getTimestampFromTSString("2013-09-01 10:20:30"));
			assertEquals(utc("2013-09-01T10:20:00Z"), BaseUtil.getTimestampFromTSString("2013-09-01 10:20"));
			assertEquals(utc("2013-09-01T00:00:00Z"), BaseUtil.getTimestampFromTSString("2013-09-01"));
			// ISO forms with milliseconds and a zone suffix are honoured, so 12:20:30 at +0200
			// becomes 10:20:30 UTC.
			assertEquals(utc("2013-09-01T10:20:30Z"), BaseUtil.getTimestampFromTSString("2013-09-01T10:20:30.000Z"));
			assertEquals(utc("2013-09-01T10:20:30Z"), BaseUtil.getTimestampFromTSString("2013-09-01T12:20:30.000+0200"));
			assertNull(BaseUtil.getTimestampFromTSString("September"));
			assertNull(BaseUtil.getTimestampFromTSString(null));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
