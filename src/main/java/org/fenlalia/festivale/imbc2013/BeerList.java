/*
 * Shows the festival's beverage list and lets the user narrow it by beverage type and by a
 * secondary filter (serving day, or tick state), and reorder it, through three spinners placed in
 * the action bar. onCreate opens the session, binds BeerListAdapterLister to m_beers, builds the
 * spinners and calls doGDocRefresh, which fills the lists from the local cache or starts
 * LoadGDocData to download and parse the data. Filtering moves Beverage objects between m_beers,
 * the list the adapter shows, and hidden_items, then applySort reorders m_beers in place and the
 * adapter is notified. A sort choice shows a shared progress dialog and posts a runnable that
 * sorts and then closes it. Tapping a row opens BeerEdit, and onActivityResult refreshes that
 * beverage's note count.
 */
package org.fenlalia.festivale.imbc2013;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsSpinner;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.fenlalia.beerdfestivale.BaseUtil;
import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.DownloadUtil;
import org.fenlalia.beerdfestivale.Producer;
import org.fenlalia.beerdfestivale.RaterSessionJSON;
import org.fenlalia.festivale.imbc2013.lists.BeerListAdapter;

public class BeerList extends SherlockListActivity implements AdapterView.OnItemSelectedListener {
	public static final int ACTIVITY_CREATE = 0;
	/**
	 * Request code for every startActivityForResult in this class. onActivityResult does not check
	 * it, so results from the brewer list and credits screens also go through the note-count
	 * lookup.
	 */
	public static final int ACTIVITY_EDIT = 1;
	
	public static final int THEME = R.style.AleRaterMain;
	
	// Internal incremental values for filtering options
	private static final int FILTER_ALL = 11;
	private static final int FILTER_ALE = 12;
	private static final int FILTER_KEG = 13;
	private static final int FILTER_CIDER = 14;
	private static final int FILTER_PERRY = 15;
	private static final int FILTER_FOREIGN = 16;
	private static final int FILTER_TICKED = 17;
	private static final int FILTER_NOTTICKED = 18;
	private static final int FILTER_ANYTICKED = 19;
	/**
	 * Day filters share the third spinner with the tick filters. FILTER_ANYTICKED (19) doubles as
	 * the "any day" entry in daily mode.
	 */
	private static final int FILTER_DAY_THU = 21;
	private static final int FILTER_DAY_FRI = 22;
	private static final int FILTER_DAY_SAT = 23;
	private static final int FILTER_DAY_SUN = 24;

	
	// Internal incremental values for sorting options
	private static final int SORT_BY_NAME = 4;
	/**
	 * Sort ids (4-7) and filter ids (11-24) do not overlap, which matters because
	 * doSpinnerSelection sends all three spinners through one switch on the option id.
	 */
	private static final int SORT_BY_PRODUCER = 5;
	private static final int SORT_BY_ABV = 6;
	private static final int SORT_BY_ABV_DSC = 7;
	
	/**
	 * Attribute key whose value is a beverage's saved note count as a string. The tick filter
	 * reads it through BaseUtil.getIntFromString, and onActivityResult may overwrite it with "0".
	 */
	private static final String STR_SAVED_NOTE_COUNT = "savedNoteCount";
	
	/**
	 * Backed by m_beers from onCreate onward, so every add, remove or sort of m_beers must be
	 * followed by notifyDataSetChanged on the UI thread.
	 */
	protected BeerListAdapterLister m_adapter;
	
	private static final boolean DEBUGOUT = false;
	
	private Context context = null;
	private RaterSessionJSON sess = null;
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * True while m_ProgressDialog is up for a sort. showDialog sets it and dismissDialog clears
	 * it; dismissDialog does nothing while it is false.
	 */
	private boolean dialogBusy = false;
	/**
	 * Latest download task, kept so onDestroy can dismiss the dialog it opened.
	 */
	private LoadGDocData loadTask = null;

    /**
     * Visible beverages. Together with hidden_items it holds the whole loaded set; each beverage
     * is in exactly one of the two lists once filtering has run.
     */
    protected ArrayList<Beverage> m_beers = null;
    protected ArrayList<Beverage> hidden_items = null;
    /**
     * Producers keyed by producer id. applyTypeFilter re-links each moved beverage's producer to
     * the entry stored here under that id.
     */
    protected HashMap<String, Producer> m_producers = null;
    
	private ActionBar actionBar = null;
	
	/**
	 * Current type filter id from the first spinner; tickFilter holds the current secondary id (a
	 * tick or day id). applyTypeFilter combines the two.
	 */
	private int filterType = FILTER_ALL; // default show all of it
	private int sort_by = SORT_BY_NAME;
	/**
	 * Set at the end of doGDocRefresh; doSpinnerSelection ignores every selection reported before
	 * then.
	 */
	private boolean hasCreated = false;
	private int tickFilter = FILTER_ANYTICKED;
	
	
	/**
	 * Listener for the platform Spinner case. It hands the chosen BeerListOption to
	 * doSpinnerSelection, the single dispatcher for all three spinners.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Object rawobj = parent.getItemAtPosition(pos);
		doSpinnerSelection(rawobj, view, pos, id);
	}

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
    	// do nothing
    }
    
    //////////////////////////////
    // NESTED CLASS DEFINITIONS //
    //////////////////////////////
    
    /**
     * Customized Filter Option Object. Represents an identifier as an ordered enum.
     *
     */
    private class BeerListOption {
    	/**
    	 * text is the long label, returned by toString for dropdown rows; terse is the short label
    	 * shown on the closed spinner; id is the filter or sort constant that doSpinnerSelection
    	 * switches on.
    	 */
    	public String text = "";
    	public String terse = "";
    	public int id = 0;
    	
    	public BeerListOption(String s, String t, int i) {
    		text = s;
    		terse = t; 
    		id = i;
    	}
    	
    	@Override
    	public String toString() {
    		return text;
    	}
    	
    	@Override
    	public boolean equals(Object other) {
    		// Two options match when both id and text agree; terse is ignored.
    		boolean result = false;
    		if (other instanceof BeerListOption) {
    			BeerListOption that = (BeerListOption) other;
    			result = (this.id == that.id && this.text.equals(that.text));
    		}
    		return result;
    	}
    	
    }
    
    public class BeverageFilterAdapter extends ArrayAdapter<BeerListOption> {

		/**
		 * Adapter for the spinners. The closed spinner shows the terse label, while dropdown rows
		 * keep the long text, because only getView is overridden.
		 */
		public BeverageFilterAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// super.getView fills the TextView with toString(), the long text. It is replaced
			// below only when terse is non-empty, so an option with an empty terse shows its long
			// text either way.
			View v = super.getView(position, convertView, parent);
			
			if (v instanceof TextView) {
				BeerListOption o = getItem(position);
				if (o != null) {
					if (BaseUtil.stringIsNonEmpty(o.terse)) {
						((TextView) v).setText(o.terse);
					}
				}
			}
			return v;
		}
    	
    }
    
    /**
     * Private class for Presenting Beverages in the Beer List.
     */
    private class BeerListAdapterLister extends BeerListAdapter {
    	public BeerListAdapterLister(Context contextIn, int td, ArrayList<Beverage> items) {
    		super(contextIn, td, items);
    	}
    
    	/**
    	 * Gives every row a BevEditListener, so tapping any beverage opens its editor.
    	 */
    	@Override
        protected View.OnClickListener generateClickListener(Beverage b, long bevInternalId) {
        	return new BevEditListener(b, bevInternalId);
        }
    	
    }
    
    /**
     * Listener for editing the Beverage
     */
    protected class BevEditListener implements View.OnClickListener {
    	private Beverage beverage;
        private long bId;
    	
        BevEditListener(Beverage b, long id) {
        	beverage = b;
        	bId = id;
        }
        
    	@Override
		public void onClick(View v) {
	        // The beverage name is formatted into the toast string resource before the editor
	        // starts.
	        String viewStr = getString(R.string.beerlist_toast_view_beverage);
	        Toast.makeText(context.getApplicationContext(), String.format(viewStr, beverage.name), Toast.LENGTH_SHORT).show();
	        
	        Intent editIntent = new Intent(BeerList.this.context, BeerEdit.class);
	        // The internal id goes out under "_id", the same key onActivityResult reads back to
	        // find which beverage to refresh.
	        editIntent.putExtra("_id", bId);
			startActivityForResult(editIntent, ACTIVITY_EDIT);
		}
    	
    }
    
    //////////////////////
    // RUNNABLE OBJECTS //
    //////////////////////
    
    private Runnable refreshNameView = new Runnable() {
        // sort_by is assigned here so that later filter changes re-sort with the newly chosen
        // order.
        @Override
		public void run() {
        	sort_by = SORT_BY_NAME;
        	applySort(sort_by, filterType);

        	// These runnables are posted to the list view and so already run on the UI thread.
        	// runOnUiThread therefore runs refreshRes at once, right after the sort.
        	runOnUiThread(refreshRes);
        }
    };
    
    private Runnable refreshProdView = new Runnable() {
        @Override
		public void run() {
        	sort_by = SORT_BY_PRODUCER;
        	applySort(sort_by, filterType);

        	runOnUiThread(refreshRes);
        }
    };
    
    private Runnable refreshABVView = new Runnable() {
        @Override
		public void run() {
        	sort_by = SORT_BY_ABV;
        	applySort(sort_by, filterType);

        	runOnUiThread(refreshRes);
        }
    };
    
    private Runnable refreshABVDescView = new Runnable() {
        @Override
		public void run() {
        	sort_by = SORT_BY_ABV_DSC;
        	applySort(sort_by, filterType);

        	runOnUiThread(refreshRes);
        }
    };
    
    /**
     * Final step of every sort runnable: it redraws the list from the reordered m_beers and closes
     * the dialog that doSpinnerSelection opened.
     */
    private Runnable refreshRes = new Runnable() {
        @Override
		public void run() {
        	m_adapter.notifyDataSetChanged();
        	dismissDialog();
        }
    };
    
    
    ////////////////////////////////////////
    // DIALOG AND USER INTERACTION LOGIC  //
    ////////////////////////////////////////
    
    protected void menuTriggerSecondaryFilter(int menuid) {
    	// Uses the compile-time SUBFILTER_MODE (daily), so only FILTER_ANYTICKED and the four day
    	// ids are acted on; any other id falls to the default branch and is ignored.
    	menuTriggerSecondaryFilter(menuid, SUBFILTER_MODE);
    }
    
    
    protected void menuTriggerSecondaryFilter(int menuid, int filtermode) {
    	// In each branch the toast appears only when doSecondaryFilter reports that items moved,
    	// so picking the current filter again, or one that moves nothing, stays silent.
    	if (filtermode == SUBFILTER_TYPE_TICKERS) {
    		Log.e("MENUITEM ADAP", "Showing TICK MODE FILTER");
    		switch(menuid) {
    		case FILTER_TICKED:
    			 if (doSecondaryFilter(FILTER_TICKED)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_ticks), Toast.LENGTH_SHORT).show();
    			 }
    		
    			break;
    		case FILTER_NOTTICKED:
      			 if (doSecondaryFilter(FILTER_NOTTICKED)) {
      				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_unticks), Toast.LENGTH_SHORT).show();
      			 }
     			break;
    		case FILTER_ANYTICKED:
    			 if (doSecondaryFilter(FILTER_ANYTICKED)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_anyticks), Toast.LENGTH_SHORT).show();
    			 }
    		
    			break;
    		default:
    			break;
    		
    		}
    		
    	} else if (filtermode == SUBFILTER_TYPE_DAILY) {
    		Log.e("MENUITEM ADAP", "Showing DAIY MODE FILTER");
    		switch (menuid) {
    		case FILTER_ANYTICKED:
    			Log.e("MENUITEM ADAP", "Showing any day");
    			 if (doSecondaryFilter(FILTER_ANYTICKED)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_anyticks), Toast.LENGTH_SHORT).show();
    			 }
    			break;
    		case FILTER_DAY_THU:
    			Log.e("MENUITEM ADAP", "Showing Thursday");
    			 if (doSecondaryFilter(FILTER_DAY_THU)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_thu), Toast.LENGTH_SHORT).show();
    			 }
    			break;
    		case FILTER_DAY_FRI:
    			Log.e("MENUITEM ADAP", "Showing Friday");
    			 if (doSecondaryFilter(FILTER_DAY_FRI)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_fri), Toast.LENGTH_SHORT).show();
    			 }
    			break;
    		case FILTER_DAY_SAT:
    			Log.e("MENUITEM ADAP", "Showing Saturday");
    			 if (doSecondaryFilter(FILTER_DAY_SAT)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_sat), Toast.LENGTH_SHORT).show();
    			 }
    			break;
    		case FILTER_DAY_SUN:
    			Log.e("MENUITEM ADAP", "Showing Sunday");
    			 if (doSecondaryFilter(FILTER_DAY_SUN)) {
    				 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_sun), Toast.LENGTH_SHORT).show();
    			 }
    			break;
    		default:
    			break;
    		}
    	}
    	
    }
    
    /**
     * Routes a spinner choice by option id. Sort ids open the progress dialog and post a sort
     * runnable, type ids go to doFilter with a toast on change, and every other id goes to the
     * secondary filter. For example, picking Friday (22) reaches the default case, then
     * menuTriggerSecondaryFilter(22), then doSecondaryFilter(22).
     */
    protected void doSpinnerSelection(Object rawobj, View view, int pos, long id) {
    	if (hasCreated) {
    		 if (rawobj instanceof BeerListOption) {
    			BeerListOption selected = (BeerListOption) rawobj;
    			
    			if (selected != null) {
    				Runnable sortRun = null;
    			    switch (selected.id) {
    			    case SORT_BY_NAME:
    			    	sortRun = refreshNameView;
    			    	// The dialog is shown before the sort runs, so dialogBusy is already
    			    	// true when refreshRes calls dismissDialog.
    			    	showDialog(getString(R.string.beerlist_dialog_sortby_title), getString(R.string.beerlist_dialog_sortby_name));
    			    	break;
    			    case SORT_BY_PRODUCER:
    					sortRun = refreshProdView;
    					showDialog(getString(R.string.beerlist_dialog_sortby_title), getString(R.string.beerlist_dialog_sortby_prod));
    					break;
    					
    			    case SORT_BY_ABV:
    					sortRun = refreshABVView;
    					showDialog(getString(R.string.beerlist_dialog_sortby_title), getString(R.string.beerlist_dialog_sortby_abv));
    					
    					break;
    				
    			    case SORT_BY_ABV_DSC:
    					sortRun = refreshABVDescView;
    					showDialog(getString(R.string.beerlist_dialog_sortby_title), getString(R.string.beerlist_dialog_sortby_abvd));
    					
    					break;
    			    case FILTER_ALL:
    					 if (doFilter(FILTER_ALL)) {
    						 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_none), Toast.LENGTH_SHORT).show();
    					 }
    					break;
    			    case FILTER_ALE:
    					 if (doFilter(FILTER_ALE)) {
    						 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_ale), Toast.LENGTH_SHORT).show();
    					 }
    					break;
    			    case FILTER_KEG:
    					 if (doFilter(FILTER_KEG)) {
    						 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_keg), Toast.LENGTH_SHORT).show();
    					 }
    					break;
    			    case FILTER_CIDER:
    					 if (doFilter(FILTER_CIDER)) {
    						 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_cider), Toast.LENGTH_SHORT).show();
    					 }
    					break;
    			    case FILTER_PERRY:
    					 if (doFilter(FILTER_PERRY)) {
    						 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_perry), Toast.LENGTH_SHORT).show();
    					 }
    					break;
    			    case FILTER_FOREIGN:
    					 if (doFilter(FILTER_FOREIGN)) {
    						 Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_filterby_foreign), Toast.LENGTH_SHORT).show();
    					 }
    					break;
    			 
    			 default:
    			    	// Tick ids 17-19 and day ids 21-24 reach here; an id matched nowhere is
    			    	// dropped inside menuTriggerSecondaryFilter.
    			    	menuTriggerSecondaryFilter(selected.id);
    			    	break;
    			    }
    				if (sortRun != null) {
    					// Sorting runs on the UI thread, which the list reads, once the dialog is
    					// up. The runnable then calls refreshRes to notify the adapter and close
    					// the dialog.
    					getListView().post(sortRun);
    				}
    			}
    			
    		 }
    		
    	}
    }
    
    /**
     * Makes m_beers hold exactly the beverages that pass both the type filter filterin and the
     * secondary filter in the tickFilter field, so callers must set tickFilter before calling. The
     * first pass hides visible items that fail either test, and the second reveals hidden items
     * that pass both. Returns whether anything moved. For example, with Ale plus Friday chosen,
     * switching the type to All lets a Friday keg move back into m_beers.
     */
    private boolean applyTypeFilter(int filterin) {
    	boolean changed = false;
    	
    	if (hidden_items == null) {
    		hidden_items = new ArrayList<Beverage>();
    	}


    	// an item isn't already hidden, but it should be
    	// hide it.
		if (!m_beers.isEmpty() && !(filterin == FILTER_ALL && tickFilter == FILTER_ANYTICKED)) {
	    	Iterator<Beverage> iterator = m_beers.iterator();
	    	while(iterator.hasNext()) {
	    		Beverage b1 = iterator.next();
	    		if (!showInFilteredList(b1, filterin) || !showInSecondaryFilteredList(b1, tickFilter)) {
	    			// The producer id is read before the move, and the producer is then replaced
	    			// with the m_producers entry for that id, so moved beverages point at the
	    			// map's current Producer objects.
	    			String p1id = b1.producer.id;
	    			iterator.remove();
	    			b1.producer = m_producers.get(p1id);
	    			hidden_items.add(b1);
					changed = true;
	    		}
	    	}
		}
		
		// an item is hidden, but it doesn't need to be.
		// Show it.
		if (!hidden_items.isEmpty()) {
	    	Iterator<Beverage> hiterator = hidden_items.iterator();
	    	while(hiterator.hasNext()) {
	    		Beverage b2 = hiterator.next();
	    		if ((filterin == FILTER_ALL || showInFilteredList(b2, filterin)) && showInSecondaryFilteredList(b2, tickFilter)) {
	    			String p2id = b2.producer.id;
	    			hiterator.remove();
	    			b2.producer = m_producers.get(p2id);
	    			m_beers.add(b2);
					changed = true;
	    		}
	    	}	
		}
		
		return changed;
    }
    
    /**
     * Does nothing and returns false when filterin is already the current filter. filterType is
     * updated even when nothing moved, so the next identical pick is a no-op. The sort here runs
     * at once, with no dialog.
     */
    private boolean doFilter(int filterin) {
    	boolean changed = false;
    	
    	if (filterType != filterin) {
    		changed = applyTypeFilter(filterin);
        	if (changed) {
            	applySort(sort_by, filterin);
            	
        		m_adapter.notifyDataSetChanged();
        	} 
        	filterType = filterin;
    	}
    	
    	return changed;
    }
    
    /**
     * tickFilter is assigned before applyTypeFilter because that method reads the field, while the
     * type filter is passed in from filterType. applySort looks at its second argument only to
     * test for -1.
     */
    private boolean doSecondaryFilter(int type) {
    	boolean changed = false;
    	
    	if (type != tickFilter) {
    		tickFilter = type;
    		changed = applyTypeFilter(filterType);
        	if (changed) {
            	applySort(sort_by, type);
            	
        		m_adapter.notifyDataSetChanged();
        	} 
    	}
    	return changed;
    }
    
    
    ///////////
    // OTHER //
    ///////////
    
    private static String getCleanValueAttribute(Beverage b, String attkey) {
    	// The day filters count a beverage as served that day when this returns a non-null value
    	// for the day's attribute.
    	return ResourceUtils.getCleanValueAttribute(b.getAttribute(attkey));
    }
    
    
    /**
     * Maps a type filter id to the Beverage type. Any id not listed, including FILTER_ALL, gives
     * Beverage.UNKNOWN, which showInFilteredList treats as "show everything".
     */
    private static int getBeverageTypeFromFilter(int filterin) {
    	int res = Beverage.UNKNOWN;
    	
    	switch (filterin) {
    	case FILTER_ALE:
    		res = Beverage.ALE;
    		break;
    	case FILTER_KEG:
    		res = Beverage.KEG;
    		break;
    	case FILTER_CIDER:
    		res = Beverage.CIDER;
    		break;
    	case FILTER_PERRY:
    		res = Beverage.PERRY;
    		break;
    	case FILTER_FOREIGN:
    		res = Beverage.KEG;
    		break;
    	}
    	return res;
    }
    
    private boolean showInFilteredList(Beverage b, int filterin) {
    	boolean res = true;
    	
    	int type = getBeverageTypeFromFilter(filterin);
    	
    	// FILTER_FOREIGN is handled here before the type switch, so the KEG type that
    	// getBeverageTypeFromFilter returns for it is never compared with b.type.
    	if (filterin == FILTER_FOREIGN) {
    		// hide if not foreign
    		Producer p = b.producer;
    		int locsrc = 0;
    		if (p != null) {
    			locsrc = BrewerView.getLocationLogo(p);
    		}
    		// Foreign means the producer has a location logo other than the local flag. For
    		// example, no producer or a logo id of 0 hides the beverage, and the local flag hides
    		// it too.
    		if (locsrc == 0 || locsrc == R.drawable.flag_locale) {
    			res = false;
    		} else {
    			res = true;
    		}
    	} else {
	    	// The other filters compare the mapped type with b.type. FILTER_ALL maps to UNKNOWN
	    	// and so shows every beverage.
	    	switch(type) {
	    	case Beverage.ALE:
	    	case Beverage.KEG:
	    	case Beverage.CIDER:
	    	case Beverage.PERRY:
	    		// check the type against the filter
	    		if (b.type == type) {
	    			res = true;
	    		} else {
	    			res = false;
	    		}
	    		break;
	    		
	    	case Beverage.UNKNOWN: // All. Fall through
	    	default:
	    		res = true;
	    	}
    	}
    	
    	return res;
    }
    
    private static final int SUBFILTER_TYPE_TICKERS = 0;
    private static final int SUBFILTER_TYPE_DAILY = 1;
    /**
     * Selects which options the third spinner offers and how showInSecondaryFilteredList tests
     * them; it is set to the daily mode.
     */
    private static final int SUBFILTER_MODE = SUBFILTER_TYPE_DAILY;
  
    private boolean showInSecondaryFilteredList(Beverage b, int filterin) {
    	// Starts false, so in daily mode an id not listed in the switch leaves the beverage
    	// hidden. In tick mode a note count of "3" passes FILTER_TICKED and fails
    	// FILTER_NOTTICKED.
    	boolean res = false;
    	
    	if (SUBFILTER_MODE == SUBFILTER_TYPE_TICKERS) { 
    		switch(filterin) {
    		case FILTER_TICKED:
    			res = BaseUtil.getIntFromString(b.getAttribute(STR_SAVED_NOTE_COUNT)) > 0;
    			break;
    		case FILTER_NOTTICKED:
    			res = BaseUtil.getIntFromString(b.getAttribute(STR_SAVED_NOTE_COUNT)) == 0;
    			break;
    		case FILTER_ANYTICKED:
    			res = true;
    			break;
    			
    		default:
    			res = true;
    		}
    		
    	} else if (SUBFILTER_MODE == SUBFILTER_TYPE_DAILY) { 
    		switch(filterin) {
    		case FILTER_ANYTICKED:
    			// this is the default DAILY FILTER
    			res = true;
    			break;
    			
    		case FILTER_DAY_THU:
    			res = getCleanValueAttribute(b, "thur") != null;
    			break;
    		case FILTER_DAY_FRI:
    			res = getCleanValueAttribute(b, "fri") != null;
    			break;
    		case FILTER_DAY_SAT:
    			res = getCleanValueAttribute(b, "sat") != null;
    			break;
    		case FILTER_DAY_SUN:
    			res = getCleanValueAttribute(b, "sun") != null;
    			break;
    			
    		default:
    		}
    	}
    	
    	return res;
    }
    
    
    /**
     * Reorders m_beers in place with the matching Beverage comparator, and any id other than
     * producer or ABV falls back to name. Collections.sort is stable, so beverages with equal keys
     * keep their current relative order.
     */
    private void applySort(int sort_id, int filter_type) {
    	
    	if (sort_id != SORT_BY_PRODUCER && sort_id != SORT_BY_ABV && sort_id != SORT_BY_ABV_DSC) {
    		// everything falls back to a name sort, then
    		sort_id = SORT_BY_NAME;
    	}
    	
    	switch(sort_id) {
    	case SORT_BY_NAME:

    		// a filter type of -1 sorts by type instead of by name
    		if (filter_type == -1) {
    			Collections.sort(m_beers, Beverage.SORT_BY_TYPE);
    		} else {
    			Collections.sort(m_beers, Beverage.SORT_BY_NAME);
    		}
    		break;
    		
    	case SORT_BY_PRODUCER:
			Collections.sort(m_beers, Beverage.SORT_BY_PRODUCER);
    		break;
    		
    	case SORT_BY_ABV:
       		Collections.sort(m_beers, Beverage.SORT_BY_ABV);
    		break;
    	case SORT_BY_ABV_DSC:
       		Collections.sort(m_beers, Beverage.SORT_BY_ABV_DSC);
       		break;
    	default:
    	}
    	
    }
    
    /////////////////////////
    // DIALOG MANIPULATION //
    /////////////////////////
    
    private boolean initDialog(CharSequence dialogTitle, CharSequence dialogMesg) {
		// The first call creates and shows the dialog and returns true. Later calls only update
		// the title and message and return false, leaving it to showDialog to show the dialog
		// again.
		boolean showingDialog = true;
		if (m_ProgressDialog == null) {
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setTitle(dialogTitle);
			m_ProgressDialog.setMessage(dialogMesg);
			m_ProgressDialog.setIndeterminate(true);
			m_ProgressDialog.show();
		} else {
			m_ProgressDialog.setTitle(dialogTitle);
			m_ProgressDialog.setMessage(dialogMesg);
			showingDialog = false;
		}
		return showingDialog;
	}
	
	/**
	 * If a sort is already pending (dialogBusy), only the text changes. For example, with two
	 * quick sort picks, the first refreshRes closes the dialog and the second finds dialogBusy
	 * false and does nothing.
	 */
	protected void showDialog(CharSequence dialogTitle, CharSequence dialogMesg) {
		boolean showingDialog = initDialog(dialogTitle, dialogMesg);
		if (m_ProgressDialog != null && !dialogBusy) {
			dialogBusy = true;
			if (!showingDialog) {
				m_ProgressDialog.show();
			}
		}
	}
	
	protected void dismissDialog() {
		dismissDialog(false);
	}
	
	/**
	 * With doclean the reference is also dropped, so a later showDialog builds a new dialog. Any
	 * exception from dismiss is ignored, and the busy flag is cleared regardless.
	 */
	protected void dismissDialog(boolean doclean) {
		if (m_ProgressDialog != null && dialogBusy) {
			try {
				m_ProgressDialog.dismiss();
			} catch (Exception e) {
				// do nothing
			}
			if (doclean) {
				m_ProgressDialog = null;
			}
			dialogBusy = false;
		}
	}
    
    /////////////
    // VISUALS //
    /////////////
    
    private ArrayAdapter<BeerListOption> type_adapter;
    /**
     * type_adapter and sort_adapter are declared as ArrayAdapter but built as
     * BeverageFilterAdapter, so all three spinners show terse labels when closed.
     */
    private ArrayAdapter<BeerListOption> sort_adapter;
    private BeverageFilterAdapter other_adapter;

    /**
     * Inflates beer_list_actionbar, which holds the type, sort and secondary spinners, and fills
     * each with BeerListOption entries in display order. With an action bar the themed context and
     * the Sherlock spinner layouts are used, and otherwise the platform ones. The inflated view is
     * attached only through actionBar.setCustomView at the end.
     */
    private void createSpinners() {
    	actionBar = getSupportActionBar();

    	Preloader.setThemeActionBarBackground(getApplicationContext(), actionBar);

    	Context c;
    	View v;
    	int spinner_item_resid;
    	int spinner_dropdown_resid;
		if (actionBar != null) {
			c = actionBar.getThemedContext();
			LayoutInflater inflator = LayoutInflater.from(c);
			v = inflator.inflate(R.layout.beer_list_actionbar, null);
			spinner_item_resid = R.layout.sherlock_spinner_item;
			spinner_dropdown_resid = R.layout.sherlock_spinner_dropdown_item;
		} else {
			LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflator.inflate(R.layout.beer_list_actionbar, null);
			c = BeerList.this;
			spinner_item_resid = android.R.layout.simple_spinner_item;
			spinner_dropdown_resid = android.R.layout.simple_spinner_dropdown_item;
		}
    	View rtype_spinner = v.findViewById(R.id.type_spinner);
    	View rsort_spinner = v.findViewById(R.id.sort_spinner);
    	View rother_spinner = v.findViewById(R.id.other_spinner);

    	type_adapter = new BeverageFilterAdapter(c, spinner_item_resid);
    	sort_adapter = new BeverageFilterAdapter(c, spinner_item_resid);
    	other_adapter = new BeverageFilterAdapter(c, spinner_item_resid);
    	type_adapter.setDropDownViewResource(spinner_dropdown_resid);
    	sort_adapter.setDropDownViewResource(spinner_dropdown_resid);
    	other_adapter.setDropDownViewResource(spinner_dropdown_resid);
    	
    	type_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_all), getString(R.string.menu_filter_all), FILTER_ALL));
    	type_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_ale), getString(R.string.menu_filter_ale), FILTER_ALE));
    	type_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_keg), getString(R.string.menu_filter_keg), FILTER_KEG));
    	type_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_cider), getString(R.string.menu_filter_cider), FILTER_CIDER));
    	type_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_foreign), getString(R.string.menu_filter_foreign), FILTER_FOREIGN));
    	
    	sort_adapter.add(new BeerListOption(getString(R.string.menu_sort_verbose_name_beer_list), getString(R.string.menu_sort_name_beer_list), SORT_BY_NAME));
    	sort_adapter.add(new BeerListOption(getString(R.string.menu_sort_verbose_prod_beer_list), getString(R.string.menu_sort_prod_beer_list), SORT_BY_PRODUCER));
    	sort_adapter.add(new BeerListOption(getString(R.string.menu_sort_verbose_abv_beer_list), getString(R.string.menu_sort_abv_beer_list), SORT_BY_ABV));
    	sort_adapter.add(new BeerListOption(getString(R.string.menu_sort_verbose_abv_dsc_beer_list), getString(R.string.menu_sort_abv_dsc_beer_list), SORT_BY_ABV_DSC));
    	
    	if (SUBFILTER_MODE == SUBFILTER_TYPE_TICKERS) {
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_anyticks), getString(R.string.menu_filter_anyticks), FILTER_ANYTICKED));
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_ticks), getString(R.string.menu_filter_ticks), FILTER_TICKED));
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_unticks), getString(R.string.menu_filter_unticks), FILTER_NOTTICKED));
    	} else if (SUBFILTER_MODE == SUBFILTER_TYPE_DAILY) {
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_anyday), getString(R.string.menu_filter_anyticks), FILTER_ANYTICKED));
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_thu), getString(R.string.menu_filter_thu), FILTER_DAY_THU));
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_fri), getString(R.string.menu_filter_fri), FILTER_DAY_FRI));
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_sat), getString(R.string.menu_filter_sat), FILTER_DAY_SAT));
	    	other_adapter.add(new BeerListOption(getString(R.string.menu_filter_verbose_sun), getString(R.string.menu_filter_sun), FILTER_DAY_SUN));
    	}
    	

        // The layout may give either a platform Spinner or a Sherlock IcsSpinner, and the two take
        // different listener interfaces. Only the type spinner's class is checked, and the other
        // two are cast to the same kind. Both paths end in doSpinnerSelection.
        if (rtype_spinner instanceof Spinner) {
        	Spinner type_spinner = (Spinner) rtype_spinner;
        	Spinner sort_spinner = (Spinner) rsort_spinner;
        	Spinner other_spinner = (Spinner) rother_spinner;
        	
        	type_spinner.setAdapter(type_adapter);
        	sort_spinner.setAdapter(sort_adapter);
        	other_spinner.setAdapter(other_adapter);
        	
        	type_spinner.setOnItemSelectedListener(this);
        	sort_spinner.setOnItemSelectedListener(this);
        	other_spinner.setOnItemSelectedListener(this);
        } else {
        	IcsSpinner type_spinner = (IcsSpinner) rtype_spinner;
        	IcsSpinner sort_spinner = (IcsSpinner) rsort_spinner;
        	IcsSpinner other_spinner = (IcsSpinner) rother_spinner;
        	
        	type_spinner.setAdapter(type_adapter);
        	sort_spinner.setAdapter(sort_adapter);
        	other_spinner.setAdapter(other_adapter);
        	
        	type_spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

    				@Override
    				public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
    					Object rawobj = parent.getItemAtPosition(position);
    					doSpinnerSelection(rawobj, view, position, id);
    					
    				}

    				@Override
    				public void onNothingSelected(IcsAdapterView<?> parent) {
    					// do nothing
    				}
    				
        	});
        	sort_spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
					Object rawobj = parent.getItemAtPosition(position);
					doSpinnerSelection(rawobj, view, position, id);
					
				}

				@Override
				public void onNothingSelected(IcsAdapterView<?> parent) {
					// do nothing
				}
				
    	});	
        	other_spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
					Object rawobj = parent.getItemAtPosition(position);
					doSpinnerSelection(rawobj, view, position, id);
					
				}

				@Override
				public void onNothingSelected(IcsAdapterView<?> parent) {
					// do nothing
				}
    		
    	});	
        }	
        
        
		if (actionBar != null) {
			// Title and home icon are hidden so the custom spinner view has the bar to itself.
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setCustomView(v);
			actionBar.setDisplayShowCustomEnabled(true);
			Log.w("PRELOAD THEME EDITS", "BEERLIST bar Height is now: " + actionBar.getHeight());
		}
		
    }
    
    protected void doFinishView() {
    	// Called once beverage data is in place, either after a cache load or in onPostExecute.
    	Preloader.showActionBarBG(getApplicationContext(), actionBar);
    }
    
    
    ////////////////////////
    // GDOC LOAD ROUTINES //
    ////////////////////////
    
    private void forceGDocLoad() {
    	// Both lists are emptied and the adapter notified so the list shows nothing while loading.
    	// m_producers is kept, because the new task copies it as its starting map.
    	if (m_beers != null && !m_beers.isEmpty()) {
    		m_beers.clear();
    	}
    	if (!(hidden_items == null || hidden_items.isEmpty())) {
    		hidden_items.clear();
    	}
    	m_adapter.notifyDataSetChanged();
    	
    	(loadTask = new LoadGDocData()).execute(new String[] {getString(R.string.gdoc_jurl_producers), getString(R.string.gdoc_jurl_beverages)});
    }

    
    /**
     * onPreExecute shows the task's own ProgressDialog, separate from m_ProgressDialog.
     * doInBackground downloads or falls back to local data and reports steps through
     * publishProgress. onPostExecute merges the results into the list on the UI thread.
     */
    private class LoadGDocData extends AsyncTask<String, String, Boolean> {
    	ProgressDialog dialog = null;
    	TextView dialog_custom_title = null;
    	// The load fills these off the UI thread; onPostExecute hands them to the list.
    	ArrayList<Beverage> beers = new ArrayList<Beverage>();
    	/**
    	 * Copied from m_producers when the task object is built on the UI thread, so parsing
    	 * starts from the producers already known.
    	 */
    	HashMap<String, Producer> producers = new HashMap<String, Producer>(m_producers);
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            if (dialog == null) {
            	String dialogTitle = getString(R.string.beerlist_refresh_init_title);
            	String dialogMesg = getString(R.string.beerlist_refresh_init_mesg);
            	
                dialog = new ProgressDialog(BeerList.this);
                dialog.setTitle(dialogTitle);
                dialog.setMessage(dialogMesg);
                dialog.setIndeterminate(true);
            }
            dialog.show();
        }

		@Override
        protected Boolean doInBackground(String... params) {
			boolean isoffline = true;
			if (DownloadUtil.isNetworkAvailable(context)) {
				isoffline = false;
			}
			
			// When offline the download is not attempted. Either offline or a failed download
			// leads to parsing the local data instead.
			if (isoffline || !sess.downloadGDocFiles(params[0], params[1])) {
				publishProgress(getString(R.string.beerlist_refresh_dlfail_mesg));
				sess.parseLocalBeerData(beers, producers);
			} else {
				publishProgress(getString(R.string.beerlist_refresh_parse_mesg), getString(R.string.beerlist_refresh_init_title));
				sess.parseGDocRaws(beers, producers);
			}
			publishProgress(getString(R.string.beerlist_refresh_resort_mesg));
			
			// Note counts run here on the background thread; filtering and sorting run in
			// onPostExecute, on the list itself.
			sess.setNoteCountAttribute(beers);
			
			// publish it.
			publishProgress(getString(R.string.beerlist_refresh_complete_mesg), getString(R.string.beerlist_refresh_complete_title));
			
            return true;
		}
		
		@Override
        protected void onProgressUpdate(String... params) {
			// params[0] is always the message, and params[1] is an optional title, matching the
			// one- and two-argument publishProgress calls above.
			String message = params[0];
			String title = null;
			if (params.length > 1) {
				title = params[1];
			}
            super.onProgressUpdate(params);
            if (dialog != null) {
            	if (message != null) {
            		dialog.setMessage(message);	
            	}
            	if (title != null) {
            		dialog.setTitle(title);
            	}
            	if (dialog_custom_title != null) {
            		dialog_custom_title.setText(title);
            	}
            }
		}
		
		@Override
        protected void onPostExecute(Boolean done) {
            super.onPostExecute(done);
            doFinishView();
    		if (m_beers != null) {
    			// New beverages are appended, since forceGDocLoad emptied m_beers beforehand. The
    			// current filters are then reapplied so hidden items go to hidden_items, followed
    			// by the sort and one redraw, whether or not anything moved.
    			m_beers.addAll(beers);
    			m_producers.clear();
    			m_producers.putAll(producers);
    			applyTypeFilter(filterType);
    			applySort(sort_by, filterType);
    			m_adapter.notifyDataSetChanged();
    		}
    		
            dialog.dismiss();
        }
		
    }
    
    /**
     * Tries the cache first, filling m_beers and m_producers directly, and falls back to a network
     * load when it reports failure. The cached path applies no filter or sort; at this point
     * filterType and tickFilter still hold their "all" defaults. hasCreated is set either way,
     * even while a download is running.
     */
    private void doGDocRefresh() {
		// load locally
		if (!sess.loadBeerDataCache(m_beers, m_producers)) {
			forceGDocLoad();
		} else {
			sess.setNoteCountAttribute(m_beers);
			doFinishView();
		}
		
		hasCreated = true;
    }
    
    protected void crossOffTextView(TextView v) {
    	// Sets or clears only the strike-through bit, with OR and AND-NOT, and keeps the view's
    	// other paint flags.
    	v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }
    
    protected void uncrossTextView(TextView v) {
    	v.setPaintFlags(v.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }
    
    ///////////////////////////
    // ANDROID ACTIVITY HOOK //
    ///////////////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session is opened before the storage check because onDestroy calls sess.dbFinish,
        // and onDestroy still runs after the finish() below.
        sess = ResourceUtils.initSession(this);
        
        hidden_items = new ArrayList<Beverage>();
        if (m_beers == null) {
        	m_beers = new ArrayList<Beverage>();
        }
        if (m_producers == null) {
        	m_producers = new HashMap<String, Producer>();
        }
        
        
        setContentView(R.layout.beer_list);
        context = getApplicationContext();
        
        // Without usable storage the screen finishes and sets up nothing more.
        if (!readyBeerList()) {
        	Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_sdcard_check), Toast.LENGTH_SHORT).show();
			finish();
			return;
        }

        // m_beers and m_producers get fresh empty instances here, and the adapter is bound to this
        // m_beers. The spinners are built before doGDocRefresh, which sets hasCreated.
        m_beers = new ArrayList<Beverage>();

        m_adapter = new BeerListAdapterLister(BeerList.this, R.layout.beer_list_item, m_beers);
        m_producers = new HashMap<String, Producer>();
        setListAdapter(m_adapter);
        
        createSpinners();
		doGDocRefresh();
    }
    
    @Override
    public void onDestroy() {
    	// Drops the sort dialog, closes the loader's dialog if a task was started, then ends the
    	// session's database use before the superclass teardown.
    	dismissDialog(true);
    	if (loadTask != null && loadTask.dialog != null) {
    		loadTask.dialog.dismiss();
    	}
    	sess.dbFinish();
      
    	super.onDestroy();
    }
    
	public boolean readyBeerList() {
		boolean res = true;
		
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
			res = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    // We can only read the media
			res = false;
		} else {
		    // Something else is wrong. It may be one of many other states, but all we need
		    //  to know is we can neither read nor write
			res = false;
		}
		
	
		return res;
	}
 
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// add in sherlock overflower
		SubMenu sub = menu.addSubMenu(R.string.menutitle_menu);
		
		// All menu entries go into one submenu whose icon is always shown in the action bar.
		// Selections arrive in onOptionsItemSelected.
		getSupportMenuInflater().inflate(R.menu.default_main, sub);
		sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		sub.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_MENU_MOREOVERFLOW));

		return true;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	long bId = 0l;
    	
    	// The delete count defaults to 0 when there is no intent or no "deleteCount" extra, and
    	// bId defaults to 0, which skips the lookup below.
    	int delCount = intent != null? intent.getIntExtra("deleteCount", 0) : 0;

    	
    	if (intent != null) {
    		bId = intent.getLongExtra("_id", 0l);
    	}
    	
    	if (bId == 0l && intent != null) {
    		Bundle extras = intent.getExtras();      
        	if (extras != null) {
        		bId = extras.getLong("_id");
        	}
    	}
    	
    	if (delCount == 0 && intent != null) {
    		Bundle extras = intent.getExtras();      
        	if (extras != null) {
        		delCount = extras.getInt("deleteCount");
        	}
    	}
    	
    	// Only visible beverages in m_beers are searched, and the search stops at the first match.
    	// The session recomputes the note count, and if deletions were reported and the old count
    	// was no larger than delCount, it is forced to "0". For example, an old count of 2 with 2
    	// deletions becomes "0", while an old count of 5 with 2 deletions keeps the session's
    	// value.
    	if (bId != 0l) {

    		boolean hasChanged = false;
	        
	    	Iterator<Beverage> iterator = m_beers.iterator();
	    	while(iterator.hasNext()) {
	    		Beverage b1 = iterator.next();
	    		if (b1.internal_id == bId) {
	    			int onotenum = BaseUtil.getIntFromString(b1.getAttribute(STR_SAVED_NOTE_COUNT));
	    			
	    			sess.setNoteCountAttribute(b1);
	    			
	    			// note that there was a change.
	    			// Also, if a deletion was made, fix the notecount
	    			if (delCount > 0 && onotenum <= delCount) {
	    				b1.setAttribute(STR_SAVED_NOTE_COUNT, "0");
	    			}
	    			
	    			if (delCount != 0) {
	    				hasChanged = true;
	    			}
	    			break;
	    		}
	    	}
	    	// Only a non-zero delete count triggers a redraw here.
	    	if (hasChanged) {
	        	m_adapter.notifyDataSetChanged();
	    	}
	    	 
    	}

        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean res = true;
    	// The brewer list and credits screens start with ACTIVITY_EDIT, while refresh discards the
    	// loaded lists and reloads them from the network.
    	int itemID = item.getItemId();
    	
        switch (itemID) {
        case R.id.menuopt_brewerylist: 

	        Intent theIntent = new Intent(context, BrewerList.class);
			startActivityForResult(theIntent, ACTIVITY_EDIT);
        	break;
        case R.id.menuopt_credits: 
	        Intent c = new Intent(context, FestCredits.class);
			startActivityForResult(c, ACTIVITY_EDIT);
        	break;
        case R.id.menuopt_refresh:
        	forceGDocLoad();
        	break;
        default:
        	res = super.onOptionsItemSelected(item);
        }
        
        return res;
    }
    
    
    /**
     * Shows the producer's location logo, the same lookup the foreign filter uses, or collapses
     * the view (GONE) when there is no producer or the logo id is 0.
     */
    public static void setLocationFlag(Beverage b, ImageView lico) {
		int locsrc = 0;
		
		if (b.producer != null) {
			locsrc = BrewerView.getLocationLogo(b.producer);
		}

		if (locsrc != 0) {
			lico.setImageResource(locsrc);
			lico.setVisibility(View.VISIBLE);
		} else {
			lico.setVisibility(View.GONE);
		}
    }
    
    public static void setImageByType(Beverage b, ImageView ico) {
    	// The icon comes from ResourceUtils by beverage type and is always set, with no visibility
    	// change.
    	int imgid = ResourceUtils.getImageIDByType(b);
    	ico.setImageResource(imgid);
    }
	
}
