/*
 * Shows the details of one producer. onCreate opens a RaterSessionJSON over the bundled raw
 * producer and beverage data and binds the views in initView. It then takes the producer id from
 * saved state or the launching intent, looks it up in the session cache, and fills the views
 * through populateFields, which onResume calls again; onDestroy closes the session with dbFinish.
 * When an action bar exists, the name and location flag go into it and the in-layout title line is
 * hidden. Public static helpers map a producer's location option to a flag drawable and a producer
 * label to a logo drawable.
 */
package org.fenlalia.festivale.imbc2013;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.HashMap;

import org.fenlalia.beerdfestivale.BaseUtil;
import org.fenlalia.beerdfestivale.Producer;
import org.fenlalia.beerdfestivale.RaterSessionJSON;

public class BrewerView extends SherlockActivity {

	private static final String BLANK = "";
	/**
	 * Name prefixes tried in turn by getProducerLogo(Producer, Context) when the ResourceUtils
	 * lookup finds nothing.
	 */
	private static final String LABEL_PREPEND_BREWERY = "brewery_";
	private static final String LABEL_PREPEND_CIDER = "cider_";
	/**
	 * Leading prefixes stripped from a label before a drawable name is built; they are checked in
	 * this order, so "brouwerij-brasserie-x" loses both.
	 */
	private static final String[] LABEL_PREPEND_REMOVE = { "brouwerij-",
			"brasserie-" };
	/**
	 * Dashes become underscores because Android resource names may not contain '-'.
	 */
	private static final char LABEL_SEP_REMOVE = '-';
	private static final char LABEL_SEP_REPLACE = '_';
	private static final String LABEL_SEEK_LOCATION = "drawable";
	private static final String LOC_JOIN = ", ";
	private static final String STR_WWW = "www";

	/**
	 * Created in onCreate and closed in onDestroy.
	 */
	private RaterSessionJSON sess = null;
	/**
	 * populateFields blanks the text fields instead of filling them when this is null.
	 */
	private Producer brewer = null;
	private ActionBar actionbar = null;

	private TextView brewer_name;
	private TextView brewer_description;
	private TextView brewer_web;
	private TextView brewer_twit;
	private ImageView brewer_flag;
	private LinearLayout brewer_title_details;
	private TextView brewer_loc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_brewery_imbc);

		sess = new RaterSessionJSON(ResourceUtils.SESSION_DIR, this, R.raw.jsonprod, R.raw.jsonbev);
		initView();

		long bId;

		// Saved state is checked first; a 0 there falls back to the intent's "_id" extra, and 0
		// from both is still passed to the cache lookup.
		bId = (savedInstanceState != null) ? savedInstanceState.getLong("_id")
				: 0;
		if (bId == 0) {
			Bundle extras = getIntent().getExtras();
			bId = (extras != null) ? extras.getLong("_id") : 0;
		}
		brewer = sess.getProducerFromCache(bId);
		populateFields();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		sess.dbFinish();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// All options sit in one submenu pinned to the action bar with the overflow icon; refresh
		// is hidden on this screen.
		final SubMenu sub = menu.addSubMenu(R.string.menutitle_menu);
		final MenuInflater blowup = getSupportMenuInflater();

		blowup.inflate(R.menu.default_main, sub);
		sub.findItem(R.id.menuopt_refresh).setVisible(false);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sub.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_MENU_MOREOVERFLOW));

		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int itemID = item.getItemId();

		switch (itemID) {
		case android.R.id.home:
			/*
			 * Without an action bar this falls through to the brewery list
			 */
			if (actionbar != null) {
				setResult(RESULT_OK);
				finish();
				break;
			}
		// With no action bar, the home case above reaches this case and opens the brewery list.
		case R.id.menuopt_brewerylist:
			Intent brewerint = new Intent(getApplicationContext(),
					BrewerList.class);
			startActivityForResult(brewerint, Preloader.ACTIVITY_EDIT);
			break;
		case R.id.menuopt_credits:
			Intent credint = new Intent(getApplicationContext(),
					FestCredits.class);
			startActivityForResult(credint, Preloader.ACTIVITY_EDIT);
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return (res);
	}

	private void initView() {
		// The beverages button is treated as cancel; both buttons finish with RESULT_OK, and
		// cancel refills the fields first; each is bound only if the layout has it.
		Button confirmButton = (Button) findViewById(R.id.producer_button_confirm);
		Button cancelButton = (Button) findViewById(R.id.producer_button_beverages);

		/*
		 * Bind confirm button...
		 */
		if (confirmButton != null) {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					setResult(RESULT_OK);
					finish();
				}
			});
		}

		/*
		 * And cancel button
		 */
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					populateFields();
					setResult(RESULT_OK);
					finish();
				}
			});
		}

		// Stored so that populateFields and onOptionsItemSelected can branch on whether an action
		// bar exists; setThemeActionBarBackground only sets the app theme on the application
		// context.
		actionbar = getSupportActionBar();
		Preloader.setThemeActionBarBackground(getApplicationContext(),
				actionbar);
		brewer_title_details = (LinearLayout) findViewById(R.id.producer_titleline);
		brewer_name = (TextView) findViewById(R.id.producer_title);
		brewer_description = (TextView) findViewById(R.id.producer_description);
		brewer_web = (TextView) findViewById(R.id.producer_web);
		brewer_twit = (TextView) findViewById(R.id.producer_twitter);
		brewer_flag = (ImageView) findViewById(R.id.producer_location);
		brewer_loc = (TextView) findViewById(R.id.producer_title_location);

		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}

	private void populateFields() {
		String ploc;
		String pploc;

		Preloader.showActionBarBG(getApplicationContext(), actionbar);
		if (brewer != null) {
			ImageView ico = (ImageView) findViewById(R.id.producer_icon);

			// A value of 0 means no drawable was found, and the icon keeps its layout image.
			int pimgid = getProducerLogoFromLabel(brewer.id);
			int locsrc = getLocationLogo(brewer);
			if (pimgid != 0 && ico != null) {
				ico.setImageResource(pimgid);
			}

			// With an action bar, the name becomes the title and the flag becomes the logo, and
			// the layout's title line and name are hidden so the name is not shown twice; without
			// a flag, the logo and home icon are switched off.
			if (actionbar != null) {
				actionbar.show();
				if (locsrc != 0) {
					actionbar.setDisplayUseLogoEnabled(true);
					actionbar.setIcon(locsrc);
				} else {
					actionbar.setDisplayUseLogoEnabled(false);
					actionbar.setDisplayShowHomeEnabled(false);
				}
				actionbar.setTitle(brewer.name);
				if (brewer_title_details != null) {
					brewer_title_details.setVisibility(View.GONE);
				}
				if (brewer_name != null) {
					brewer_name.setVisibility(View.GONE);
				}
			} else {
				if (brewer_name != null) {
					brewer_name.setText(brewer.name);
				}
			}

			if (brewer_description != null) {
				// The cleaned value only tests for emptiness; when it is non-null, the raw
				// description is shown. When it is null, placeholder text is set but the view is
				// hidden.
				String pdesc = ResourceUtils
						.getCleanValueAttribute(brewer.description);
				if (pdesc == null) {
					brewer_description.setText(getString(R.string.brewerydetail_no_description));
					brewer_description.setVisibility(View.GONE);
				} else {
					brewer_description.setText(brewer.description);
				}
			}

			if (brewer_loc != null) {
				// City comes first, with the county appended after ", " when present and
				// different. For example, "Ghent" and "East Flanders" give "Ghent, East Flanders",
				// and a missing city gives the county alone; with neither, the text stays
				// unchanged.
				ploc = ResourceUtils.getCleanValueAttribute(brewer
						.getAttribute(Producer.ATTR_CITY));
				if (ploc == null) {
					ploc = ResourceUtils.getCleanValueAttribute(brewer
							.getAttribute(Producer.ATTR_COUNTY));
				} else {
					pploc = ResourceUtils.getCleanValueAttribute(brewer
							.getAttribute(Producer.ATTR_COUNTY));
					if (pploc != null && !pploc.equals(ploc)) {
						ploc += LOC_JOIN + pploc;
					}
				}
				if (ploc != null) {
					brewer_loc.setText(ploc);
				}
			}

			if (brewer_web != null) {
				// The label is always "www"; a tap opens brewer.web through BrewerURLListener.
				if (brewer.web != null) {
					brewer_web.setText(STR_WWW);
					brewer_web.setOnClickListener(new BrewerURLListener(
							brewer.web));
				} else {
					brewer_web.setText(BLANK);
					brewer_web.setVisibility(View.GONE);
				}
			}

			if (brewer_twit != null) {
				if (brewer.twitter != null) {
					String btwit = brewer.twitter;
					// The handle is always displayed with TWITTER_ACC_PREPEND, but the URL uses it
					// without: a stored handle that already starts with the prefix loses its first
					// character, so the prefix is expected to be one character long.
					if (!brewer.twitter.startsWith(BaseUtil.TWITTER_ACC_PREPEND)) {
						brewer_twit.setText(BaseUtil.TWITTER_ACC_PREPEND + brewer.twitter);
					} else {
						brewer_twit.setText(brewer.twitter);
						btwit = btwit.substring(1);
					}
					brewer_twit.setOnClickListener(new BrewerURLListener(
							BaseUtil.TWITTER_URL_PREPEND + btwit));
				} else {
					brewer_twit.setText(BLANK);
					brewer_twit.setVisibility(View.GONE);
				}
			}

			if (brewer_flag != null) {
				// Same drawable as the action bar logo, hidden when no flag matches.
				if (locsrc != 0) {
					brewer_flag.setImageResource(locsrc);
				} else {
					brewer_flag.setVisibility(View.GONE);
				}
			}

		} else {
			// With no producer, only these fields are reset; the name, location and icon keep
			// whatever they showed before.
			if (brewer_description != null) {
				brewer_description.setText(BLANK);
			}
			if (brewer_web != null) {
				brewer_web.setText(BLANK);
			}
			if (brewer_twit != null) {
				brewer_twit.setText(BLANK);
			}
			if (brewer_flag != null) {
				brewer_flag.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * LOCATE_FOREIGN looks up a drawable named from the county/state, LOCATE_LOCALE uses
	 * flag_locale, and anything else gives 0 (no logo).
	 */
	public static int getLocationLogo(int locationType, String county) {
		int res = 0;
		switch (locationType) {
		case Producer.LOCATE_FOREIGN:
			res = ResourceUtils.getForeignDrawableID(county);
			break;
		case Producer.LOCATE_LOCALE:
			res = R.drawable.flag_locale;
			break;
		case Producer.LOCATE_DEFAULT:
		default:
			break;
		}
		return (res);
	}

	/**
	 * The county is read only for LOCATE_FOREIGN; other types pass null, which the int overload
	 * ignores.
	 */
	public static int getLocationLogo(Producer producer) {
		int locationflag = producer.getLocAleOption();
		return (getLocationLogo(locationflag,
				(locationflag == Producer.LOCATE_FOREIGN) ? BaseUtil
						.getAttributeOption(producer.attributes, Producer.ATTR_COUNTY)
						: null));
	}

	/**
	 * Same mapping as above, except LOCATE_FOREIGN with no county/state gives 0 without a lookup.
	 */
	public static int getLocationLogo(HashMap<String, String> attrs) {
		int res = 0;
		int locationflag = Producer.getLocAleOption(attrs);
		if (locationflag == Producer.LOCATE_FOREIGN) {
			String country = BaseUtil.getAttributeOption(attrs, Producer.ATTR_COUNTY);
			if (country != null) {
				res = ResourceUtils.getForeignDrawableID(country);
			}
		} else if (locationflag == Producer.LOCATE_LOCALE) {
			res = R.drawable.flag_locale;
		}
		return (res);
	}

	/**
	 * For example, "brasserie-old-mill" becomes "old_mill"; prefix matching is case-sensitive.
	 */
	public static String getLogoStringFromLabel(String label) {
		String res = label;
		
		for (String rep : LABEL_PREPEND_REMOVE) {
			if (res.startsWith(rep)) {
				res = res.substring(rep.length());
			}
		}
		return ( res.replace(LABEL_SEP_REMOVE, LABEL_SEP_REPLACE) );
	}
	/**
	 * getIdentifier returns 0 when no drawable of that name exists in the app package; prepend
	 * "brewery_" with "brasserie-old-mill" looks up "brewery_old_mill".
	 */
	public static int getProducerLogoFromLabel(Context context, String prepend, String label) {
		Resources resources = context.getResources();
		String iconame = prepend + getLogoStringFromLabel(label);
	
		return( resources.getIdentifier(iconame, LABEL_SEEK_LOCATION, context.getPackageName()) );
	}
	
	public static int getProducerLogoFromLabel(String label) {
		return( ResourceUtils.getProducerLogoFromLabel(label) );
	}

	public static int getProducerLogo(final Producer p) {
		return( ResourceUtils.getProducerLogoFromLabel(p.id) );
	}

	/**
	 * Tries the ResourceUtils lookup first, then the "brewery_" name, then the "cider_" name,
	 * returning 0 when none exist.
	 */
	public static int getProducerLogo(final Producer p, Context context) {
		int res =  ResourceUtils.getProducerLogoFromLabel(p.id);
		if (res == 0) {
			final String label = p.id; 
			res = getProducerLogoFromLabel(context, LABEL_PREPEND_BREWERY, label);
			if (res == 0) {
				res = getProducerLogoFromLabel(context, LABEL_PREPEND_CIDER, label);
			}
		}
		return (res);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs after onCreate as well, so on first start the fields are filled twice.
	 */
	protected void onResume() {
		super.onResume();
		populateFields();
	}

	protected class BrewerURLListener implements View.OnClickListener {

		private String url;

		BrewerURLListener(String web) {
			url = web;
			// BaseUtil.STR_HTTP is prepended unless the address already starts with the http or
			// https string.
			if (!url.startsWith(BaseUtil.STR_HTTP) && !url.startsWith(BaseUtil.STR_HTTPS)) {
				url = BaseUtil.STR_HTTP + url;
			}
		}

		public void onClick(View v) {
			// ACTION_VIEW leaves the choice of app for the URI to the system.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(browserIntent);
		}
	}
}
