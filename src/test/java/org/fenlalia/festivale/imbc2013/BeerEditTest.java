/*
 * Robolectric tests of the drink detail screen, BeerEdit, reached as a user would by clicking a
 * row on BeerList and then starting the intent that the click fired. They check the detail fields
 * and the link to the producer screen, the ways of saving and deleting a note, the noted mark the
 * list shows afterwards, the text handed to the share action, and the screen's behaviour with no
 * id or with a missing producer. field and shared use reflection to reach private state: the
 * activity's action mode, and the share intent held by the ActionBarSherlock chooser model.
 */
package org.fenlalia.festivale.imbc2013;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.RaterDB;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeerEditTest extends AppTestBase {

	static BeerEdit open(BeerList list, String name) {
		// A row click shows an "Opening" toast and records the BeerEdit intent; both are checked
		// before the intent is started here, because Robolectric only records started activities.
		BeerListTest.row(list, name).performClick();
		assertEquals("Opening " + name, ShadowToast.getTextOfLatestToast());
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(BeerEdit.class.getName(), edit.getComponent().getClassName());
		return start(BeerEdit.class, edit);
	}

	static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	@Test
	public void detailShowsTheDrinkAndOpensItsProducer() {
		BeerEdit edit = open(start(BeerList.class, null), "Dark Arts");

		assertEquals("Dark Arts", edit.getSupportActionBar().getTitle());
		assertEquals("Magic Rock", text(edit.findViewById(R.id.beverage_producer_title)));
		assertEquals("6.0%", text(edit.findViewById(R.id.beeredit_abv)));
		TextView description = (TextView) edit.findViewById(R.id.beverage_description);
		assertEquals("A surreal stout. More at www.magicrockbrewing.com", text(description));
		// One URL span means the web address in the description was turned into a link, and
		// LinkMovementMethod makes it clickable.
		assertEquals(1, description.getUrls().length);
		assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);
		// With no notes yet, the note list and the button that shows it both stay hidden.
		assertEquals(View.GONE, edit.findViewById(R.id.beeredit_listview).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.beeredit_button_seelist).getVisibility());

		edit.findViewById(R.id.beeredit_brewery_icon).performClick();
		Intent brewer = shadowOf(edit).getNextStartedActivity();
		assertEquals(BrewerView.class.getName(), brewer.getComponent().getClassName());
		BrewerView view = start(BrewerView.class, brewer);
		assertEquals("Magic Rock", view.getSupportActionBar().getTitle());
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, not at its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The text the share action hands on, as ShareActionProvider keeps it. */
	static String shared(BeerEdit edit) throws Exception {
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		Method get = model.getMethod("get", Context.class, String.class);
		get.setAccessible(true);
		// The model is looked up by history file name, and "share_history.xml" is the default file
		// that ShareActionProvider uses.
		Object m = get.invoke(null, edit, "share_history.xml");
		Method intent = model.getMethod("getIntent");
		intent.setAccessible(true);
		return ((Intent) intent.invoke(m)).getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void notesAreSavedDeletedAndMarkedOnTheList() throws Exception {
		BeerList list = start(BeerList.class, null);
		BeerEdit edit = open(list, "Cannonball");
		RatingBar stars = (RatingBar) edit.findViewById(R.id.beeredit_notestars);
		EditText note = (EditText) edit.findViewById(R.id.beeredit_notetext);
		ListView notes = edit.getListView();

		// the confirm button
		stars.setRating(4f);
		// Setting a rating reveals the note field.
		assertEquals(View.VISIBLE, note.getVisibility());
		note.setText("Resinous and bitter");
		edit.findViewById(R.id.beeredit_button_confirm).performClick();
		assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
		// After a save the list holds the note, the show-list button appears, and the field is
		// cleared for the next note.
		assertEquals(1, notes.getAdapter().getCount());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.beeredit_button_seelist).getVisibility());
		assertEquals("", note.getText().toString());

		// the action mode's confirm
		stars.setRating(2.5f);
		note.setText("Too sweet");
		// The action mode is private, so it is read by reflection, and its confirm item is
		// triggered as a tap would; settle then runs any work the action queued.
		ActionMode mode = (ActionMode) field(edit, "actionMode");
		mode.getMenu().performIdentifierAction(R.id.menuopt_note_confirm, 0);
		settle();
		assertEquals(2, notes.getAdapter().getCount());
		// Unlike the button, this path hides the note field again.
		assertEquals(View.GONE, note.getVisibility());

		// a note row's delete button
		edit.findViewById(R.id.beeredit_button_seelist).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.beeredit_listview).getVisibility());
		// Position 1 holds the second note saved in this test.
		View row = notes.getAdapter().getView(1, null, notes);
		assertEquals("Too sweet", text(row.findViewById(R.id.tastenote_text)));
		row.findViewById(R.id.tastenote_delete).performClick();
		assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, notes.getAdapter().getCount());

		// leaving tells the list, whose noted mark follows
		edit.onBackPressed();
		// Robolectric does not deliver results by itself, so the list's pending request and the
		// editor's result are fed back by hand, after which the list refreshes its noted mark.
		shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent,
				shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("\u2713", text(BeerListTest.row(list, "Cannonball").findViewById(R.id.noted_icon)));

		// a long note opens in a dialog that deletes it
		edit = open(list, "Cannonball");
		notes = edit.getListView();
		assertEquals(1, notes.getAdapter().getCount());
		stars = (RatingBar) edit.findViewById(R.id.beeredit_notestars);
		note = (EditText) edit.findViewById(R.id.beeredit_notetext);
		stars.setRating(5f);
		StringBuilder longNote = new StringBuilder();
		// Forty repeats of the 30-character sentence make a 1200-character note, the long case
		// that opens in a dialog when tapped.
		for (int i = 0; i < 40; i++) longNote.append("Pine, grapefruit and caramel. ");
		note.setText(longNote);
		edit.findViewById(R.id.beeredit_button_confirm).performClick();
		edit.findViewById(R.id.beeredit_button_seelist).performClick();
		settle();
		// getChildAt needs the laid-out list, so settle runs first; child 1 is the new long note
		// below the one left from before.
		notes.getChildAt(1).findViewById(R.id.tastenote_text).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The dialog title shows the note's rating of 5 as five full stars.
		assertEquals("\u2605\u2605\u2605\u2605\u2605", text(dialog.findViewById(R.id.dialog_title)));
		// The positive button deletes the note, and the count stays 1 because only the long note
		// goes.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Note deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(1, notes.getAdapter().getCount());
	}

	@Test
	public void shareCarriesNameProducerHashtagStarsAndNote() throws Exception {
		BeerEdit edit = open(start(BeerList.class, null), "Cannonball");
		((RatingBar) edit.findViewById(R.id.beeredit_notestars)).setRating(3.5f);
		((EditText) edit.findViewById(R.id.beeredit_notetext)).setText("Resinous");
		// The shared text joins the name, "by" and the producer, then the hashtag, the star string
		// for 3.5 and the note, each separated by a single space.
		assertEquals("Cannonball by Magic Rock #imbc2013 \u2605\u2605\u2605\u00bd Resinous", shared(edit));
	}

	@Test
	public void withoutAnIdItFinishesWithItsToast() {
		BeerEdit edit = start(BeerEdit.class, null);
		// Started without an intent, the screen shows its toast and finishes at once.
		assertTrue(edit.isFinishing());
		assertEquals("This drink could not be loaded.", ShadowToast.getTextOfLatestToast());

		// a drink whose producer is missing still opens, its producer logo disabled
		RaterDB db = new RaterDB(RuntimeEnvironment.getApplication()).open();
		// Producer id 0 matches no stored producer, which gives a drink whose producer is missing.
		long id = db.createBeverage("Mystery Ale", 0, Beverage.ALE, 4.0, null);
		db.close();
		// The "_id" extra carries the drink's row id to the screen.
		edit = start(BeerEdit.class, new Intent().putExtra("_id", id));
		assertFalse(edit.isFinishing());
		assertEquals("Mystery Ale", edit.getSupportActionBar().getTitle());
		// The disabled default logo replaces the producer's, and the resource name is used exactly
		// as it is declared.
		assertEquals(R.drawable.default_brewery_diabled, imageRes(edit.findViewById(R.id.beeredit_brewery_icon)));
	}
}
