/*
 * Holds one rating note for a beverage: star rating, text, beverage link, database id and
 * timestamp. It also names the parser column fields for each value.
 */
package org.fenlalia.beerdfestivale;

import java.sql.Timestamp;

public class TasteNote {
	public static final String PARSER_COL_BEVID = "beverage_id";
	public static final String PARSER_COL_RATING = "rating";
	public static final String PARSER_COL_NOTETEXT = "note";
	public static final String PARSER_COL_TIMESTAMP = "timestamp";
	
	/**
	 * Not final, so changing it alters the starting rating of every note created afterwards.
	 */
	public static float DEFAULT_RATING = 0f;
	public static final double MAX_STARS = 5.0;
	
	public float rating = DEFAULT_RATING;
	public String text = "";
	public long internal_id = 0;
	public long beverage_id = 0;
	public Timestamp timestamp = null;

	public TasteNote() { }
	
	/**
	 * In this constructor the long argument sets internal_id. In all the others it sets
	 * beverage_id.
	 */
	public TasteNote(float r, long i) { rating = r; internal_id = i; }
	public TasteNote(float r, long i, String t) { rating = r; beverage_id = i; text = t; }
	public TasteNote(float r, long i, String t, Timestamp time) { rating = r; beverage_id = i; text = t; timestamp = time; }
	public TasteNote(float r, long i, String t, Timestamp time, long intid) { rating = r; beverage_id = i; text = t; timestamp = time; internal_id = intid;}
}
