/*
 * Holds one producer's data as public fields plus an optional string attribute map. It provides
 * comparators for ordering by name and helpers that read producer attributes from an
 * XmlPullParser. setAttribute creates the attribute map lazily, so getAttribute and the locale
 * check must allow for it being null. getLocAleOption reduces the locale attribute to one of the
 * LOCATE_ constants.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * The Producer class represents a given producer at the festival
 * Each given producer has a number of attributes associated with it
 */
public class Producer
{
    public String 		 name;
    public String 		 id;					//  Actual ID (semantic)
    public String 		 system_id;				//  Internal id
    public long       	 internal_id;
    public String 		 description;
    public String 		 web;
    public String 		 twitter;
    public Timestamp       last_update;

    /**
     * Null until the first setAttribute call.
     */
    public HashMap<String, String> attributes;

    /**
     * The possible results of getLocAleOption.
     */
    public static final int LOCATE_DEFAULT     = 0;
    public static final int LOCATE_LOCALE      = 1;
    public static final int LOCATE_FOREIGN     = 2;

    /**
     * Column names for the parser helpers; getNameFromParser and getLabelFromParser use the name
     * and label entries.
     */
    public static final String  PARSER_COL_NAME    = "name";
    public static final String  PARSER_COL_LABEL   = "label";
    public static final String  PARSER_COL_INTID   = "internal_id";
    public static final String  PARSER_COL_DESC    = "description";
    public static final String  PARSER_COL_WEB     = "web";
    public static final String  PARSER_COL_TWIT    = "twitter";
    public static final String  PARSER_COL_UDPATE  = "last_update";

    public static final String ATTR_CITY 	    = "city";
    public static final String ATTR_COUNTY 	    = "countystate";
    public static final String ATTR_LOCALE 	    = "locale";
    /**
     * Substrings matched in the normalised locale value: "foreign" is checked first, then
     * "locale", then "yes".
     */
    public static final String ATTR_LOCALEVAL_LOCALE1   = "locale";
    public static final String ATTR_LOCALEVAL_LOCALE2   = "yes";
    public static final String ATTR_LOCALEVAL_FOREIGN   = "foreign";


    /**
     * Case-insensitive ascending order; a null name on either producer throws
     * NullPointerException.
     */
    public static Comparator<Producer> SORT_BY_NAME    = new Comparator<Producer>()
    {
        public int compare(Producer b1, Producer b2)
        {
            int res = b1.name.compareToIgnoreCase(b2.name);
            return res;
        }
    };

    /**
     * SORT_BY_NAME with its arguments swapped, giving descending order.
     */
    public static Comparator<Producer> SORT_BY_NAME_DSC   = new Comparator<Producer>()
    {
        public int compare(Producer b1, Producer b2) {
            int res = b2.name.compareToIgnoreCase(b1.name);
            return res;
        }
    };

    /**
     * id starts empty, which the loaders treat as missing and replace with the label derived from
     * the name.
     */
    public Producer(String label)
    {
        name = label;
        id		= "";
        system_id  = "";

        internal_id= 0L;
        description= null;
        web = null;
        twitter = null;
        last_update = null;

        attributes = null;
    }

    /**
     * internal_id is not set here and keeps Java's default of 0.
     */
    public Producer(String label, String i)
    {
        name = label;
        id = i;
        system_id  = "";

        description= null;
        web = null;
        twitter = null;
        last_update = null;

        attributes = null;
    }


    public Producer(String label, String i, String desc)
    {
        name = label;
        id = i;
        description = desc;
        system_id  = "";

        web = null;
        twitter = null;
        last_update = null;

        attributes = null;
    }

    public Producer(String label, String i, String desc, String weburl)
    {
        name = label;
        id = i;
        description = desc;
        web		= weburl;
        system_id  = "";

        twitter = null;
        last_update = null;

        attributes = null;
    }

    public Producer(String label, String i, String desc, String weburl, String twit)
    {
        name = label;
        id = i;
        description = desc;
        web		= weburl;
        twitter	= twit;
        system_id  = "";

        last_update = null;

        attributes = null;
    }

    public static String getNameFromParser(XmlPullParser parser, Context context)
    {
        return BaseUtil.getAttributeFromParser(parser, context, Producer.PARSER_COL_NAME);
    }

    public static String getLabelFromParser(XmlPullParser parser, Context context)
    {
        return BaseUtil.getAttributeFromParser(parser, context, Producer.PARSER_COL_LABEL);
    }

    /**
     * Strips BaseUtil.SPECIAL_CHARS and lower-cases the value before matching. A value that
     * becomes "yes" gives LOCATE_LOCALE. A value containing "foreign" gives LOCATE_FOREIGN even if
     * it also contains "locale". A null from getAttributeOption, or any other value, gives
     * LOCATE_DEFAULT.
     */
    public static int getLocAleOption(HashMap<String, String> attrs)
    {
        int res = LOCATE_DEFAULT;
        String  localeop = BaseUtil.getAttributeOption(attrs, Producer.ATTR_LOCALE);
        if( localeop != null ) {
            localeop=localeop.replaceAll(BaseUtil.SPECIAL_CHARS, "");
            localeop=localeop.toLowerCase();
            if( localeop != null ) {
                if( localeop.contains(Producer.ATTR_LOCALEVAL_FOREIGN))
                    res = Producer.LOCATE_FOREIGN;
                else if (localeop.contains(Producer.ATTR_LOCALEVAL_LOCALE1))
                    res = Producer.LOCATE_LOCALE;
                else if (localeop.contains(Producer.ATTR_LOCALEVAL_LOCALE2))
                    res = Producer.LOCATE_LOCALE;
            }
        }

        return res;
    }

    /**
     * Returns null when the map does not exist or lacks the key; a key stored with a null value
     * also returns null.
     */
    public String getAttribute(String k)
    {
        String res = null;
        if (attributes != null )
        {
            if (attributes.containsKey(k))
                res = attributes.get(k);
        }

        return res;
    }

    /**
     * Creates the map on first use; putting an existing key replaces its value.
     */
    public void setAttribute(String k, String v)
    {
        if (attributes == null)
        {
            attributes = new HashMap<String, String>();
        }

        attributes.put(k, v);
    }

    /**
     * Uses this producer's own attributes, which may be null; in that case the result depends on
     * what getAttributeOption returns for a null map.
     */
    public int getLocAleOption()
    {
        return getLocAleOption(attributes);
    }
}
