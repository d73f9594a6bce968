/*
 * Parses loosely formatted "key: value, key: value" text rows into string maps and uses them to
 * fill Producer and Beverage objects. getAttributesFromStr does the splitting against a column
 * list. updateProducer and updateBeverage call it with the shared static GATOM_COLUMNS or
 * GATOM_BEVCOLUMNS, move recognised keys into object fields and keep the rest as the object's
 * attributes map. setParsingColumns replaces those two static arrays for every caller, so it has
 * to run before parsing any rows that use other columns or another column order. The stream and
 * file helpers turn raw input into the text the parser reads.
 */
package org.fenlalia.beerdfestivale;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Shared parsing functionality for producers and beverages.
 * 
 */
public class BaseLoader {
	protected static String TAG = "BaseLoader";
	/**
	 * Holds the id, update, title and content strings read for one item; all four start null.
	 */
	public static class GDocStruct {
		public String id = null;
		public String update = null;
		public String title = null;
		public String content = null;
	}
	protected static final String SLASHSTR = "/";
	protected static final String STR_PERCENT = "%";
	protected static final String COL_CITY = "city";
	protected static final String COL_TWITTER = "twitter";
	protected static final String COL_DESCRIPTION = "description";
	protected static final String COL_ADDRESS = "address";
	protected static final String COL_COUNTYSTATE = "countystate";
	protected static final String COL_LABEL = "label";
	protected static final String COL_POSTCODE = "postcode";
	protected static final String COL_WEB = "web";
	protected static final String COL_ISGONE = "isgone";
	protected static final String COL_CONFIRMED = "confirmed";
	protected static final String COL_LATLON = "latlon";
	protected static final String COL_LOCALE = "locale";
	protected static final String COL_TYPE = "type";
	protected static final String COL_STYLE = "style";
	protected static final String COL_ABV = "abv";
	protected static final String COL_PRODUCER = "producer";
	protected static final String COL_PUMPCLIPURL = "pumpclipurl";
	/**
	 * Default producer column order; GATOM_COLUMNS starts with the same names in the same order.
	 */
	protected static final String[] DEFAULT_COLUMNS_PROD = { COL_LABEL,
			COL_WEB, COL_ADDRESS, COL_CITY, COL_COUNTYSTATE, COL_POSTCODE,
			COL_TWITTER, COL_LATLON, COL_DESCRIPTION, COL_LOCALE,
			"logourl" };
	protected static final String[] DEFAULT_COLUMNS_BEV = { COL_PRODUCER,
			COL_ABV, COL_TYPE, COL_DESCRIPTION, COL_STYLE, COL_ISGONE,
			COL_CONFIRMED, COL_PUMPCLIPURL };
	protected static final String[] MANDITORY_COLUMNS_PROD = { COL_LABEL };
	protected static final String[] MANDITORY_COLUMNS_BEV = { COL_PRODUCER,
			COL_TYPE };
	/**
	 * Column list searched in producer rows, in this order; it is not final because
	 * setParsingColumns replaces it.
	 */
	protected static String[] GATOM_COLUMNS = { COL_LABEL,
			COL_WEB, COL_ADDRESS, COL_CITY, COL_COUNTYSTATE, COL_POSTCODE,
			COL_TWITTER, COL_LATLON, COL_DESCRIPTION, COL_LOCALE,
			"logourl" };
	/**
	 * Column list searched in beverage rows, in this order; also replaced by setParsingColumns.
	 */
	protected static String[] GATOM_BEVCOLUMNS = { COL_PRODUCER,
			COL_ABV, COL_TYPE, COL_DESCRIPTION, COL_STYLE, COL_ISGONE,
			COL_CONFIRMED, COL_PUMPCLIPURL };
	/**
	 * Appended to a column name to form the prefix that is searched for, e.g. "abv: ".
	 */
	protected static final String PREFIX_AFTER = ": ";
	/**
	 * Separator removed from the end of a value by trimAttributeValue.
	 */
	protected static final String VALUE_AFTER = ", ";
	/**
	 * A value that reads "[column]", such as "[web]", counts as having no value.
	 */
	protected static final String INVALID_BEFORE = "[";
	protected static final String INVALID_AFTER = "]";

	/**
	 * Tag names that match the GDocStruct fields.
	 */
	protected static final String GATOM_TAGFEED = "feed";
	protected static final String GATOM_TAGENTRY = "entry";
	protected static final String GATOM_TAGUPDATE = "updated";
	protected static final String GATOM_TAGID = "id";
	protected static final String GATOM_TAGTITLE = "title";
	protected static final String GATOM_TAGCONTENT = "content";
	protected static final String EMPTYSTR = "";
	protected static final boolean DEBUGOUT = false;

	/**
	 * Replaces both static column arrays for every later parse. The arrays are kept by reference,
	 * so a caller that changes them afterwards also changes parsing.
	 */
	public static void setParsingColumns(final String[] producerColumnNames,
			final String[] beverageColumnNames) {
		GATOM_COLUMNS = producerColumnNames;
		GATOM_BEVCOLUMNS = beverageColumnNames;
	}

	/**
	 * Exact, case-sensitive linear search for att in columnNames; an empty array gives false.
	 */
	protected static boolean isValidColumn(final String[] columnNames,
			final String att) {
		boolean res = false;
		int sz = columnNames.length;
		for (int i = 0; i < sz; i++) {
			if (att.equals(columnNames[i])) {
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * True for null, for a value that is empty after trimming, and for one wrapped in brackets;
	 * e.g. "[city], " trims to "[city]" and so is invalid.
	 */
	protected static boolean isInvalidNamedValue(final String val) {
		String cleanval = trimAttributeValue(val);
		return val == null || cleanval.equals(EMPTYSTR)
				|| (cleanval.startsWith(INVALID_BEFORE) && cleanval
						.endsWith(INVALID_AFTER));
	}

	/**
	 * Removes only a final ", " and then surrounding whitespace: "Foo, " becomes "Foo", but " Foo"
	 * and "Foo," come back unchanged, as do null and empty input.
	 */
	protected static String trimAttributeValue(final String val) {
		String res = val;
		if (res != null && !res.equals(EMPTYSTR) && val.endsWith(VALUE_AFTER)) {
			res = val.substring(0, val.lastIndexOf(VALUE_AFTER)).trim();
		}
		return res;
	}

	/**
	 * Updates a beverage instance with data from the attribute line and the
	 * producers HashMap.
	 * 
	 * @param b
	 *            Beverage instance to be updated
	 * @param rowStr
	 *            Whole attribute line
	 * @param producers
	 *            HashMap containing all the available producer instances,
	 *            indexed by label
	 * @param update
	 *            Last update timestamp from GDoc to be applied to the beverage
	 */
	protected static void updateBeverage(Beverage b, final String rowStr,
			HashMap<String, Producer> producers, final String update) {
		// An update string that no known format can parse leaves last_update as it was.
		if (update != null && !update.equals(EMPTYSTR)) {
			Timestamp ts = BaseUtil.getTimestampFromTSString(update);
			if (ts != null) {
				b.last_update = ts;
			}
		}

		if (rowStr != null && !rowStr.equals(EMPTYSTR)) {
			String producer_label, key;
			boolean notatt;
			// Recognised columns are moved into fields; whatever stays in the map becomes
			// b.attributes.
			HashMap<String, String> attr = getAttributesFromStr(rowStr,
					GATOM_BEVCOLUMNS);
			if (attr != null) {
				// An explicit iterator lets mapped keys be removed during the loop, which a
				// for-each over entrySet would not allow.
				Iterator<Map.Entry<String, String>> it = attr.entrySet().iterator();
				while (it.hasNext()) {
					notatt = false;
					Map.Entry<String, String> pairs = it.next();
					key = pairs.getKey().toLowerCase();
					if (key.equals(COL_PRODUCER)) {
						producer_label = attr.get(COL_PRODUCER);
						// An unknown producer label leaves b.producer unchanged and stays in the
						// map as an attribute.
						if (producers.containsKey(producer_label)) {
							b.producer = producers.get(producer_label);
							notatt = true;
						}
					} else if (key.equals(COL_ABV)) {
						double abv = 0.0;
						try {
							// The percent sign is dropped before parsing, so "4.5%" gives 4.5; any
							// failure stores 0.0.
							abv = Double.parseDouble(attr.get(COL_ABV).replace(
									STR_PERCENT, ""));
						} catch (NumberFormatException e) {
						} catch (Exception e) {
						}
						b.abv = abv;
						notatt = true;
					} else if (key.equals(COL_TYPE)) {
						// Text that is not a recognised type label maps to ALE.
						b.type = Beverage.getTypeFromString(attr.get(COL_TYPE));
						notatt = true;
					} else if (key.equals(COL_DESCRIPTION)) {
						b.description = attr.get(COL_DESCRIPTION);
						notatt = true;
					}

					if (notatt) {
						it.remove();
					}
				}
			}

			// Replaces any earlier attributes. It is null when the row gave no values, otherwise
			// it holds the leftovers; with the default columns these are style, isgone, confirmed,
			// pumpclipurl or an unmatched producer.
			b.attributes = attr;
		}
	}

	/**
	 * Turns rows with "key: value," columns into a HashMap combining the given
	 * columns and the element in the row.
	 * 
	 * @param rowStr
	 *            Whole string with the "key: value," lines to analyse
	 * @param columns
	 *            All defined columns to split the string with
	 * @returns HashMap<String, String> with key and value as the data found in
	 *          the "key: value," chunk
	 */
	protected static HashMap<String, String> getAttributesFromStr(
			final String rowStr, final String[] columns) {
		// Stays null until a first value is stored, so a row with no usable value returns null.
		HashMap<String, String> attr = null;
		int slen;
		int currentindex = 0;
		String val;
		int foundindex = 0;
		String prefix;
		String foundprefix = null;
		String foundkey = null;
		String invalidcol = null;
		String invalidval = null;
		int currOffset;
		if (rowStr != null && !rowStr.equals(EMPTYSTR)) {
			slen = rowStr.length();
			// Columns are searched in array order, each from where the previous one was found, and
			// a column's value is the text up to the next found prefix. Example with producer
			// columns and "label: Foo, web: x.com, city: Bar": label is found at 0, web at 12 and
			// city at 24, giving label=Foo, web=x.com and city=Bar.
			for (String key : columns) {
				prefix = (key + PREFIX_AFTER);
				// A miss sets currentindex to -1, which indexOf treats as 0, so the next column is
				// searched from the start again; the last found column and its position are kept.
				currentindex = rowStr.indexOf(prefix, currentindex);
				if (currentindex != -1) {
					if (foundprefix != null) {
						currOffset = foundindex + foundprefix.length();
						invalidcol = null;
						invalidval = null;
						// A prefix found at or before the end of the previous prefix stores no
						// value for the previous column.
						if (currentindex > currOffset) {
							val = trimAttributeValue(rowStr.substring(
									currOffset, currentindex));
							if (val != null) {
								invalidcol = INVALID_BEFORE + foundkey
										+ INVALID_AFTER;
								// Slashes are removed before the placeholder check, so "[web/]"
								// also matches "[web]".
								invalidval = val.replace(SLASHSTR, EMPTYSTR);
							}
							// Empty values and "[column]" placeholders are skipped, so that column
							// is absent from the map.
							if (val != null && !val.equals(EMPTYSTR)
									&& !val.equals(invalidcol)
									&& !invalidval.equals(invalidcol)) {
								if (attr == null) {
									attr = new HashMap<String, String>();
								}
								attr.put(foundkey, val);
							}
						}
					}
					foundprefix = prefix;
					foundkey = key;
					foundindex = currentindex;
				}
			}
			// The last found column runs to the end of the row. Its value is trimmed only if it
			// ends in ", ".
			if (foundprefix != null) {
				val = trimAttributeValue(rowStr.substring(foundindex
						+ foundprefix.length(), slen));
				if (val != null) {
					invalidcol = INVALID_BEFORE + foundkey + INVALID_AFTER;
					invalidval = val.replace(SLASHSTR, EMPTYSTR);
				}
				if (val != null && !val.equals(EMPTYSTR)
						&& !val.equals(invalidcol) && !invalidval.equals(invalidcol)) {
					if (attr == null) {
						attr = new HashMap<String, String>();
					}
					attr.put(foundkey, val);
				}
			}
		}
		return attr;
	}

	/**
	 * Updates a producer instance with data from the attribute line.
	 * 
	 * @param p
	 *            Producer instance to be updated
	 * @param rowStr
	 *            Whole attribute line
	 * @param update
	 *            Last update timestamp from GDoc to be applied to the producer
	 */
	protected static void updateProducer(Producer p, final String rowStr,
			final String update) {
		if (update != null && !update.equals(EMPTYSTR)) {
			Timestamp ts = BaseUtil.getTimestampFromTSString(update);
			if (ts != null) {
				p.last_update = ts;
			}
		}

		if (rowStr != null && !rowStr.equals(EMPTYSTR)) {
			String key;
			boolean notatt;
			HashMap<String, String> attr = getAttributesFromStr(rowStr,
					GATOM_COLUMNS);
			// Unlike updateBeverage, leftovers go into a new map, so p.attributes becomes an empty
			// map rather than null when nothing is left.
			HashMap<String, String> newattr = new HashMap<String, String>();
			if (attr != null) {
				for (String keyIn : attr.keySet()) {
					key = keyIn.toLowerCase();
					notatt = false;
					if (key.equals(COL_LABEL)) {
						// The label column is stored in p.id.
						p.id = attr.get(COL_LABEL);
						notatt = true;
					} else if (key.equals(COL_WEB)) {
						p.web = attr.get(COL_WEB);
						notatt = true;
					} else if (key.equals(COL_TWITTER)) {
						p.twitter = attr.get(COL_TWITTER);
						notatt = true;
					} else if (key.equals(COL_DESCRIPTION)) {
						p.description = attr.get(COL_DESCRIPTION);
						notatt = true;
					}
					if (!notatt) {
						// Leftover keys are stored lower-cased.
						newattr.put(key, attr.get(keyIn));
					}
				}
			}
			p.attributes = newattr;
		}
	}

	/**
	 * Turns an InputStream into a String
	 * 
	 * @param is
	 *            InputStream to turn into a String
	 * @returns String representation of the InputStream
	 */
	public static String convertStreamToString(final InputStream is)
			throws Exception {
		// Uses the platform default charset and appends "\n" after every line, including the last
		// one. The stream is not closed here; the caller owns it.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Turns a File into a String
	 * 
	 * @param fl
	 *            File to turn into a String
	 * @returns String representation of the File
	 */
	public static String getStringFromFile(final File fl) throws Exception {
		// The stream opened here is closed in the finally block even when reading fails.
		FileInputStream fin = new FileInputStream(fl);
		String ret;
		try {
			ret = convertStreamToString(fin);
		} finally {
			fin.close();
		}
		return ret;
	}

}
