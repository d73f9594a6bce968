/*
 * Maps festival data to Android resources and sets up the JSON-backed rating session. Most lookups
 * take a producer label, a theme mode and icon key, or a country name and return a drawable ID, or
 * 0 when nothing matches; the beverage-type lookup instead falls back to the cask icon.
 * initSession registers the producer and beverage column lists with BaseLoader before creating the
 * session from two raw JSON resources. getCleanValueAttribute turns placeholder values met while
 * loading into null. All members are static, so callers use the class without an instance.
 */
package org.fenlalia.festivale.imbc2013;

import android.content.Context;

import org.fenlalia.beerdfestivale.BaseLoader;
import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.RaterSessionJSON;
import org.fenlalia.festivale.imbc2013.R;

public class ResourceUtils {
	

	/**
	 * Theme modes. Only THEME_MODE_LIGHT selects the light icon variants in getThemedIconID, so
	 * DARK and LIGHT_DARKBAR both get the dark ones.
	 */
	public final static int THEME_MODE_DARK  = 0;
	public final static int THEME_MODE_LIGHT = 1;
	public final static int THEME_MODE_LIGHT_DARKBAR = 2;
	/**
	 * Default mode used by the one-argument getThemedIconID; it equals the light mode.
	 */
	public final static int THEME_MODE_STYLE = THEME_MODE_LIGHT;

	/**
	 * Keys accepted by getThemedIconID; any other key gives 0.
	 */
	public final static String R_ACTION_ABOUT  = "action_about";
	public final static String R_MENU_MOREOVERFLOW = "menu_moreoverflow";
	public final static String R_NOTE_LIST = "note_list";
	public final static String R_COLVIEW_LIST  = "collections_view_as_list";

	/**
	 * Directory passed as the first argument when initSession creates the session.
	 */
	public final static String SESSION_DIR = "/imbc2013/";
	
	/**
	 * Tests the label against each known producer in turn and returns the first matching logo, or
	 * 0 when none match. The match is exact and case-sensitive, so "marble" gives brewery_marble
	 * but "Marble" gives 0. The label must be non-null, since equals is called on it.
	 */
	public static int getProducerLogoFromLabel(String label) {

		return 	label.equals("acorn") 				? R.drawable.brewery_acorn :
		label.equals("alpha_state") 		? R.drawable.brewery_alphastate :
		label.equals("arbor") 				? R.drawable.brewery_arbor :
			label.equals("ashover") 			? R.drawable.brewery_ashover :
				label.equals("beavertown")			? R.drawable.brewery_beavertown :
					label.equals("birra_del_borgo") 	? R.drawable.brewery_birra_del_borgo :
						label.equals("birrificio_italiano") ? R.drawable.brewery_birrificio :
				label.equals("bitches_brewing")		? R.drawable.brewery_bitches_brewing :

				label.equals("blackjack_beers")		? R.drawable.brewery_blackjack :

				label.equals("brewdog")				? R.drawable.brewery_brewdog :
				label.equals("brewfist")				? R.drawable.brewery_brewfist :
				label.equals("brodies")				? R.drawable.brewery_brodies :
				label.equals("buxton")				? R.drawable.brewery_buxton :
				label.equals("camden_town_brewery")	? R.drawable.brewery_camden_town :
				label.equals("cromarty")			? R.drawable.brewery_cromarty :
				label.equals("dark_star")			? R.drawable.brewery_dark_star : 
				label.equals("emelisse")			? R.drawable.brewery_emelisse :
				label.equals("first_chop")			? R.drawable.brewery_firstchop :
				label.equals("harbour")				? R.drawable.brewery_harbour :
				label.equals("hawkshead")			? R.drawable.brewery_hawkshead :
				label.equals("hopcraft")			? R.drawable.brewery_hopcraft :
				label.equals("howling_hops")		? R.drawable.brewery_howling_hops :
				label.equals("the_kernel")			? R.drawable.brewery_kernel :
				label.equals("kirkstall_brewery")	? R.drawable.brewery_kirkstall :
				label.equals("liverpool_craft_beer_co")	? R.drawable.brewery_liverpool_craft :
				label.equals("lovibonds")			? R.drawable.brewery_lovibonds :
				label.equals("magic_rock")			? R.drawable.brewery_magic_rock :
				label.equals("marble")				? R.drawable.brewery_marble :
				label.equals("mikkeller")			? R.drawable.brewery_mikkeller :
				label.equals("northern_monk")		? R.drawable.brewery_northern_monk :
				label.equals("partizan")			? R.drawable.brewery_partizan :
				label.equals("pig_and_porter")		? R.drawable.brewery_pig_and_porter :
				label.equals("pressure_drop")		? R.drawable.brewery_pressure_drop :
				label.equals("quantum")				? R.drawable.brewery_quantum : 
				label.equals("redchurch_brewery")	? R.drawable.brewery_redchurch :
				label.equals("redwillow")			? R.drawable.brewery_redwillow :
				label.equals("roosters")			? R.drawable.brewery_roosters :
				label.equals("siren_craft_brew")	? R.drawable.brewery_siren :
				label.equals("summer_wine_brewery")	? R.drawable.brewery_summer_wine :
				label.equals("tap_east")			? R.drawable.brewery_tap_east :
				label.equals("thornbridge")			? R.drawable.brewery_thornbridge :
				label.equals("thwaites")			? R.drawable.brewery_thwaites :
				label.equals("tiny_rebel")			? R.drawable.brewery_tiny_rebel :
				label.equals("toccalmatto")			? R.drawable.brewery_toccalmatto :
				label.equals("to_ol")				? R.drawable.brewery_tool :
				label.equals("weird_beard")			? R.drawable.brewery_weird_beard :
				label.equals("wild_beer")			? R.drawable.brewery_wild :
				label.equals("the_moss_cider_project") ? R.drawable.cider_moss :
				label.equals("thistly_cross")		? R.drawable.cider_thistly_cross :
				0;
	}

	// columns used when parsing the JSON data
	private final static String[] IMBC_COLUMNS = { "label", "web", "address", "city", "countystate", "postcode", "twitter", "latlon", "description",
		"locale", "logourl"};
	/**
	 * Beverage columns, registered together with IMBC_COLUMNS through
	 * BaseLoader.setParsingColumns.
	 */
	private final static String[] IMBC_BEVCOLUMNS = { "producer", "producer-orig", "abv", "type", "description", "style", "isgone", "confirmed",
		"thur", "fri", "sat", "sun"};

	// creates initial session
	public static RaterSessionJSON initSession(Context c) {
		// The column lists are set first so they are already in place when the session is
		// constructed from the two raw JSON resources.
		BaseLoader.setParsingColumns(IMBC_COLUMNS, IMBC_BEVCOLUMNS);
		return new RaterSessionJSON(SESSION_DIR, c, R.raw.jsonprod, R.raw.jsonbev);

	}
	/**
	 * The blank string and "-" are both treated as no value by getCleanValueAttribute.
	 */
	public final static String STR_BLANK = "";
	private final static String STR_UNDEF = "-";

	// common method to weed out values in the JSON loading process
	public static String getCleanValueAttribute(String rawatt) {
		// Returns null for "-" or an empty string and the input unchanged otherwise. A null input
		// also comes back as null, because equals is called on the constants. For example, "-"
		// gives null, while a single space is kept as it is.
		String res = rawatt;
		if (STR_UNDEF.equals(res))
			res = null;
		else if (STR_BLANK.equals(res))
			res = null;
		return res;
	}
	
	// returns the icon resource ID for the given theme mode
	public static int getThemedIconID(int modeStyle, String id) {

		// Stays 0 when id is none of the four known keys, and id must be non-null. Each known key
		// picks the _default drawable only for THEME_MODE_LIGHT; for example, mode 2 with
		// "note_list" gives note_list.
		int res = 0;
		if (id.equals(R_MENU_MOREOVERFLOW)) {
			res = (modeStyle == THEME_MODE_LIGHT) ? R.drawable.abs__ic_menu_moreoverflow_normal_holo_light :
				R.drawable.abs__ic_menu_moreoverflow_normal_holo_dark;	
			
		} else if (id.equals(R_ACTION_ABOUT)) {
			
			res = (modeStyle == THEME_MODE_LIGHT) ? R.drawable.action_about_default :
				R.drawable.action_about;	
			
		} else if (id.equals(R_NOTE_LIST)) {
			res = (modeStyle == THEME_MODE_LIGHT) ? R.drawable.note_list_default :
				R.drawable.note_list;	
		} else if (id.equals(R_COLVIEW_LIST)) {
			res = (modeStyle == THEME_MODE_LIGHT) ? R.drawable.collections_view_as_list_default :
				R.drawable.collections_view_as_list;	
		}
		
		
		return res;
	}
	
	/**
	 * Uses THEME_MODE_STYLE, so callers of this overload get the light-mode icons.
	 */
	public static int getThemedIconID(String id) {
		return getThemedIconID(THEME_MODE_STYLE, id);
	}
	
	
	// beverage type: 0 cask, 1 keg, 2 cider, 3 perry
	public static int getImageIDByType(Beverage b) {
		// Maps the four known types to their icons; any other type value falls back to the cask
		// icon.
		int res;
		switch (b.type) {
			case Beverage.ALE:
				res = R.drawable.icon_cask;
				break;
			case Beverage.KEG:
				res = R.drawable.icon_keg;
				break;
			case Beverage.CIDER:
				res = R.drawable.icon_cider;
				break;
			case Beverage.PERRY:
				res = R.drawable.icon_perry;
				break;
			default:
				res = R.drawable.icon_cask;
				break;
		}
		return res;
	}

	// converts country names to country flag drawables
	public static int getForeignDrawableID(String countryIn) {
		// Returns 0 for null, empty or unknown names. The input is lowercased and trimmed first,
		// so " Czech Republic " matches LOCATION_CZECH and gives flag_cz.
		int res = 0;
		String country;
		if (countryIn == null)
			country = "";
		else
			country = countryIn.toLowerCase().trim();
		if (country.equals(LOCATION_BELGIUM))
			res = R.drawable.flag_be;
		else if (country.equals(LOCATION_GERMANY))
			res = R.drawable.flag_de;
		else if (country.equals(LOCATION_USA))
			res = R.drawable.flag_us;
		else if (country.equals(LOCATION_FRANCE))
			res = R.drawable.flag_fr;
		else if (country.equals(LOCATION_CZECH))
			res = R.drawable.flag_cz;
		else if (country.equals(LOCATION_ITALY))
			res = R.drawable.flag_it;
		else if (country.equals(LOCATION_DENMARK))
			res = R.drawable.flag_dk;
		else if (country.equals(LOCATION_NETHERLANDS))
			res = R.drawable.flag_nl;
		return res;
	}
	
	/**
	 * Lowercase names, so they can match the normalized input in getForeignDrawableID.
	 */
	private final static String LOCATION_BELGIUM = "belgium";
	private final static String LOCATION_GERMANY = "germany";
	private final static String LOCATION_USA = "usa";
	private final static String LOCATION_FRANCE = "france";
	private final static String LOCATION_CZECH = "czech republic";
	private final static String LOCATION_ITALY = "italy";
	private final static String LOCATION_DENMARK = "denmark";
	private final static String LOCATION_NETHERLANDS = "netherlands";

}
