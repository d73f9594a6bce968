/*
 * Shows the festival's producers in a list that can be narrowed by beverage type or by location
 * logo, and sorted by name in either direction. onCreate checks external storage, binds an adapter
 * to m_show_list, puts a type spinner and a sort spinner in the action bar, and then loads data
 * from the session cache or through the LoadGDocData background task. m_producers holds every
 * loaded producer keyed by id, and m_beers supplies the beverage types used for filtering.
 * m_show_list and hidden_items split those producers by the active filter. Tapping a row opens
 * that producer's detail screen, and logos are decoded off the UI thread through BitmapUtils.
 */
package org.fenlalia.festivale.imbc2013;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.fenlalia.beerdfestivale.BaseUtil;
import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.BitmapUtils;
import org.fenlalia.beerdfestivale.DownloadUtil;
import org.fenlalia.beerdfestivale.Producer;
import org.fenlalia.beerdfestivale.RaterSessionJSON;

public class BrewerList extends SherlockListActivity implements AdapterView.OnItemSelectedListener {
	private static final boolean DEBUGOUT = false;
	
	public static final int ACTIVITY_CREATE = 0;
    /**
     * Request code that startActivityForResult uses for both the credits screen and the producer
     * view.
     */
    public static final int ACTIVITY_EDIT = 1;

	private	Context		context = null;
	private RaterSessionJSON		sess = null;
	
	private ProgressDialog	m_ProgressDialog = null;
	/**
	 * True from showDialog until dismissDialog. showDialog only calls show when this is false, and
	 * dismissDialog only dismisses when it is true, so repeated showDialog calls never stack
	 * windows.
	 */
	private boolean			dialogBusy = false;
	private LoadGDocData		loadTask = null;
	protected ArrayList<Beverage>		m_beers = null;

	/**
	 * Producers that the active filter removed from m_show_list. A producer is moved between the
	 * two lists, never copied.
	 */
	protected ArrayList<Producer>		hidden_items = null;
	/**
	 * Keyed by Producer.id. applyTypeFilter looks entries up again by that key, so both lists hold
	 * the same instances as this map.
	 */
	protected HashMap<String, Producer>	m_producers = null;
    /**
     * The same instance is handed to BrewerListAdapter. Changes made to it followed by
     * notifyDataSetChanged are what update the screen.
     */
    protected ArrayList<Producer>		m_show_list = null;
    
    private ActionBar			actionbar = null;
    
	private	BeverageFilterAdapter	type_adapter;
	private BeverageFilterAdapter	sort_adapter;

    /**
     * Filter ids start above the sort ids (4 and 5) because both spinners feed one switch on
     * BeerListOption.id, so the two id ranges must not overlap.
     */
    private static final int	FILTER_ALL     = 0x000B; //11
    private static final int	FILTER_ALE   	= 0x000C; //12
    private static final int	FILTER_KEG   	= 0x000D; //13
    private static final int	FILTER_CIDER	= 0x000E; //14
    private static final int	FILTER_PERRY 	= 0x000F; //15
    private static final int	FILTER_FOREIGN	= 0x0010; //16
    
	private static final int	SORT_BY_NAME = 0x0004;
	private static final int	SORT_BY_NAME_DSC = 0x0005;

	private static final String LOC_JOIN = ", ";

    /**
     * The last filter applied. doFilter skips a repeat of it. It starts at FILTER_ALL, which
     * matches the unfiltered list built after a load.
     */
    private int		filterType = FILTER_ALL;
    private int		sort_by = SORT_BY_NAME;
	
    protected BrewerListAdapter m_adapter;
    
    /**
     * Set at the end of doGDocRefresh. Until then doSpinnerSelection ignores spinner events,
     * because the list and session are not set up yet.
     */
    private boolean		hasCreated = false;
    
	/**
	 * Runs on the UI thread, which the list reads, once the dialog is up; refreshRes then
	 * notifies the adapter and dismisses the dialog.
	 */
	private Runnable	refreshNameView = new Runnable() {
	    @Override
		public void run() {
            // Stored so that later filter changes and reloads reapply the same order.
            sort_by = SORT_BY_NAME;
			applySort(sort_by);
			// This runnable reaches here through getListView().post, so it is already on the UI
			// thread and runOnUiThread runs refreshRes immediately.
			runOnUiThread(refreshRes);
		}
	};

	/**
	 * Same as refreshNameView, but for the descending order.
	 */
	private Runnable	refreshNameDescView = new Runnable() {
	    @Override
		public void run() {
            sort_by = SORT_BY_NAME_DSC;
			applySort(sort_by);
			runOnUiThread(refreshRes);
		}
	};

	/**
	 * Ends the busy period opened by showDialog before the sort ran.
	 */
	private Runnable refreshRes = new Runnable() {
	    @Override
	    public void run() {
            m_adapter.notifyDataSetChanged();
            dismissDialog();
	    }
	};

	// Maps a filter option to a beverage type, or Beverage.UNKNOWN for no filtering
	private static int	getBeverageTypeFromFilter(int filterin) {
		// FILTER_ALL and any unrecognised id fall through to UNKNOWN, which makes applyTypeFilter
		// restore every hidden producer.
		int type = Beverage.UNKNOWN;
		switch(filterin) {
		case FILTER_ALE:
			type = Beverage.ALE;
			break;
		case FILTER_KEG:
			type = Beverage.KEG;
			break;
		case FILTER_CIDER:
			type = Beverage.CIDER;
			break;
		case FILTER_PERRY:
			type = Beverage.PERRY;
			break;
		// Foreign only needs a value other than UNKNOWN so applyTypeFilter filters at all.
		// showInFilteredList tests FILTER_FOREIGN by location logo before it looks at this type.
		case FILTER_FOREIGN:
			type = Beverage.KEG;
			break;
		}
		
		return type;
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		Object rawobj = parent.getItemAtPosition(pos);
		doSpinnerSelection(rawobj, view, pos, id);
	}
	
	protected void doSpinnerSelection(Object rawobj, View view, int pos, long id) {
		// Selections that arrive before the first data load are dropped.
		if (!hasCreated) return;
		if (rawobj instanceof BeerListOption) {
			BeerListOption selected = (BeerListOption)rawobj;
			

			if (selected != null) {
				Runnable sortRun = null;
				
				// Sort options run behind the progress dialog, posted to the UI thread. Filter
				// options run here and toast only when the visible list changed.
				switch (selected.id) {
					case SORT_BY_NAME:
						sortRun = refreshNameView;
						showDialog(getString(R.string.beerlist_dialog_sortby_title), getString(R.string.beerlist_dialog_sortby_name));
						break;
					case SORT_BY_NAME_DSC:
						sortRun = refreshNameDescView;
						showDialog(getString(R.string.beerlist_dialog_sortby_title), getString(R.string.beerlist_dialog_sortby_prod));
						break;
					case FILTER_ALL:
				        if (doFilter(FILTER_ALL))
				            Toast.makeText(context.getApplicationContext(), getString(R.string.brewerylist_menuoption_verbose_show_all), Toast.LENGTH_SHORT).show();
						break;
					case FILTER_ALE:
				        if (doFilter(FILTER_ALE)) 
				            Toast.makeText(context.getApplicationContext(), getString(R.string.brewerylist_menuoption_verbose_ale), Toast.LENGTH_SHORT).show();
						break;
					case FILTER_KEG:
				        if (doFilter(FILTER_KEG)) 
				            Toast.makeText(context.getApplicationContext(), getString(R.string.brewerylist_menuoption_verbose_keg), Toast.LENGTH_SHORT).show();
						break;
					case FILTER_CIDER:
				        if (doFilter(FILTER_CIDER)) 
				            Toast.makeText(context.getApplicationContext(), getString(R.string.brewerylist_menuoption_verbose_cider), Toast.LENGTH_SHORT).show();
						break;
					case FILTER_PERRY:
				        if (doFilter(FILTER_PERRY)) 
				            Toast.makeText(context.getApplicationContext(), getString(R.string.brewerylist_menuoption_verbose_perry), Toast.LENGTH_SHORT).show();
						break;
					case FILTER_FOREIGN:
				        if (doFilter(FILTER_FOREIGN)) 
				            Toast.makeText(context.getApplicationContext(), getString(R.string.brewerylist_menuoption_verbose_foreign), Toast.LENGTH_SHORT).show();
						break;
				}

				if (sortRun != null) {
					// The sort is queued rather than run inline so showDialog returns first.
					// refreshRes then closes the dialog after the list is re-sorted.
					getListView().post(sortRun);
				}
			}
		}
	}
	
	/**
	 * Returns true only when it builds and shows a new dialog. An existing dialog just gets the
	 * new texts, and false tells showDialog that it must call show itself.
	 */
	private boolean	initDialog(CharSequence dialogTitle, CharSequence dialogMesg) {
		boolean created = true;
		
		if (m_ProgressDialog == null) {
			m_ProgressDialog = new ProgressDialog(BrewerList.this);
			m_ProgressDialog.setTitle(dialogTitle);
			m_ProgressDialog.setMessage(dialogMesg);
			m_ProgressDialog.setIndeterminate(true);
			m_ProgressDialog.show();
		}
		else {
			m_ProgressDialog.setTitle(dialogTitle);
			m_ProgressDialog.setMessage(dialogMesg);
			created = false;
		}
		
		return created;
	}
	
	protected void	showDialog(CharSequence dialogTitle, CharSequence dialogMesg) {
		boolean showingDialog = initDialog(dialogTitle, dialogMesg);
		// Example: on the first call the dialog is null, so initDialog creates and shows it and
		// returns true; busy becomes true and show is not called twice. After a dismiss, the next
		// call reuses the dialog, gets false back and calls show.
		if (m_ProgressDialog != null && dialogBusy == false) {
			dialogBusy = true;
			if (showingDialog == false)
				m_ProgressDialog.show();
		}
	}
	
	protected void	dismissDialog() {
		dismissDialog(false);
	}
	
	/**
	 * With doclean the reference is dropped, so the next showDialog builds a fresh dialog. Any
	 * exception from dismiss is ignored so that the busy flag still resets.
	 */
	protected void	dismissDialog(boolean doclean) {
		if (m_ProgressDialog != null && dialogBusy) { 
			try {
				m_ProgressDialog.dismiss();
			}
			catch(Exception ex) { }
			if (doclean) m_ProgressDialog = null;
			dialogBusy = false;
		}
	}

	/**
	 * Sets the empty-list text and builds the action-bar view holding the type and sort spinners.
	 * Both spinners route their choices into doSpinnerSelection.
	 */
	private void	createSpinners(ActionBar actionBar) {
		TextView emptytext = (TextView) findViewById(android.R.id.empty);
		if (emptytext != null) {
			emptytext.setText(R.string.brewery_no_items);
		}
		
		Context c = this;
		LayoutInflater inflator = null;
		int spinner_item_resid;
		int spinner_dropdown_resid;
		
		if (actionBar != null) {
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
			// Spinner views are inflated with the action bar's themed context so they match its
			// styling.
			c = actionBar.getThemedContext();
			inflator = LayoutInflater.from(c);
			spinner_item_resid = R.layout.sherlock_spinner_item;
			spinner_dropdown_resid = R.layout.sherlock_spinner_dropdown_item;
		}
		else {
			inflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			spinner_item_resid = android.R.layout.simple_spinner_item;
			spinner_dropdown_resid = android.R.layout.simple_spinner_dropdown_item;
		}

		View v = inflator.inflate(R.layout.beer_list_actionbar, null);
		View rtype_spinner = v.findViewById(R.id.type_spinner);
		View rsort_spinner = v.findViewById(R.id.sort_spinner);
		// The layout's third spinner is hidden; only type and sort are used here.
		v.findViewById(R.id.other_spinner).setVisibility(View.GONE);
		
		type_adapter = new BeverageFilterAdapter(c, spinner_item_resid);
		sort_adapter = new BeverageFilterAdapter(c, spinner_item_resid);
		
		type_adapter.setDropDownViewResource(spinner_dropdown_resid);
		sort_adapter.setDropDownViewResource(spinner_dropdown_resid);
		
		// Adding order fixes the spinner positions. The first entries, FILTER_ALL and
		// SORT_BY_NAME, match the starting values of filterType and sort_by.
		type_adapter.add(new BeerListOption(getString(R.string.brewerylist_menuoption_verbose_show_all), getString(R.string.brewerylist_menuoption_show_all), FILTER_ALL, R.drawable.imbc2013));
		type_adapter.add(new BeerListOption(getString(R.string.brewerylist_menuoption_verbose_ale), getString(R.string.brewerylist_menuoption_ale), FILTER_ALE, R.drawable.icon_cask));
		type_adapter.add(new BeerListOption(getString(R.string.brewerylist_menuoption_verbose_keg), getString(R.string.brewerylist_menuoption_keg), FILTER_KEG, R.drawable.icon_keg));
		type_adapter.add(new BeerListOption(getString(R.string.brewerylist_menuoption_verbose_cider), getString(R.string.brewerylist_menuoption_cider), FILTER_CIDER, R.drawable.icon_cider));
		type_adapter.add(new BeerListOption(getString(R.string.brewerylist_menuoption_verbose_perry), getString(R.string.brewerylist_menuoption_perry), FILTER_PERRY, R.drawable.icon_perry));
		type_adapter.add(new BeerListOption(getString(R.string.brewerylist_menuoption_verbose_foreign), getString(R.string.brewerylist_menuoption_foreign), FILTER_FOREIGN, R.drawable.icon_keg));
		
		sort_adapter.add(new BeerListOption(getString(R.string.menu_sort_verbose_name_beer_list), getString(R.string.menu_sort_name_beer_list), SORT_BY_NAME));
		sort_adapter.add(new BeerListOption(getString(R.string.menu_sort_verbose_name_dsc_beer_list), getString(R.string.menu_sort_name_dsc_beer_list), SORT_BY_NAME_DSC));

		
		// The layout may supply either a platform Spinner or an IcsSpinner. Only the type spinner
		// is tested, and the sort spinner is cast to the same class.
		if (rtype_spinner instanceof Spinner) {
			Spinner type_spinner = (Spinner)rtype_spinner;
			Spinner sort_spinner = (Spinner)rsort_spinner;
			
			type_spinner.setAdapter(type_adapter);
			sort_spinner.setAdapter(sort_adapter);
			
			type_spinner.setOnItemSelectedListener(this);
			sort_spinner.setOnItemSelectedListener(this);
		}
		else {
			IcsSpinner type_spinner = (IcsSpinner)rtype_spinner;
			IcsSpinner sort_spinner = (IcsSpinner)rsort_spinner;
			
			type_spinner.setAdapter(type_adapter);
			sort_spinner.setAdapter(sort_adapter);
		
			type_spinner.setOnItemSelectedListener(new IcsAdapterView.OnItemSelectedListener() {
			    @Override
			    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
					Object rawobj = parent.getItemAtPosition(position);
					doSpinnerSelection(rawobj, view, position, id);
			    }
			    
			    @Override
			    public void onNothingSelected(IcsAdapterView<?> parent) {
			        // Do nothing.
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
			        // Do nothing.
			    }
			});

		}
		
		
		// Without an action bar, v is built but never added to a window, so the spinners are not
		// shown.
		if (actionBar != null) {
			actionBar.setCustomView(v);
			actionBar.setDisplayShowCustomEnabled(true);
		}
	}
	
	/**
	 * Scans every loaded beverage and matches on producer internal_id and type, so the cost per
	 * producer grows with the size of m_beers. With no beverages loaded it returns false, and a
	 * type filter then hides every producer.
	 */
	private boolean producerHasBeverageType(Producer p, int bevType) {
		boolean res = false;
		
		if (m_beers == null || m_beers.isEmpty()) {
			return res;
		}
		
		for (Beverage b : m_beers) {
			if (b.producer.internal_id == p.internal_id && b.type == bevType) {
				res = true;
				break;
			}
		}

		return res;
	}

	/**
	 * filtertype is the spinner option and filterin the beverage type. Foreign shows a producer
	 * only when it has a location logo other than flag_locale, so producers with no logo are
	 * hidden. Types ALE to PERRY check the loaded beverages, and any other type shows the producer.
	 */
	private boolean showInFilteredList(Producer p, int filterin, int filtertype) {
		boolean res = false;
		
		if (filtertype == FILTER_FOREIGN) {
			int elogo = 0;
			if (p != null) elogo = BrewerView.getLocationLogo(p);
			if (elogo != 0 && elogo != R.drawable.flag_locale) res = true;
		}
		else {
			switch (filterin) {
			case Beverage.ALE:
			case Beverage.KEG:
			case Beverage.CIDER:
			case Beverage.PERRY:
				res = producerHasBeverageType(p, filterin);
				break;
			default:
				res = true;
				break;
			}
		}

		return res;
	}
	
	/**
	 * Moves producers between m_show_list and hidden_items so that together they hold each loaded
	 * producer once. The first pass hides non-matching producers. The second restores hidden ones
	 * that now match, or all of them when type is Beverage.UNKNOWN (show all). Returns true if anything moved.
	 */
	private boolean	applyTypeFilter(int filtertype) {
		Producer		producer;
		Producer 		pshow;
		boolean			changed = false;

		// Example: FILTER_CIDER gives Beverage.CIDER. FILTER_FOREIGN gives KEG, but
		// showInFilteredList ignores that value for the foreign option.
		int type = getBeverageTypeFromFilter(filtertype);
		
		if (hidden_items == null)
			hidden_items = new ArrayList<Producer>();
		
		// Skipped for show-all, so nothing is hidden in that case.
		if (m_show_list.isEmpty() == false && type != Beverage.UNKNOWN) {
			for (Iterator<Producer> iterator = m_show_list.iterator(); iterator.hasNext();) {
				producer = iterator.next();
				int pindex = 0;
				boolean pshowin = showInFilteredList(producer, type, filtertype);
				if (pshowin == false) {
					String ptitle = producer.id;
					// Removing through the iterator keeps the loop valid; removing from the list
					// directly while iterating would throw ConcurrentModificationException.
					iterator.remove();
					pindex = hidden_items.size();
					pshow = m_producers.get(ptitle);
					// Inserting at size() appends, so the hidden list keeps the order in which
					// producers were removed.
					hidden_items.add(pindex, pshow);
					changed = true;
				}
			}
		}

		// Example: switching from Cider to Ale, the first pass hides visible producers with no
		// ale. This pass restores hidden producers that do have ale. Producers hidden a moment ago
		// fail the same test again and stay hidden.
		if (hidden_items.isEmpty() == false) {
			for (Iterator<Producer> iterator = hidden_items.iterator(); iterator.hasNext();) {
				producer = iterator.next();
				boolean pshowin = false;
				if (type == Beverage.UNKNOWN)
					pshowin = true;
				else
					pshowin = showInFilteredList(producer, type, filtertype);
				
				if (pshowin == false) continue;
				
				int pindex = 0;
				String ptitle = producer.id;
				iterator.remove();
				pindex = m_show_list.size();
				pshow = m_producers.get(ptitle);
				m_show_list.add(pindex, pshow);
				changed = true;
			}
		}
		
		return changed;
	}
	
	private boolean doFilter(int filteroption) {
		boolean changed = false;
		// Choosing the option that is already active does nothing and returns false, so no toast
		// is shown.
		if (filterType != filteroption) {
			changed = applyTypeFilter(filteroption);
			if (changed) {
				// Restored producers were appended at the end, so the list is sorted again.
				applySort(sort_by);
				m_adapter.notifyDataSetChanged();
			}
			// Updated even when nothing moved, so choosing the same option again is skipped.
			filterType = filteroption;
		}
		return changed;
	}
	
	protected void	doFinishView() {
		Preloader.showActionBarBG(getApplicationContext(), actionbar);
	}
	
	/**
	 * Empties both lists and refreshes the adapter so the screen is blank while loading. The new
	 * task's fields start as copies of m_beers and m_producers taken when it is constructed here.
	 */
	private void forceGDocLoad() {
		if (m_show_list != null && !m_show_list.isEmpty())
			m_show_list.clear();
		if (hidden_items != null && !hidden_items.isEmpty())
			hidden_items.clear();
		m_adapter.notifyDataSetChanged();
		
		(loadTask = new LoadGDocData()).execute(getString(R.string.gdoc_jurl_producers), getString(R.string.gdoc_jurl_beverages));
	}
	
	private void doGDocRefresh() {
		// loadBeerDataCache fills m_beers and m_producers. A false result sends control to the
		// background load; otherwise the list is rebuilt from the map, sorted and annotated with
		// note counts.
		if (!sess.loadBeerDataCache(m_beers, m_producers)) {
			forceGDocLoad();
		}
		else {
			copyProducersFromCache();
			applySort(sort_by);
			sess.setNoteCountAttribute(m_beers);
			doFinishView();
		}
		
		// Set in both branches, even while the background load is still running.
		hasCreated = true;
	}
	
	protected void	crossOffTextView(TextView v) {
		// OR adds strike-through and keeps the other paint flags. uncrossTextView clears only that
		// bit, which is needed because row views are reused.
		v.setPaintFlags(v.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
	}
	
	protected void	uncrossTextView(TextView v) {
		v.setPaintFlags(v.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // One session per activity; onDestroy closes it with dbFinish.
        sess = new RaterSessionJSON(ResourceUtils.SESSION_DIR, this, R.raw.jsonprod, R.raw.jsonbev);
        hidden_items = new ArrayList<Producer>();
        
        if (m_beers == null)
    		m_beers = new ArrayList<Beverage>();
        if (m_producers == null)
    		m_producers = new HashMap<String, Producer>();
        
        setContentView(R.layout.beer_list);
        actionbar = getSupportActionBar();
        

        Preloader.setThemeActionBarBackground(getApplicationContext(), actionbar);
        // The action bar stays hidden until the data has been loaded
        if (actionbar != null) {
			actionbar.hide();
		}

        context = getApplicationContext();
		
        // readyBeerList is true only for storage mounted read-write. Without it the screen
        // finishes and sets up nothing more.
        if (!readyBeerList()) {
			Toast.makeText(context.getApplicationContext(), getString(R.string.beerlist_toast_sdcard_check), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The adapter is bound to this list, which is filled later by the cache path or by the
		// load task.
		m_show_list = new ArrayList<Producer>();
		m_beers = new ArrayList<Beverage>();
		m_adapter = new BrewerListAdapter(this, R.layout.brewery_list_item, m_show_list);
		m_producers = new HashMap<String, Producer>();
        setListAdapter(m_adapter);
        
        createSpinners(actionbar);
        doGDocRefresh();
    }
    
	@Override
	public void onDestroy() {
		// Closes the sort dialog and drops the reference to it. The load dialog belongs to the
		// task, so it is closed separately.
		dismissDialog(true);
		if (loadTask != null && loadTask.dialog != null)
			loadTask.dialog.dismiss();
		sess.dbFinish();
		super.onDestroy();
	}

	public boolean readyBeerList() {
		boolean res = false;
		
		String state = Environment.getExternalStorageState();
		// Only read-write mounted storage counts as ready; read-only storage is treated the same
		// as missing storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    //We can write it
		    res = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		    //We can read it but can't write it
		    res = false;
		} else {
		    //We can neither read nor write
		    res = false;
		}
		
		return res;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        // All menu entries are inflated into one overflow submenu that always shows in the action
        // bar. The brewery-list entry is hidden here.
        SubMenu sub = menu.addSubMenu(R.string.menutitle_menu);
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.default_main, sub);

        
        sub.findItem(R.id.menuopt_brewerylist).setVisible(false);
        sub.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        sub.setIcon(R.drawable.abs__ic_menu_moreoverflow_normal_holo_light);

        return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int		itemID = item.getItemId();
		switch (itemID) {
		case R.id.menuopt_credits:
			Intent editIntent = new Intent(context, FestCredits.class);
			startActivityForResult(editIntent, ACTIVITY_EDIT);
            handled = true;
			break;
		case R.id.menuopt_refresh:
			// Refresh always takes the download path and skips the cache check that doGDocRefresh
			// does.
			forceGDocLoad();
	        handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}
	
	private void applySort(int sort_id) {
		// Any other id, such as a filter id, falls back to ascending name order.
		if (sort_id != SORT_BY_NAME &&
			sort_id != SORT_BY_NAME_DSC)
			sort_id = SORT_BY_NAME;
		switch (sort_id) {
		case SORT_BY_NAME:
			// Sorts m_show_list in place with comparators defined on Producer; hidden_items stays
			// unsorted.
			Collections.sort(m_show_list, Producer.SORT_BY_NAME);
			break;
		case SORT_BY_NAME_DSC:
			Collections.sort(m_show_list, Producer.SORT_BY_NAME_DSC);
			break;
		}
	}
	
	/**
	 * The flag view is hidden when there is no producer or getLocationLogo returns 0.
	 */
	public static void	setLocationFlag(Producer p, ImageView lico) {
		int locsrc = 0;
		if (p != null) locsrc = BrewerView.getLocationLogo(p);

		if (locsrc != 0) {
			lico.setImageResource(locsrc);
			lico.setVisibility(View.VISIBLE);
		}
		else
			lico.setVisibility(View.GONE);
	}

	public static void	setImage(Producer p, ImageView lico) {
		setImage(p, lico, 0);
	}

	/**
	 * Tries the producer logo, then defaultid, then hides the view. The two-argument form passes
	 * 0, so a missing logo hides the view.
	 */
	public static void	setImage(Producer p, ImageView lico, int defaultid) {
		int locsrc = 0;
		if (p != null) locsrc = BrewerView.getProducerLogoFromLabel(p.id);

		if (locsrc != 0) {
			lico.setImageResource(locsrc);
			lico.setVisibility(View.VISIBLE);
		}
		else if (defaultid != 0) {
			lico.setImageResource(defaultid);
			lico.setVisibility(View.VISIBLE);
		}
		else
			lico.setVisibility(View.GONE);
	}
	
	/**
	 * Unknown types get the cask icon.
	 */
	public static int	getImageIDByType(Beverage b) {
		int res = 0;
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
	
	/**
	 * Returns true for every producer, so getView always clears the strike-through. Subclasses can
	 * override it to cross off producers.
	 */
	protected boolean beveragesExistForProducer(Producer p) {
		return true;
	}
	
	private static String	getCleanValueAttribute(Producer p, String attkey) {
		// The value passes through ResourceUtils cleaning. getView treats a null result as absent.
		return ResourceUtils.getCleanValueAttribute(p.getAttribute(attkey));
	}
	
	protected void	copyProducersFromCache() {
		// Nothing is added when the map is null or empty.
		if (m_producers == null || m_producers.isEmpty()) return;
		
		if (m_show_list == null)
			m_show_list = new ArrayList<Producer>();
		
		// Appends without clearing, so callers start from an empty list; forceGDocLoad clears it
		// before a load. HashMap order is arbitrary, which is why applySort always follows.
		for (String pid : m_producers.keySet()) {
			m_show_list.add(m_producers.get(pid));
		}
	}

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }

	
	private class BrewerListAdapter extends ArrayAdapter<Producer>{
        /**
         * The same list object as m_show_list, so its positions match what the activity sorts and
         * filters.
         */
        private ArrayList<Producer> items;
        private int resId = 0;
                 
        public BrewerListAdapter(Context context, int textViewResourceId, ArrayList<Producer> items) {
                super(context, textViewResourceId, items);
                this.items = items;
                this.resId = textViewResourceId;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                Producer o = null;
                // convertView is a recycled row, so every field below is set on each bind,
                // including the strike flag and the location text.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(resId, null);
                }
                if (items != null)
                	o = items.get(position);
                if (o != null) {
                        TextView tt = (TextView) v.findViewById(R.id.toptext);
                        TextView bt = (TextView) v.findViewById(R.id.bottomtext);
                        ImageView ico = (ImageView) v.findViewById(R.id.icon);
                        ImageView lico = (ImageView) v.findViewById(R.id.location_icon);
                        
                        if (tt != null) {
                              tt.setText(o.name);
                              if (!beveragesExistForProducer(o)) {
                            	  crossOffTextView(tt);
                              }
                              else {
                            	  uncrossTextView(tt);
                              }
                        }
                        
                        if (bt != null) {
                              // Example: city "Town" and county "Shire" give "Town, Shire"; a
                              // county equal to the city gives "Town"; a null city shows the
                              // county alone; neither value gives a blank.
                              String ploc = getCleanValueAttribute(o, Producer.ATTR_CITY);
                              if (ploc == null) ploc = getCleanValueAttribute(o, Producer.ATTR_COUNTY);
                              else {
                            	String pploc = getCleanValueAttribute(o, Producer.ATTR_COUNTY);
                            	if (pploc != null && !pploc.equals(ploc))
                            		ploc += LOC_JOIN+pploc;
                              }
                              
                              if (ploc != null) bt.setText(ploc);
                              else bt.setText(ResourceUtils.STR_BLANK);
                        }
                        
                        if (ico != null) {
                        	setBreweryImage(o, ico);
                        }
                        
                        if (lico != null) {
                        	setLocationFlag(o, lico);
                        }
                        
                        // A new listener on each bind carries the current producer, so a recycled
                        // row opens the right detail screen.
                        v.setOnClickListener(new BrewerEditListener(o, o.internal_id));
                }
                return v;
        }
        
       private void	setBreweryImage(Producer p, ImageView ico) {
    	   int resId = BrewerView.getProducerLogoFromLabel(p.id);
    	   // The placeholder is set first so a recycled row never shows the previous producer's
    	   // logo. When there is no logo, the placeholder stays.
    	   ico.setImageResource(R.drawable.default_brewery_diabled);
    	   if (resId != 0) {
    		   loadBitmap(resId, ico, R.drawable.default_brewery_diabled);
    	   }
       }
       
       private void	setLocationFlag(Producer p, ImageView ico) {
    	   BrewerList.setLocationFlag(p, ico);
       }
	}
	
	/**
	 * targets[0] is the producers URL and targets[1] the beverages URL. When offline or when the
	 * download fails, bundled local data is parsed instead. Filter and sort are applied when the
	 * result is handed over, so the list matches the current spinner choices.
	 */
	private class LoadGDocData extends AsyncTask<String, String, Boolean> {
		/**
		 * Built once in onPreExecute. onDestroy reaches it through loadTask.dialog to dismiss it.
		 */
		ProgressDialog dialog = null;
		
		TextView	dialog_custom_title = null;
		// The load fills these off the UI thread; onPostExecute hands them to the list.
		ArrayList<Beverage> beers = new ArrayList<Beverage>(m_beers);
		HashMap<String, Producer> producers = new HashMap<String, Producer>(m_producers);
		
	    @Override protected void onPreExecute() {
	        super.onPreExecute();
	        
	        if (dialog == null) {
		        String dialogTitle = getString(R.string.beerlist_refresh_init_title);
		        String dialogMesg = getString(R.string.beerlist_refresh_init_mesg);
		
				dialog = new ProgressDialog(BrewerList.this);
				dialog.setTitle(dialogTitle);
				dialog.setMessage(dialogMesg);
				dialog.setIndeterminate(true);
	        }

	        dialog.show();
	    }

	    @Override protected Boolean doInBackground(final String...targets) {
	    	boolean isoffline = true;
	    	if (DownloadUtil.isNetworkAvailable(context)) {
	    		isoffline = false;
	    	}
	    	
	    	// When offline the download is not attempted; a failed download also falls back to
	    	// parsing the bundled data.
	    	if (isoffline || !sess.downloadGDocFiles(targets[0], targets[1])) {
	            publishProgress(getString(R.string.beerlist_refresh_dlfail_mesg));
	            sess.parseLocalBeerData(beers, producers);
	    	}
	    	else {
	    		// A two-value update sets both the message and the title of the dialog.
	    		publishProgress(getString(R.string.beerlist_refresh_parse_mesg), getString(R.string.beerlist_refresh_init_title));
	            sess.parseGDocRaws(beers, producers);
	    	}
	        publishProgress(getString(R.string.beerlist_refresh_resort_mesg));
	        sess.setNoteCountAttribute(beers);

	        publishProgress(getString(R.string.beerlist_refresh_complete_mesg), getString(R.string.beerlist_refresh_complete_title));
	        return true;
	    }
	    
	    
	    @Override
		protected void onProgressUpdate(String ... progress) {
			// progress[0] is always the message and progress[1] an optional title. A one-value
			// update leaves the current title in place.
			String message = progress[0];
			String title = null;
			if (progress.length > 1)
				title = progress[1];
			super.onProgressUpdate(progress);
			if (dialog != null) {
				if (message != null)
					dialog.setMessage(message);
				if (title != null)
					dialog.setTitle(title);
				if (dialog_custom_title != null)
					dialog_custom_title.setText(title);
			}
		}

		@Override protected void onPostExecute(final Boolean success) {
	        super.onPostExecute(success);
	        doFinishView();
	        
	        // The swap runs on the UI thread, so the list never sees half-filled collections. The
	        // contents are replaced in place, keeping the same map and list objects, and
	        // m_show_list is refilled from the map.
	        if (m_producers != null) {
	            m_beers.clear();
	            m_beers.addAll(beers);
	            m_producers.clear();
	            m_producers.putAll(producers);
	            copyProducersFromCache();
	            // The freshly copied list shows every producer, so the current spinner filter is
	            // applied again. Show-all needs no pass.
	            if (filterType != FILTER_ALL) {
	            	applyTypeFilter(filterType);
	            }
	            applySort(sort_by);
	            m_adapter.notifyDataSetChanged();
	        }
		    dialog.dismiss();
	    }
	}
    
    /**
     * The spinner's dropdown rows show text through toString. The closed spinner shows verbose
     * instead when it is non-empty, because BeverageFilterAdapter replaces it there.
     */
    private class BeerListOption {
    	public String	text = "";
    	public String	verbose = "";
    	public int		id = 0;
    	public int		icoId = 0;
    	
    	public BeerListOption(String s, String t, int i) {
    		text = s;
    		verbose = t;
    		id = i;
    	}
    	
    	public BeerListOption(String s, String t, int i, int ico) {
    		text = s;
    		verbose = t;
    		id = i;
    		icoId = ico;
    	}
    	
    	@Override
    	public String  toString() {
    		return text;
    	}
    	
    	@Override
    	public boolean equals(Object other) {
    		boolean result = false;
    	    if (other instanceof BeerListOption) {
    	        BeerListOption that = (BeerListOption) other;
    	        if (this.id == that.id && this.text.equals(that.text))
    	            result = true;
    	        else
    	        	result = false;
    	    }
    	    return result;
    	}
    }
    
    public class BeverageFilterAdapter extends ArrayAdapter<BeerListOption> {

		public BeverageFilterAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			//Modify the view from a base layout spinner_item
			View v = super.getView(position, convertView, parent);
			// The base layout may inflate either a TextView or an ImageView, so each case is
			// handled separately.
			if (v instanceof TextView) {
				BeerListOption o = getItem(position);
				if (o != null && BaseUtil.stringIsNonEmpty(o.verbose)) {
					((TextView)v).setText(o.verbose);
				}
			}
			else if (v instanceof ImageView) {
				BeerListOption o = getItem(position);
				if (o != null && o.icoId != 0) {
					ImageView vi = (ImageView)v;
					vi.setImageResource(o.icoId);
				}
			}
			return v;
		}	
    }
    
    protected class BrewerEditListener implements View.OnClickListener {
    	   private Producer	producer;
    	   private long		pId;
    	   
    	   BrewerEditListener(Producer p, long id) {
    		   producer = p;
    		   pId = id;
    	   }
    	     
    	   @Override
    	   public void onClick(View v) {
    		   String viewStr = getString(R.string.beerlist_toast_view_beverage);
    			// The producer's name is formatted into the toast string before the detail view
    			// opens.
    			Toast.makeText(context.getApplicationContext(), String.format(viewStr, producer.name), Toast.LENGTH_SHORT).show();
    		    Intent editIntent = new Intent(context, BrewerView.class);
    		    // The detail view receives the producer's internal_id under the "_id" key.
    		    editIntent.putExtra("_id", pId);
    		    startActivityForResult(editIntent, ACTIVITY_EDIT);
    	   }
    	  }
  
	// Shared placeholder shown while a producer logo is decoded in the background
	private static Bitmap	placeholder_icon = null;
	public void	loadBitmap(int resId, ImageView imageView, int placeholder_id) {
		BitmapUtils bitmapUtils = new BitmapUtils();
		// Decoded once and shared statically, so the placeholder_id of the first call is used for
		// every later call.
		if (placeholder_icon == null)
			placeholder_icon = BitmapUtils.drawableToBitmap(getResources().getDrawable(placeholder_id));
		
	    // A new worker task starts only when cancelPotentialWork returns true. The view shows the
	    // shared placeholder inside an AsyncDrawable that holds the task.
	    if (BitmapUtils.cancelPotentialWork(resId, imageView)) {
	        BitmapUtils.BitmapWorkerTask task = bitmapUtils.new BitmapWorkerTask(imageView, getApplicationContext());
	        BitmapUtils.AsyncDrawable asyncDrawable = new BitmapUtils.AsyncDrawable(getResources(), placeholder_icon, task);
	        imageView.setImageDrawable(asyncDrawable);
	        task.execute(resId);
	    }
	}

}
