/*
 * Represents one drink with its producer, type code, ABV, description, update time and a map of
 * extra string attributes. BaseLoader.updateBeverage fills the typed fields from a parsed row and
 * leaves the rest in attributes, which isGone and getAttribute read back. Static helpers read the
 * name, producer label and ABV from XML attributes through BaseUtil, and convert type labels to
 * codes and codes to display names. The comparators order lists by name, producer, type or ABV.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class Beverage {
	public static final int UNKNOWN = -1;
	public static final int ALE = 0;
	public static final int KEG = 1;
	public static final int CIDER = 2;
	public static final int PERRY = 3;
	public static final String PARSER_COL_NAME = "name";
	public static final String PARSER_COL_PRODUCER = "producer";
	public static final String PARSER_COL_ABV = "abv";
	public static final String PARSER_COL_DRINKTYPE = "drink_type";
	public static final String PARSER_COL_DESC = "description";
	public static final String PARSER_COL_INTID = "internal_id";
	public static final String PARSER_COL_UDPATE = "last_update";
	private static final String ATTR_ISGONE = "isgone";
	public static final String TYPE_LABEL_ALE = "ale";
	public static final String TYPE_LABEL_KEG = "keg";
	public static final String TYPE_LABEL_CIDER = "cider";
	public static final String TYPE_LABEL_PERRY = "perry";
	public static final String TYPE_LABEL_PYDER = "pyder";
	public static final String TYPE_LABEL_DRAUGHT = "draught";
	public static final String TYPE_LABEL_BOTTLE = "bottle";
	public static final String TYPE_NAME_ALE = "Cask ale";
	public static final String TYPE_NAME_KEG = "Foreign beer";
	public static final String TYPE_NAME_CIDER = "Cider";
	public static final String TYPE_NAME_PERRY = "Perry";

	/**
	 * Compares names case-insensitively, then producer names; when two names tie, both beverages
	 * need a non-null producer.
	 */
	public static Comparator<Beverage> SORT_BY_NAME = new Comparator<Beverage>() {
		public int compare(Beverage b1, Beverage b2) {
			int res = b1.name.compareToIgnoreCase(b2.name);
			if (res == 0) {
				res = b1.producer.name.compareToIgnoreCase(b2.producer.name);
			}
			return res;
		}
	};
	/**
	 * Reads producer.name first, so every beverage being sorted needs a producer.
	 */
	public static Comparator<Beverage> SORT_BY_PRODUCER = new Comparator<Beverage>() {
		public int compare(Beverage b1, Beverage b2) {
			int res = b1.producer.name.compareToIgnoreCase(b2.producer.name);
			if (res == 0) {
				res = b1.name.compareToIgnoreCase(b2.name);
			}
			return res;
		}
	};
	public static Comparator<Beverage> SORT_BY_TYPE = new Comparator<Beverage>() {
		public int compare(Beverage b1, Beverage b2) {
			// Type codes run from -1 to 3, so the difference cannot overflow; e.g. CIDER against
			// ALE gives 2.
			int res = b1.type - b2.type;
			if (res == 0) {
				res = b1.name.compareToIgnoreCase(b2.name);
			}
			return res;
		}
	};
	public static Comparator<Beverage> SORT_BY_ABV = new Comparator<Beverage>() {
		public int compare(Beverage b1, Beverage b2) {
			int res;
			// The sign of the double difference sets the order, e.g. 4.0 against 5.5 gives -1.
			// Equal ABV falls back to name, then to producer name.
			double diff = b1.abv - b2.abv;
			if (diff == 0) {
				res = b1.name.compareToIgnoreCase(b2.name);
				if (res == 0) {
					res = b1.producer.name
							.compareToIgnoreCase(b2.producer.name);
				}
			} else if (diff < 0) {
				res = -1;
			} else {
				res = 1;
			}
			return res;
		}
	};
	public static Comparator<Beverage> SORT_BY_ABV_DSC = new Comparator<Beverage>() {
		public int compare(Beverage b1, Beverage b2) {
			int res;
			// Operands are swapped so that ABV sorts from high to low, but ties still sort by name
			// ascending.
			double diff = b2.abv - b1.abv;
			if (diff == 0) {
				res = b1.name.compareToIgnoreCase(b2.name);
				if (res == 0) {
					res = b1.producer.name
							.compareToIgnoreCase(b2.producer.name);
				}
			} else if (diff < 0) {
				res = -1;
			} else {
				res = 1;
			}
			return res;
		}
	};

	public int id = 0;
	public String name = "";
	public Producer producer = null;
	public long internal_id = 0L;
	public String system_id = "";
	/**
	 * New beverages default to ALE, the same fallback getTypeFromString uses.
	 */
	public int type = ALE;
	public double abv = 0.0;
	public String description = null;
	public Timestamp last_update = null;
	/**
	 * Null until setAttribute or a loader assigns it; it holds extra columns keyed by column name.
	 */
	public HashMap<String, String> attributes = null;

	public Beverage(String label) {
		name = label;
	}

	public Beverage(String label, Producer prod) {
		name = label;
		producer = prod;
	}

	public Beverage(String label, Producer prod, int ty) {
		name = label;
		producer = prod;
		type = ty;
	}

	public Beverage(String label, Producer prod, int ty, int i) {
		name = label;
		producer = prod;
		type = ty;
		id = i;
	}
	
	public static String getNameFromParser(XmlPullParser parser, Context context) {
		return BaseUtil.getAttributeFromParser(parser, context,
				Beverage.PARSER_COL_NAME);
	}
	
	public static String getProducerLabelFromParser(XmlPullParser parser, Context context) {
		return BaseUtil.getAttributeFromParser(parser, context,
				Beverage.PARSER_COL_PRODUCER);
	}
	
	/**
	 * A missing attribute makes parseDouble throw, and the exception is caught, so absent or bad
	 * text gives 0.0.
	 */
	public static double getABVFromParser(XmlPullParser parser, Context context) {
		double res = 0.0;
		String s = BaseUtil.getAttributeFromParser(parser, context,
				Beverage.PARSER_COL_ABV);
		try {
			res = Double.parseDouble(s);
		} catch (NumberFormatException e) {
		} catch (Exception e) {
		}
		return res;
	}


	/**
	 * Matching ignores case. Several labels share a code: draught and bottle give KEG, and pyder
	 * gives CIDER. Null or unknown text gives ALE, never UNKNOWN.
	 */
	public static int getTypeFromString(String dtype) {
		int res = ALE;
		if (dtype != null) {
			dtype = dtype.toLowerCase();
			if (dtype.equals(TYPE_LABEL_ALE)) {
				res = ALE;
			} else if (dtype.equals(TYPE_LABEL_KEG)) {
				res = KEG;
			} else if (dtype.equals(TYPE_LABEL_CIDER)) {
				res = CIDER;
			} else if (dtype.equals(TYPE_LABEL_PERRY)) {
				res = PERRY;
			} else if (dtype.equals(TYPE_LABEL_DRAUGHT)) {
				res = KEG;
			} else if (dtype.equals(TYPE_LABEL_PYDER)) {
				res = CIDER;		
			} else if (dtype.equals(TYPE_LABEL_BOTTLE)) {
				res = KEG;
			}
		}
		return res;
	}
	
	/**
	 * Returns null for UNKNOWN and for any code outside 0 to 3.
	 */
	public static String getTypeFromInt(int type) {
		String res = null;
		switch (type) {
		case ALE:
			res = TYPE_NAME_ALE;
			break;
		case KEG:
			res = TYPE_NAME_KEG;
			break;
		case CIDER:
			res = TYPE_NAME_CIDER;
			break;
		case PERRY:
			res = TYPE_NAME_PERRY;
			break;
		}
		return res;
	}

	/**
	 * True only when the isgone attribute is exactly the lower-case "yes".
	 */
	public boolean isGone() {
		boolean res = false;
		String goneop = BaseUtil.getAttributeOption(attributes, ATTR_ISGONE);
		if (goneop != null) {
			res = goneop.equals(BaseUtil.STR_YES);
		}
		return res;
	}
	
	public String getAttribute(final String k) {
		String res = null;
		if (attributes != null && attributes.containsKey(k)) {
			res = attributes.get(k);
		}
		return res;
	}
	
	/**
	 * Returns the live map, or null, so changes made by the caller affect this beverage.
	 */
	public HashMap<String, String> getAllAttributes() {
		return attributes;
	}
	
	
	/**
	 * Creates the map on first use.
	 */
	public void setAttribute(final String k, final String v) {
		if (attributes == null) {
			attributes = new HashMap<String, String>();
		}
		attributes.put(k, v);
	}
	
	/**
	 * Returns 0 when there is no producer; otherwise it returns the producer's value.
	 */
	public int getLocAleOption() {
		int res = 0;
		if (producer != null) {
			res = producer.getLocAleOption();
		}
		return res;
	}

}
