/*
 * Unit tests pinning the display rules: how a rating becomes a star string, and how the Beverage
 * and Producer comparators order lists. The helpers build drinks with only name, producer and ABV
 * set, and sort a copy into "name/producer" strings so each ordering can be compared as a plain
 * list.
 */
package org.fenlalia.beerdfestivale;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/** The rules the lists and notes show by: stars and sort orders. */
public class DisplayRulesTest {

	@Test
	public void starsShowWholeAndHalfPoints() {
		// 3.5 of 5 gives three full stars plus the half mark, while 3.7 on the next line gets no
		// half mark at all.
		assertEquals("\u2605\u2605\u2605\u00bd", BaseUtil.getStarSequenceFromFloat(3.5f, 5.0, true));
		assertEquals("\u2605\u2605\u2605", BaseUtil.getStarSequenceFromFloat(3.7f, 5.0, true));
		assertEquals("\u2605\u2605\u2605\u2605\u2605", BaseUtil.getStarSequenceFromFloat(5f, 5.0, true));
		assertEquals("\u00bd", BaseUtil.getStarSequenceFromFloat(0.5f, 5.0, true));
		// With the last flag false, zero gives five empty stars; with it true, the next line shows
		// zero gives the empty string.
		assertEquals("\u2606\u2606\u2606\u2606\u2606", BaseUtil.getStarSequenceFromFloat(0f, 5.0, false));
		assertEquals("", BaseUtil.getStarSequenceFromFloat(0f, 5.0, true));
	}

	static Beverage drink(String name, String producer, double abv) {
		Beverage b = new Beverage(name, new Producer(producer));
		b.abv = abv;
		return b;
	}

	static List<String> sorted(List<Beverage> beers, Comparator<Beverage> order) {
		// Sorting a copy leaves the shared fixture list in the same order for each of the four
		// comparators.
		List<Beverage> copy = new ArrayList<Beverage>(beers);
		Collections.sort(copy, order);
		List<String> res = new ArrayList<String>();
		for (Beverage b : copy) res.add(b.name + "/" + b.producer.name);
		return res;
	}

	@Test
	public void drinkOrdersBreakTiesByNameThenProducer() {
		List<Beverage> beers = Arrays.asList(drink("stout", "Zed", 5.0), drink("Pale", "Acme", 4.0),
				drink("Stout", "acme", 5.0), drink("Mild", "Zed", 3.0));
		assertEquals(Arrays.asList("Mild/Zed", "Pale/Acme", "Stout/acme", "stout/Zed"), sorted(beers, Beverage.SORT_BY_NAME));
		// Producer order ignores case: "Acme" and "acme" both come before "Zed", and within that
		// tie the drink name decides.
		assertEquals(Arrays.asList("Pale/Acme", "Stout/acme", "Mild/Zed", "stout/Zed"), sorted(beers, Beverage.SORT_BY_PRODUCER));
		assertEquals(Arrays.asList("Mild/Zed", "Pale/Acme", "Stout/acme", "stout/Zed"), sorted(beers, Beverage.SORT_BY_ABV));
		// Descending ABV still breaks the tie between the two 5.0 drinks in ascending order, just
		// as the ascending comparator does.
		assertEquals(Arrays.asList("Stout/acme", "stout/Zed", "Pale/Acme", "Mild/Zed"), sorted(beers, Beverage.SORT_BY_ABV_DSC));
	}

	@Test
	public void producerOrdersIgnoreCase() {
		// The mixed case shows the comparison ignores case, since a case-sensitive order would put
		// every capitalised name before "kernel".
		List<Producer> producers = new ArrayList<Producer>(Arrays.asList(new Producer("kernel"), new Producer("Acme"), new Producer("Mikkeller")));
		Collections.sort(producers, Producer.SORT_BY_NAME);
		assertEquals("Acme", producers.get(0).name);
		assertEquals("kernel", producers.get(1).name);
		Collections.sort(producers, Producer.SORT_BY_NAME_DSC);
		assertEquals("Mikkeller", producers.get(0).name);
		assertEquals("Acme", producers.get(2).name);
	}
}
