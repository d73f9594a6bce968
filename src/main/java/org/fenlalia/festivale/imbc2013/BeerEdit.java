/*
 * Shows one beverage from the RaterSessionJSON cache and lets the user add, read and delete
 * tasting notes for it. The beverage id comes from saved state or the "_id" extra. onCreate opens
 * the session and binds the views; it then loads the notes into a list adapter, fills the header
 * and finally restores any unsaved draft and any open note dialog. Changing the rating reveals the
 * note field and starts an action mode, and its confirm item and the confirm button both save
 * through addNote. Row taps and the dialog's delete button go through deleteNote. Both paths
 * update hasChanged and deleteCount, which become the activity result on back, cancel or up.
 */
package org.fenlalia.festivale.imbc2013;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RatingBar.OnRatingBarChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.util.ArrayList;
import java.util.Iterator;

import org.fenlalia.beerdfestivale.BaseUtil;
import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.RaterSessionJSON;
import org.fenlalia.beerdfestivale.TasteNote;

public class BeerEdit extends SherlockListActivity
	{
	/**
	 * Application context, used for toasts, intents and the listeners created in this activity.
	 */
	private Context 		context;
	private EditText 		newnote;
	private RatingBar 		newrating;
	private TextView 		beverage_name, beverage_description, beverage_abv, producer_name;
	/**
	 * These two panels are looked up only when the layout has a list button, and the code toggles
	 * them so that one is shown and the other is gone.
	 */
	private RelativeLayout 	beverage_details, beverage_notes;
	private LinearLayout    beverage_title_details;
	private Button 			listButton;

	/**
	 * Wraps the same list object that is held in notes, so a change to notes followed by
	 * notifyDataSetChanged updates the rows.
	 */
	private TasteNoteListAdapter m_adapter;
	/**
	 * The newnote and newrating keys hold the unsaved draft, and the viewid, viewnote and
	 * viewrating keys hold the note shown in the open dialog.
	 */
	private static final String bundlekey_newnote 	 = "newnote";
	private static final String bundlekey_newrating  = "newrating";
	private static final String bundlekey_viewid     = "viewid";
	private static final String bundlekey_viewnote   = "viewnote";
	private static final String bundlekey_viewrating = "viewrating";
	/**
	 * This one delete handler is shared by the reused dialog, and its note id is replaced each
	 * time the dialog is set up again.
	 */
	private NoteDeleteDialogListen deleteDialogAction;
	/**
	 * Set by each successful add or delete, and only then is an activity result set.
	 */
	private boolean hasChanged				= false;
	/**
	 * Net count that rises by one per deletion and falls by one per addition: two deletes and one
	 * add leave 1.
	 */
	private int deleteCount					= 0;
	private ArrayList<TasteNote> notes;
	private RaterSessionJSON     sess  		= null;
	private Beverage beer					= null;
	/**
	 * Built once and then reused, and it is dropped only by dismissDialog(true).
	 */
	private AlertDialog noteDialog			= null;
	/**
	 * Id of the note in the showing dialog, or 0 when no dialog is showing, so that the dialog can
	 * be restored after recreation.
	 */
	private long active_note_id				= 0;
	private TextView dialog_custom_title	= null;
	/**
	 * True from show until dismiss, which stops a second show while the dialog is up.
	 */
	private boolean  dialogBusy				= false;
	private ActionBar      actionbar 			= null;
	private ActionMode     actionMode			= null;
	/**
	 * True while the note-entry action mode runs, so a further rating change only refreshes the
	 * share text.
	 */
	private boolean        isEditing			= false;
	private ShareActionProvider actionProvider 	= null;
	private MenuItem menuShareThisItem			= null;
	private MenuItem menuNotesItem				= null;
	
	/**
	 * Negative dialog button: dismisses without dropping the dialog, so the next showDialog can
	 * reuse it.
	 */
	private DialogInterface.OnClickListener dismissDialogAction = new DialogInterface.OnClickListener() {
   		public void onClick(DialogInterface dialog, int id) {
   			dismissDialog();	   
   			}
		};
		
	private OnRatingBarChangeListener ratingChanger	= new OnRatingBarChangeListener() {
		
		// The first rating change while not editing starts the note action mode; each change
		// rebuilds the share intent so the shared stars match the bar.
		@Override
		public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
			{
			// The note field starts hidden and is shown once a rating is set.
			if(newnote != null)
				newnote.setVisibility(View.VISIBLE);
			
			if(!isEditing)
				{
				isEditing = true;
				if(actionProvider != null)
					actionProvider.setShareIntent( createShareIntent() );
				actionMode = BeerEdit.this.startActionMode(new BeerNoteAction());
				}
			else
				{
				if(actionProvider != null)
					actionProvider.setShareIntent( createShareIntent() );
				}
			}
		};
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		// The theme is applied before super.onCreate so that it applies to every view inflated
		// afterwards.
		setTheme(R.style.AleRaterMain);
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Opens the session that serves the beverage and its notes, and onDestroy closes it with
		// dbFinish.
		sess = new RaterSessionJSON(ResourceUtils.SESSION_DIR, BeerEdit.this,
											R.raw.jsonprod, R.raw.jsonbev);
		
		setContentView(R.layout.note_edit);
		
		// Saved state is checked before the intent extras; an id of 0 in either means none was
		// found.
		long bId = 0;
		if( savedInstanceState != null)
			{
			bId = savedInstanceState.getLong("_id");
			}
		if(bId == 0)
			{
			Bundle extras = getIntent().getExtras();
			if(extras != null)
				 bId = extras.getLong("_id");
			else
				bId = 0;
			}
			// Without an id a short failure toast is shown and the activity finishes.
			if(bId == 0)
				{
				Toast.makeText(context,  getString(R.string.beeredit_dialog_failedload_mesg), Toast.LENGTH_SHORT).show();
				finish();
				}
		beer = sess.getBeverageFromCache(bId);
		if(beer == null)
			{
			Toast.makeText(context,  getString(R.string.beeredit_dialog_failedload_mesg), Toast.LENGTH_SHORT).show();
			finish();
			}
		
		// initViewItems must come first because it sets listButton, which initBeverageViewItems
		// reads; the restore calls run last so they override the defaults set during init.
		initViewItems();
		initBeverageViewItems();
		populateFields();
		restoreNoteInstance(savedInstanceState);
		restoreNoteDialogInstance(savedInstanceState);
		}
				
	public void onDestroy()	
		{
		// The dialog is dismissed and dropped here so it does not outlive this window.
		sess.dbFinish();
		dismissDialog(true);
		super.onDestroy();	
		}
	
@Override
public boolean onCreateOptionsMenu(Menu menu)
	{
	// Reuses the listing menu and hides its refresh item; the share provider is cached so menu
	// re-creation keeps the same provider.
	getSupportMenuInflater().inflate(R.menu.beverage_listing, menu);
	MenuItem refreshItem   = menu.findItem(R.id.menuopt_refresh);
	menuShareThisItem = menu.findItem(R.id.menuopt_sharethis);
	if(actionProvider == null)
		actionProvider = (ShareActionProvider) menuShareThisItem.getActionProvider();
	actionProvider.setShareHistoryFileName("share_history.xml");
	actionProvider.setShareIntent( createShareIntent() );
	
	// The notes toggle item is only made visible in layouts that have the list button.
	if(listButton != null)
		{
			menuNotesItem = menu.findItem(R.id.menuopt_noteslist);
			menuNotesItem.setVisible(true);
		}
	refreshItem.setVisible(false);
	return true;
	}
	
/**
 * Keeps the notes menu item in step with the panels: it is hidden when there are no notes, and
 * otherwise its title and icon name the panel a tap would switch to.
 */
private void updateNotesSection()
	{
	if(listButton != null && menuNotesItem != null)
		{
		boolean hasNotes = (notes != null && !notes.isEmpty());
		if(hasNotes)
			{
			menuNotesItem.setVisible(true);
			if(beverage_notes.getVisibility() == View.VISIBLE)
				{
				menuNotesItem.setTitle(R.string.menu_bev_details);
				menuNotesItem.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_ACTION_ABOUT));
				}
			else
				{
				menuNotesItem.setTitle(R.string.menu_notes_list);
				menuNotesItem.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_NOTE_LIST));
				}
			}
		else
			menuNotesItem.setVisible(false);
		}
	}

@Override
public boolean onPrepareOptionsMenu(Menu menu)
	{
	// Each menu preparation rebuilds the share intent so it holds the current rating and note
	// text.
	if(menuShareThisItem == null)
		menuShareThisItem = menu.findItem(R.id.menuopt_sharethis);
	if(menuShareThisItem != null)
		{
		if(actionProvider == null)
			actionProvider = (ShareActionProvider) menuShareThisItem.getActionProvider();
		actionProvider.setShareIntent( createShareIntent() );
		}
		if(listButton != null && menuNotesItem == null)
			menuNotesItem = menu.findItem(R.id.menuopt_noteslist);
		
		// In the two-panel layout the notes item is refreshed and the menu is always shown.
		if(listButton != null)
			{
			updateNotesSection();
			return(true);
			}
		else
			return(actionbar != null ? true : super.onPrepareOptionsMenu(menu));
	}

@Override
public boolean onOptionsItemSelected(MenuItem item)
	{
	boolean handled = true;
    int itemID = item.getItemId();
    switch (itemID)
    	{
    	// Up closes the notes panel when it is open in the two-panel layout; otherwise it leaves
    	// like cancel, setting the result when something changed.
    	case android.R.id.home:
    		{
        	if(actionbar != null)
        		{
        		if(listButton != null && beverage_notes.getVisibility() == View.VISIBLE)
        			{
        			beverage_notes.setVisibility(View.GONE);
        			beverage_details.setVisibility(View.VISIBLE);
        			if(menuNotesItem != null)
        				{
        				menuNotesItem.setTitle(R.string.menu_notes_list);
        				menuNotesItem.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_NOTE_LIST));
						}
        			}
        		else
        			{
        			populateFields();
        			setReturnResultIfChanged();
        			finish();
        			}
        		break;
        		}
    		}
        // Swaps the two panels and retitles the item after the panel that is now hidden.
        case R.id.menuopt_noteslist:
			{
			if(listButton != null)
				{
				if(beverage_notes.getVisibility() == View.VISIBLE)
					{
					beverage_notes.setVisibility(View.GONE);
	        		beverage_details.setVisibility(View.VISIBLE);
	        		item.setTitle(R.string.menu_notes_list);
	        		menuNotesItem.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_NOTE_LIST));
	        		}
	        	else
	        		{
	        		beverage_notes.setVisibility(View.VISIBLE);
	        		beverage_details.setVisibility(View.GONE);
	        		item.setTitle(R.string.menu_bev_details);
	        		menuNotesItem.setIcon(ResourceUtils.getThemedIconID(ResourceUtils.R_ACTION_ABOUT));
	        		}
				break;
				}
			}
    	// The brewer list and credits screens are started with BeerList.ACTIVITY_EDIT as the
    	// request code.
    	case R.id.menuopt_brewerylist:
    		{
    		Intent editIntent = new Intent(context, BrewerList.class);
    		startActivityForResult(editIntent, BeerList.ACTIVITY_EDIT);
    		}
    	break;
    	case R.id.menuopt_credits:
    		{
    		Intent editIntent = new Intent(context, FestCredits.class);
    		startActivityForResult(editIntent, BeerList.ACTIVITY_EDIT);
    		}
    	break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
    return(handled);
	}
	
/**
 * Builds the share text from the name, and when a producer exists adds "by", the producer, the
 * festival tag, the star string and the note text. Example: "Stout" by "Brew" becomes "Stout by
 * Brew", then the tag, the stars and the typed text. Without a producer only the name is sent;
 * with no beverage the intent gets no text and no type.
 */
private Intent createShareIntent()
	{
	Intent shareIntent = new Intent(Intent.ACTION_SEND);
	if(beer != null)
		{
		String intentstr = beer.name;
		if(beer.producer != null)
			{
			String notestr = newnote != null ? newnote.getText().toString() : null;
			intentstr += " by " + beer.producer.name + " " + getString(R.string.festhashtag);
			if(newrating != null)
				intentstr += " " + BaseUtil.getStarSequenceFromFloat( newrating.getRating(), TasteNote.MAX_STARS, true );
			if(notestr != null)
				{
				intentstr += " " + notestr;
				}
			}
		shareIntent.putExtra(Intent.EXTRA_TEXT, intentstr);
		shareIntent.setType("text/plain");
		}
	return(shareIntent);
	}

/**
 * Wires the confirm button, loads the notes into the adapter and sets up the brewery icon and
 * details button.
 */
private void initBeverageViewItems()
	{
	if(beer != null)
		{
		Button confirmButton    = (Button) findViewById(R.id.beeredit_button_confirm);
		ImageButton pico 		= (ImageButton) findViewById(R.id.beeredit_brewery_icon);		
		Button detailsButton    = (Button) findViewById(R.id.beeredit_button_seedetails);
		
		if(confirmButton != null)
			confirmButton.setOnClickListener(new NoteNewListener(beer.internal_id, context.getApplicationContext()));
		
		// A null result from the cache means no notes, so an empty list is created for the adapter
		// and for addNote to fill, and the list button is hidden.
		notes = sess.getNotesFromCache(beer.internal_id);
		if(notes == null)
			{
			notes  		= new ArrayList<TasteNote>();
			if(listButton != null)
				listButton.setVisibility(View.GONE);
			}
			
		m_adapter=new TasteNoteListAdapter(this, R.layout.note_tasting_item, notes);
        setListAdapter(m_adapter);
            
		// A logo id of 0 means no logo. The brewery icon shows as disabled and stays unclickable
		// when there is no producer, or no logo and no description, twitter or web entry.
		int pimgid = beer.producer != null ? BrewerView.getProducerLogoFromLabel(beer.producer.id) : 0;
		if(pimgid != 0)
			pico.setImageResource(pimgid);
		
		if(beer.producer == null || (pimgid == 0 && beer.producer.description == null && beer.producer.twitter == null && beer.producer.web == null))
			pico.setImageResource(R.drawable.default_brewery_diabled);
		else
			{
			// The icon is clickable only when the producer has a logo, description, twitter or web
			// entry to show.
			pico.setOnClickListener(new View.OnClickListener()
				{	
				@Override
				public void onClick(View view)
					{
					Intent breweryIntent = new Intent(context, BrewerView.class);
					breweryIntent.putExtra("_id", beer.producer.internal_id);
					startActivity(breweryIntent);	
					}
				});
			}
		// The details button switches back from the notes panel.
		if(listButton != null && detailsButton != null)
			{
			detailsButton.setOnClickListener(new View.OnClickListener()
				{
				@Override
				public void onClick(View v)
					{
					beverage_notes.setVisibility(View.GONE);
		    		beverage_details.setVisibility(View.VISIBLE);
					}
				});
			}
		}
	}
	
/**
 * The result carries the beverage id and deleteCount, so the caller can adjust its note totals.
 */
private Intent getResultReturnIntent()
	{
	Intent intent = new Intent();	
	Bundle bundle = new Bundle();
	bundle.putLong("_id", beer.internal_id);
	bundle.putInt("deleteCount", deleteCount);
	intent.putExtras(bundle);
	return(intent);
	}
	
private void setReturnResultIfChanged()
	{
	// When nothing changed no result is set, so the caller gets the default result.
	if(hasChanged)
		{		
		setResult(RESULT_OK, getResultReturnIntent());
		}
	}

@Override
public void onBackPressed()
    {
	// The result is set before the default back handling finishes the activity, and an editing
	// action mode is ended first.
	setReturnResultIfChanged();
	if(actionMode != null && isEditing)
		{
		isEditing = false;
		actionMode.finish();
		}
	super.onBackPressed();
    }
    
	private void initViewItems()
		{
		// Binds every view that may be absent from the layout, which is why the later code checks
		// each one for null.
		Button cancelButton      = (Button) findViewById(R.id.beeredit_button_cancel);	
		listButton    = (Button) findViewById(R.id.beeredit_button_seelist);
		producer_name = (TextView) findViewById(R.id.beverage_producer_title);
		newnote        = (EditText) findViewById(R.id.beeredit_notetext);
		newrating      = (RatingBar) findViewById(R.id.beeredit_notestars);
		beverage_title_details = (LinearLayout) findViewById(R.id.beeredit_titleline);
		beverage_name  = (TextView) findViewById(R.id.beverage_title);
		beverage_description  = (TextView) findViewById(R.id.beverage_description);
		beverage_abv   = (TextView) findViewById(R.id.beeredit_abv);
		
		if(actionbar == null)
			actionbar = getSupportActionBar();
		// The themed action bar background is applied as soon as the bar is first fetched.
		Preloader.setThemeActionBarBackground(getApplicationContext(), actionbar);
		if(cancelButton != null)
			cancelButton.setOnClickListener(new View.OnClickListener() 
				{
				@Override
				public void onClick(View v)
					{
					// Cancel refreshes the header, sets the result when something changed, and
					// finishes.
					populateFields();
					setReturnResultIfChanged();
					finish(); 
					}
				});
		// When a rating bar exists, the note text stays hidden until ratingChanger reveals it.
		if(newrating != null)
			{
			newrating.setOnRatingBarChangeListener(ratingChanger);
			if(newnote != null)
				newnote.setVisibility(View.GONE);
			}

		if(newnote != null)
			{
			// Each text edit rebuilds the share intent so the note text is included.
			newnote.addTextChangedListener(new TextWatcher()
				{
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				
				@Override
				public void afterTextChanged(Editable s)
					{
					if(actionProvider != null)
						actionProvider.setShareIntent( createShareIntent() );
					}
				});
			}
		
		// In the two-panel layout the notes panel starts hidden, and the list button opens it in
		// place of the details.
		if(listButton != null)
			{
			beverage_notes 		= (RelativeLayout) findViewById(R.id.beeredit_listview);
			beverage_details  	= (RelativeLayout) findViewById(R.id.beeredit_scroller);
			beverage_notes.setVisibility(View.GONE);
			listButton.setOnClickListener(new View.OnClickListener() 
				{
				@Override
				public void onClick(View v)
					{
					beverage_notes.setVisibility(View.VISIBLE);
					beverage_details.setVisibility(View.GONE);
					}
				});
			}
		}
		
	/**
	 * The first call builds a non-cancelable dialog with a custom title view, so only its buttons
	 * or dismissDialog close it. Later calls reuse it, updating the delete handler's note id, the
	 * message, the plain title and the custom title text. Each title is the star string for the
	 * rating.
	 */
	private void initDialog(long noteId, float rating, String note)
		{
		if(noteDialog == null)
			{
			View customtitle = getLayoutInflater().inflate(R.layout.dialog_title, null);
			final TextView  dtitle = (TextView) customtitle.findViewById(R.id.dialog_title);
			final ImageView dicon  = (ImageView) customtitle.findViewById(R.id.dialog_icon);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String titletext = BaseUtil.getStarSequenceFromFloat(rating, TasteNote.MAX_STARS, false);
			if(dtitle != null)
				{
				dtitle.setText(titletext);
				dialog_custom_title = dtitle;
				}
			if(dicon != null)
				dicon.setVisibility(View.GONE);
			deleteDialogAction = new NoteDeleteDialogListen(noteId, getApplicationContext());
			builder.setMessage(note)
					.setCancelable(false)
					.setTitle(titletext)
					.setNegativeButton(R.string.note_edit_dismiss, dismissDialogAction)
					.setPositiveButton(getString(R.string.note_edit_delete), deleteDialogAction);
			noteDialog = builder.create();
			noteDialog.setCustomTitle(customtitle);
			}
		else
			{
			final String titletext = BaseUtil.getStarSequenceFromFloat(rating, TasteNote.MAX_STARS, false);
			deleteDialogAction.setNoteId(noteId);
			noteDialog.setMessage(note);
			noteDialog.setTitle(titletext);
			if(dialog_custom_title != null)
				dialog_custom_title.setText(titletext);
			}
		}	

	/**
	 * active_note_id is recorded even when the dialog is already showing, but show is called only
	 * when it is not busy.
	 */
	protected void showDialog(long noteId, float rating, String note)
		{
		initDialog(noteId, rating, note);
		if(noteDialog != null)
			{
			active_note_id = noteId;
			if(!dialogBusy)
				{
				dialogBusy = true;
				noteDialog.show();
				}
			}
		}

	protected void dismissDialog()
		{
		dismissDialog(false);
		}

	/**
	 * Acts only on a showing dialog; with doclean the dialog is dropped, so the next showDialog
	 * builds a new one.
	 */
	protected void dismissDialog(boolean doclean)
		{
		if(noteDialog != null && dialogBusy)
			{
			active_note_id = 0;
			noteDialog.dismiss();
			dialogBusy = false;
			if(doclean)
				noteDialog = null;
			}
		}

	/**
	 * Runs from onCreate, onResume and before finishing. With an action bar the type icon and name
	 * go there and the in-layout title line is hidden; without one, the layout icon and name view
	 * are used.
	 */
	private void populateFields()
		{
		if(beer != null)
			{
			if(actionbar == null)
				actionbar = getSupportActionBar();
			if(actionbar != null)
				{
				actionbar.show();
				actionbar.setIcon( ResourceUtils.getImageIDByType(beer) );
				actionbar.setTitle(beer.name);
				actionbar.setDisplayHomeAsUpEnabled(true);
				if(beverage_title_details != null)
					beverage_title_details.setVisibility(View.GONE);
				}
			else
				{
				ImageView ico = (ImageView) findViewById(R.id.beeredit_icon);
				BeerList.setImageByType(beer, ico);
				if(beverage_name != null)
					beverage_name.setText(beer.name);
				}
			if(beverage_description != null)
				{
				// A description is shown only when getCleanValueAttribute returns non-null, and
				// web links in it are made clickable; otherwise a fixed placeholder text is shown.
				if(ResourceUtils.getCleanValueAttribute(beer.description) != null)
					{
					beverage_description.setText(beer.description);
					Linkify.addLinks(beverage_description,Linkify.WEB_URLS);
					beverage_description.setLinksClickable(true);
					beverage_description.setMovementMethod(LinkMovementMethod.getInstance());
					}
				else
					beverage_description.setText( getString(R.string.beerdetail_no_description) );
				}
			if(producer_name != null && beer.producer != null)
				producer_name.setText(beer.producer.name);
			// An abv of 0.0 counts as unknown and shows "??? %"; 5.2 shows "5.2%".
			if(beverage_abv != null)
				beverage_abv.setText( ((beer.abv == 0.0) ? "??? %" : beer.abv + "%" ));
			}
		}
	
	/**
	 * Resets the draft after a save: the text is emptied and the rating returns to
	 * TasteNote.DEFAULT_RATING.
	 */
	private void clearNewNote()
		{
		if(newnote != null)
			newnote.setText("");
		if(newrating != null)
			newrating.setRating(TasteNote.DEFAULT_RATING);
		}

	private boolean addNote(long bevId, float rating, String text)
		{
		boolean res = false;
		// Ratings outside 0 to MAX_STARS inclusive are rejected before the session is called, and
		// false is returned.
		if(rating >= 0 && rating <= TasteNote.MAX_STARS)
			{
			// The session creates the note; a null result leaves the list and counters unchanged
			// and returns false. On success the adapter refresh also shows the list button.
			TasteNote n = sess.createAndGetNote(bevId, rating, text);
			if(n != null)
				{
				notes.add(n);
				m_adapter.notifyDataSetChanged();
				res = true;
				deleteCount--;
				hasChanged = true;
				}
			}
		return(res);
		}
		
	/**
	 * Linear search by internal_id. The first match is removed from the session and the list, and
	 * the search stops. An unknown id or an empty list returns false with no change. Removing the
	 * last note in the two-panel layout switches back to the details panel.
	 */
	private boolean deleteNote(long noteId)
		{
		boolean res = false;
		if(notes != null && !notes.isEmpty()) 
			{
			for(Iterator<TasteNote> iterator = notes.iterator(); iterator.hasNext(); )
				{
				TasteNote n = iterator.next();
				if(n.internal_id == noteId)
					{
					sess.deleteNote(noteId);
					iterator.remove();
					res = true;
					deleteCount++;
					hasChanged = true;
					break;
					}
				}
			if(res && m_adapter != null)
				{
				if(notes.isEmpty() && listButton != null)
					{
					beverage_notes.setVisibility(View.GONE);
		    		beverage_details.setVisibility(View.VISIBLE);
					}
				m_adapter.notifyDataSetChanged();
				}	
			}
		return(res);
		}
	
	@Override
    protected void onSaveInstanceState(Bundle outState)
		{
		super.onSaveInstanceState(outState);
		// Saves the beverage id, the draft and the open dialog, which onCreate reads back in that
		// order.
		if( outState != null )
			{
			saveBeerInstance(outState);
			saveNoteInstance(outState);
			saveNoteDialogInstance(outState);
			}
		}
	
	private void saveBeerInstance(Bundle outState)
		{
		if(beer != null)
			outState.putLong("_id", beer.internal_id);
		}

	private void saveNoteInstance(Bundle outState)
		{
		// The draft is saved only when the rating differs from the default or there is text. The
		// text key is written only with text, which is why restoreNoteInstance checks the rating
		// key first.
		final String       editString = newnote.getText().toString();
		final float        rate       = newrating.getRating(); 
		final boolean      ratingChanged = (rate != TasteNote.DEFAULT_RATING); 
		final boolean      hasText = BaseUtil.stringIsNonEmpty(editString);
		if(ratingChanged || hasText)
			{
			outState.putFloat(bundlekey_newrating, rate);
			if(hasText)
				outState.putString(bundlekey_newnote, editString);
			}
		}
	
	private void saveNoteDialogInstance(Bundle inState)
		{
		// Looks up the dialog's note by id in notes; if it is no longer listed, nothing is saved
		// and the dialog is not restored.
		if(dialogBusy && active_note_id != 0)
			{
			TasteNote active = null;
			for(Iterator<TasteNote> iterator = notes.iterator(); iterator.hasNext(); )
				{
				TasteNote n = iterator.next();
				if(n.internal_id == active_note_id)
					{
					active = n;
					break;
					}
				}
			if(active != null)
				{
				inState.putLong(bundlekey_viewid,    active_note_id);
				inState.putString(bundlekey_viewnote,   active.text);
				inState.putFloat(bundlekey_viewrating, active.rating);
				}
			}
		}

	private void restoreNoteDialogInstance(Bundle inState)
		{
		if(inState != null)
			{
			// All three keys must be present. In the two-panel layout the notes panel is shown
			// behind the dialog, and showDialog builds a fresh dialog for this new instance.
			if( 
			inState.containsKey(bundlekey_viewid)     &&
			inState.containsKey(bundlekey_viewrating) &&
			inState.containsKey(bundlekey_viewnote)
			  )
				{
				final float rate = inState.getFloat(bundlekey_viewrating);
				final long  nid  = inState.getLong(bundlekey_viewid);
				final String note = inState.getString(bundlekey_viewnote);
				if(listButton != null)
					{
					if(beverage_notes != null)
						beverage_notes.setVisibility(View.VISIBLE);
					if(beverage_details != null)
						beverage_details.setVisibility(View.GONE);
					}
				showDialog(nid, rate, note);
				}
			}	
		}
		
	private void restoreNoteInstance(Bundle inState)
		{
		if(inState != null)
			{
			// The text is read only under the rating key, which matches how saveNoteInstance
			// writes them.
			if( inState.containsKey(bundlekey_newrating) )
				{
				float rate = inState.getFloat(bundlekey_newrating);
				if(newrating != null)
					newrating.setRating(rate);
				if( inState.containsKey(bundlekey_newnote) )
					{
					final String editString = inState.getString(bundlekey_newnote);
					if(newnote != null)
						newnote.setText(editString);
					}
				}
			}
		}
	
	@Override
	protected void onPause()
		{
		super.onPause();
		}
		
	@Override
	protected void onResume()
		{
		super.onResume();
		// Reapplies the action bar icon and title each time the activity returns to the
		// foreground.
		populateFields();
		}
	
	/**
	 * Action mode for a new note: its confirm item saves the draft, and any item ends the mode and
	 * hides the note field.
	 */
	private final class BeerNoteAction implements ActionMode.Callback
		{
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        	{
            getSupportMenuInflater().inflate(R.menu.beer_note, menu);
            return(true);
        	}

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        	{
            return(true);
        	}

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        	{
        	int itemID = item.getItemId();
          	switch (itemID)
        		{
        		case R.id.menuopt_note_confirm:
        			{
        			// On a successful save the notes menu item is refreshed, the draft is cleared
        			// and a toast is shown; a failed save leaves the draft in place.
        			if( addNote(beer.internal_id, newrating.getRating(), newnote.getText().toString()))
						{
						updateNotesSection();
						clearNewNote();
						Toast.makeText(context, getString(R.string.beeredit_toastnote_newsave_mesg), Toast.LENGTH_SHORT).show();
						}
        			}
        		break;
            	default:
        		 break;
        		}
        	isEditing = false;
        	if(newnote != null)
				newnote.setVisibility(View.GONE);
            mode.finish();
            return(true);
        	}

        @Override
        public void onDestroyActionMode(ActionMode mode)
        	{
        	// Also runs when the mode is closed without an item, so the next rating change starts
        	// a new mode.
        	if(newnote != null)
				newnote.setVisibility(View.GONE);
            isEditing = false;
        	}
    	}
	
	/**
	 * Positive button of the note dialog; deletes the current note, toasts on success, and
	 * dismisses the dialog in either case.
	 */
	protected class NoteDeleteDialogListen implements DialogInterface.OnClickListener
		{
		private long noteId;
		private Context context;
	
		public NoteDeleteDialogListen(long id, Context c)
			{
			noteId  = id;
			context = c;
			}

		/**
		 * Lets the reused dialog act on the note it is now showing.
		 */
		public void setNoteId(long id)
			{
			noteId = id;
			}
		
		public void onClick(DialogInterface dialog, int id)
			{
			if(deleteNote(noteId))
				Toast.makeText(context, getString(R.string.beeredit_toastnote_deleted_mesg), Toast.LENGTH_SHORT).show();
			dismissDialog();
			}
		}

	/**
	 * Row delete button: deletes at once without the dialog, and toasts only when a note was
	 * removed.
	 */
	protected class NoteDeleteListener implements View.OnClickListener
			{
			private long noteId;
			private Context context;
		
			public NoteDeleteListener(long id, Context c)
				{
				noteId  = id;
				context = c;
				}
			
			public void onClick(View v)
				{
				if(deleteNote(noteId))
					Toast.makeText(context, getString(R.string.beeredit_toastnote_deleted_mesg), Toast.LENGTH_SHORT).show();
				}
			}
	
	/**
	 * The beverage id is fixed at construction, while the rating and text are read from the views
	 * at click time.
	 */
	protected class NoteNewListener implements View.OnClickListener 
   		{
   		private long    bevid = 0;
   		private Context context;
   		
   		public NoteNewListener(long bid, Context c)
   			{
   			context = c;
   			bevid = bid;
   			}
   			
   		public void onClick(View v)
   			{
			if(addNote(bevid, newrating.getRating(), newnote.getText().toString()))
				{
				updateNotesSection();
				clearNewNote();
				Toast.makeText(context, getString(R.string.beeredit_toastnote_newsave_mesg), Toast.LENGTH_SHORT).show();
				}
			}
   		}
   	
	/**
	 * Opens the full-note dialog only when the row text is cut off, meaning the last laid-out line
	 * has ellipsized characters. A short note that fits does nothing on tap, as does a view that
	 * is not yet laid out.
	 */
	protected class NoteViewListener implements View.OnClickListener
   		{
   		private long    noteId = 0;
   		private float   rate = 0;
   		private String  note;

   		public NoteViewListener(long id, float rating, String s)
   			{
   			noteId = id;
   			rate = rating;   
   			note = s;
   			}
   			
		public void onClick(View v)
			{
			Layout l = ((TextView) v).getLayout();
            if (l != null)
            	{
                int lines = l.getLineCount();
                 if (lines > 0)
                 	if (l.getEllipsisCount(lines-1) > 0)
					 	showDialog(noteId, rate, note);
                 }
			}
   		}
   	    
    private class TasteNoteListAdapter extends ArrayAdapter<TasteNote>
    	{
        private ArrayList<TasteNote> items;
        private int resId = 0;
        
        public TasteNoteListAdapter(Context context, int textViewResourceId, ArrayList<TasteNote> notelist)
        	{
                super(context, textViewResourceId, notelist);
                items = notelist;
                resId = textViewResourceId;
        	}
        	
        /**
         * Every add and delete path refreshes through here, so the list button is hidden exactly
         * when the list is empty.
         */
        public void notifyDataSetChanged()
        	{
        	super.notifyDataSetChanged();
        	if(isEmpty())
        		{
        		if(listButton != null)
        			{
        			listButton.setVisibility(View.GONE);
        			}
        		}
        	else
        		{
        		if(listButton != null)
        			listButton.setVisibility(View.VISIBLE);
        		}
        	}
            	
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        	{
                View v = convertView;
                if (v == null)
                	{
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(resId, null);
                	}
                TasteNote o = items.get(position);
                if (o != null)
                	{
                        RatingBar rate = (RatingBar) v.findViewById(R.id.tastenote_rating);
                        TextView text  = (TextView) v.findViewById(R.id.tastenote_text);
                        Button del = (Button) v.findViewById(R.id.tastenote_delete);
                        if(rate != null)
                        	{
                        	rate.setRating(o.rating);
                        	rate.setEnabled(false);
                        	rate.setClickable(false);
                        	}
                        if(text != null)
                        	{
                            text.setText(o.text);
                            text.setOnClickListener( new NoteViewListener(o.internal_id, o.rating, o.text) );
                        	}
                        if(del != null)
                        	del.setOnClickListener( new NoteDeleteListener(o.internal_id, context.getApplicationContext()) );
                	}
                return(v);
        	}
	    }
	}
