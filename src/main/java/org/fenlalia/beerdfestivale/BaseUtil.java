package org.fenlalia.beerdfestivale;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

/**
 * Generic funcions available to the full core framework. 
 * 
 */
public class BaseUtil {
	public static final boolean DEBUGOUT = false;
	public static final int CURRENT_ANDROID = 0;
	public static final int HOLO_ANDROID = 1;
	public static final int OLD_ANDROID = 2;
	public static final String STR_YES = "yes";
	public static final String STR_NO = "no";
	private static final String STR_UTC = "UTC";

	/**
	 * unicode filled star character
	 */
	public static final String STR_STAR = "\u2605";

	/**
	 * unicode empty star character
	 */
	public static final String STR_STAR_NONE = "\u2606";

	/**
	 * unicode one-half fraction character
	 */
	public static final String STR_HALF_FRAC = "\u00bd";
	public static final String STR_HTTP = "http://";
	public static final String STR_HTTPS = "https://";
	public static final String STR_GET = "GET";
	public static final String DEFAULT_TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";
	public static final String FULL_TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	public static final String[] TIMESTAMP_FORMATS = { FULL_TIMESTAMP_FORMAT,
			"yyyy-MM-dd HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
			"yyyy-MM-dd HH:mm:ss.SSS'Z'", DEFAULT_TIMESTAMP_FORMAT,
			"yyyy-MM-dd HH:mmZ", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
	public static final String SPECIAL_CHARS = "[^a-zA-Z]+";
	public static final String TWITTER_ACC_PREPEND = "@";
	public static final String TWITTER_URL_PREPEND = STR_HTTP + "www.twitter.com/";
	public static final String EMPTYSTR = "";

	/**
	 * Obtains from the XMLPullParser the resource ID value of an attribute,
	 * falling back to the given default value if it can't be read.
	 * 
	 * @param parser
	 *            XMLPullParse to be used to get the ID from
	 * @param i
	 *            integer with the attribute id from the parser
	 * @param context
	 *            {@link Context} define for the app
	 * @param defaultValue
	 *            integer with the resource value to set as default if none is
	 *            found or analised
	 * @retuns integer with the value found or default one if any exception or
	 *         root failure is found on the parsing
	 */
	public static final int helperGetAttributeResourceIDValue(
			final XmlPullParser parser, final int i, final Context context,
			final int defaultValue) {
		int value;
		AttributeSet attributes = Xml.asAttributeSet(parser);

		try {
			// i is the attribute index. Any failure returns defaultValue.
			value = attributes.getAttributeResourceValue(i, defaultValue);
		} catch (Exception e) {
			value = defaultValue;
		}
		return value;
	}

	/**
	 * Retrieve from the build information the Android OS depending on the SDK
	 * key version
	 * 
	 * @retun integer with the type, built-in depending on version equals or
	 *        above 3.0 (Honeycomb)
	 */
	public static int getAndroidVersionType() {
		// API levels below 11 map to OLD_ANDROID, 11 to 13 map to HOLO_ANDROID, and 14 and above
		// map to CURRENT_ANDROID.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? OLD_ANDROID
				: ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) ? HOLO_ANDROID
						: CURRENT_ANDROID));
	}

	/**
	 * Retrieve the attribute from the XMLPullParser, uses the attribute name
	 * represented as a value for the above XML attributes defined as name
	 * value.
	 * 
	 * @param parser
	 *            XMLPullParse to be used to get the value from
	 * @param context
	 *            {@link Context} define for the app
	 * @param attrName
	 *            String with the attribute name to get the value for
	 * @retuns String with the value of the attribute if any is found as such
	 */
	public static String getAttributeFromParser(final XmlPullParser parser,
			final Context context, final String attrName) {
		String res = null, aName, str_value;

		// Names compare case-sensitively. When a name repeats, the last non-null value wins.
		int att_sz = parser.getAttributeCount();
		for (int i = 0; i < att_sz; i++) {
			aName = parser.getAttributeName(i);
			str_value = parser.getAttributeValue(i);
			if (aName.equals(attrName) && str_value != null) {
				res = str_value;
			}
		}
		return res;
	}

	/**
	 * Turns the String passed into a integer representation.
	 * 
	 * @param s
	 *            String to turn into an integer
	 * @returns integer representation of the String, or 0 if it is null or
	 *          can't be parsed.
	 */
	public static int getIntFromString(String s) {
		// parseInt does not trim, so " 5" and "5.0" return 0, as null does.
		int res = 0;
		if (s != null) {
			try {
				res = Integer.parseInt(s);
			} catch (NumberFormatException e) {
			} catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Obtains the String value stored for the given key within the passed
	 * attributes HashMap.
	 * 
	 * @param attrs
	 *            Attributes to look into
	 * @param key
	 *            Key of the attribute to retrieve
	 * @returns String value for the key, or null if not present
	 */
	public static String getAttributeOption(
			final HashMap<String, String> attrs, final String key) {
		String res = null;
		// A null or empty map, or a missing key, gives null.
		if (attrs != null && !attrs.isEmpty()) {
			if (attrs.containsKey(key)) {
				res = attrs.get(key);
			}
		}
		return res;
	}

	/**
	 * Generic function to transform a String into a SQL Timestamp, taking in
	 * consideration the formats described at each String position.
	 * 
	 * @param ts
	 *            String to turn into {@link Timestamp}
	 * @return {@link Timestamp} date representation of the String
	 */
	public static Timestamp getTimestampFromTSString(final String ts) {
		Timestamp res = null;
		SimpleDateFormat dateFormat;
		Date newts;
		// The first pattern that parses wins. SimpleDateFormat.parse(String) may stop before the
		// end of the text, so longer patterns must come before shorter ones, or "yyyy-MM-dd" would
		// accept a full timestamp and drop its time. Null, or text matching no pattern, gives
		// null.
		for (String format : TIMESTAMP_FORMATS) {
			dateFormat = new SimpleDateFormat(format);
			// Text without a zone of its own, a literal 'Z' included, is read as UTC.
			dateFormat.setTimeZone(TimeZone.getTimeZone(STR_UTC));
			try {
				newts = dateFormat.parse(ts);
				res = new Timestamp(newts.getTime());
				break;
			} catch (ParseException e) {
			} catch (Exception e) {
			}
		}
		return res;
	}

	/**
	 * Creates a String with a series of definded String character until num is
	 * reached.
	 * 
	 * @param num
	 *            integer with the length of the sequence
	 * @param chars
	 *            String with the character(s) to repeat
	 * @return New String with the length num of the character chars sequence
	 */
	protected static String getStringSeriesSequence(final int num,
			final String chars) {
		StringBuffer s = new StringBuffer();
		// A num of zero or less gives "".
		for (int i = 0; i < num; i++) {
			s.append(chars);
		}
		return s.toString();
	}

	/**
	 * Based on a float input returns the sequence or series of stars based on
	 * the integers within in and the fraction as a half-star.
	 * 
	 * @param f
	 *            Float representation to analise
	 * @param maxStars
	 *            double with the max number of stars to use as the maximum end
	 * @param hideIfZero
	 *            boolean to flag if when dealing with a Zero value that one
	 *            will be retuned or empty String/no representation
	 * @returns String representation with the max number of stars passed,
	 *          accgordingly distributed depending on the float as stars and
	 *          half-star separated characters
	 **/
	public static String getStarSequenceFromFloat(final float f,
			final double maxStars, final boolean hideIfZero) {
		// Examples with maxStars 5: 3.5 gives three full stars and a half sign; 3.2 and 3.7 give
		// three full stars; 5.0 gives five full stars; 0 gives five empty stars, or "" when
		// hideIfZero is set. Non-zero values are not padded with empty stars.
		float remainder;
		String res = EMPTYSTR;
		int fInt = (int) Math.floor(f);
		int maxInt = (int) Math.floor(maxStars);
		if (f == 0.0f) {
			if (!hideIfZero) {
				res = getStringSeriesSequence(maxInt, STR_STAR_NONE);
			}
		} else if (fInt == maxInt) {
			res = getStringSeriesSequence(maxInt, STR_STAR);
		} else {
			remainder = f - fInt;
			res = getStringSeriesSequence(fInt, STR_STAR);
			// 0.5 is exact in binary, so only a fraction of exactly one half adds the half sign.
			if (remainder == 0.5) {
				res += STR_HALF_FRAC;
			}
		}
		return res;
	}

	/**
	 * Generic function to transform a String into a SQL Timestamp, taking in
	 * consideration the full format with time zone offset.
	 * 
	 * @param ts
	 *            String to turn into {@link Timestamp}
	 * @return {@link Timestamp} date representation of the String
	 */
	public static Timestamp getTimestampFromZoneString(final String ts) {
		Timestamp res = null;
		// Accepts only the full pattern with milliseconds and a numeric zone offset. Anything
		// else, or null, gives null.
		SimpleDateFormat dateFormat = new SimpleDateFormat(FULL_TIMESTAMP_FORMAT);
		Date newts;
		try {
			newts = dateFormat.parse(ts);
			res = new Timestamp(newts.getTime());
		} catch (ParseException e) {
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Generic function to transform a String into a SQL Timestamp, taking in
	 * consideration the default "yyyy-MM-dd HH:mm:ss" format.
	 * 
	 * @param ts
	 *            String to turn into {@link Timestamp}
	 * @return {@link Timestamp} date representation of the String
	 */
	public static Timestamp getTimestampFromGMTString(final String ts) {
		Timestamp res = null;
		// Seconds are required. The text is read in the formatter's default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				DEFAULT_TIMESTAMP_FORMAT);
		Date newts;
		try {
			newts = dateFormat.parse(ts);
			res = new Timestamp(newts.getTime());
		} catch (ParseException e) {
		} catch (Exception e) {
		}
		return res;
	}

	/**
	 * Check if the object passed is a String formatted field non-empty or not.
	 * 
	 * @param s
	 *            String object to be tested
	 * @return boolean with the result, false for null or empty strings.
	 */
	public static boolean stringIsNonEmpty(final String s) {
		// Whitespace-only strings count as non-empty.
		return (s != null && !s.equals(EMPTYSTR));
	}
}
