/*
 * Startup splash that fills the beverage list and producer map, then hands over to BeerList.
 * onCreate requires writable external storage. doGDocRefresh then uses the session cache when
 * loadBeerDataCache succeeds; otherwise forceGDocLoad runs LoadGDocData in the background. That
 * task downloads the two remote documents and parses them, or parses local data when offline or
 * the download fails, while its progress dialog reports each stage. Both paths end in
 * doFinishView, which starts BeerList and finishes this activity; the static action bar helpers
 * are also called from BrewerView and FestCredits.
 */
package org.fenlalia.festivale.imbc2013;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenlalia.beerdfestivale.Beverage;
import org.fenlalia.beerdfestivale.DownloadUtil;
import org.fenlalia.beerdfestivale.Producer;
import org.fenlalia.beerdfestivale.RaterSessionJSON;

public class Preloader extends SherlockActivity {

	/**
	 * params[0] is the producers URL and params[1] the beverages URL, as passed by forceGDocLoad.
	 */
	private class LoadGDocData extends AsyncTask<String, String, Boolean> {

		ProgressDialog dialog = null;
		TextView dialog_custom_title = null;

		@Override
		protected void onPreExecute() {
			String dialogTitle;
			String dialogMesg;

			super.onPreExecute();
			if (dialog == null) {
				dialogTitle = getString(R.string.beerlist_refresh_init_title);
				dialogMesg = getString(R.string.beerlist_refresh_init_mesg);
				dialog = new ProgressDialog(Preloader.this);
				dialog.setTitle(dialogTitle);
				dialog.setMessage(dialogMesg);
				dialog.setIndeterminate(true);
			}
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean isoffline;
			isoffline = (!DownloadUtil.isNetworkAvailable(context));
			// Being offline skips the download entirely; both being offline and a failed download
			// fall back to parsing local data into the same collections.
			if (isoffline || !sess.downloadGDocFiles(params[0], params[1])) {
				publishProgress(getString(R.string.beerlist_refresh_dlfail_mesg));
				sess.parseLocalBeerData(m_beers, m_producers);
			} else {
				// Progress values are a message followed by an optional title.
				publishProgress(getString(R.string.beerlist_refresh_parse_mesg),
						getString(R.string.beerlist_refresh_init_title));
				sess.parseGDocRaws(m_beers, m_producers);
			}

			publishProgress(getString(R.string.beerlist_refresh_complete_mesg),
					getString(R.string.beerlist_refresh_complete_title));
			// Always true; onPostExecute does not read the value.
			return (true);
		}

		@Override
		protected void onProgressUpdate(String... params) {
			String message = params[0];
			String title = null;

			// A single-value update changes only the message and leaves the dialog title as it
			// was.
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
			// Dismissing before doFinishView closes the dialog before this activity finishes.
			dialog.dismiss();
			doFinishView();
		}

	}

	private static final boolean DEBUGOUT = false;

	/**
	 * Request codes other screens pass to startActivityForResult.
	 */
	public static final int ACTIVITY_CREATE = 0;
	public static final int ACTIVITY_EDIT = 1;

	private Context context = null;
	private RaterSessionJSON sess = null;

	/* Utility */
	private ProgressDialog m_ProgressDialog = null;
	/**
	 * Whether m_ProgressDialog counts as showing; showDialog sets it and dismissDialog clears it,
	 * so each dismiss matches one show.
	 */
	private boolean dialogBusy = false;
	private LoadGDocData loadTask = null;

	/* Beer entry data */
	protected ArrayList<Beverage> m_beers = null;
	protected ArrayList<Beverage> hidden_items = null;
	protected HashMap<String, Producer> m_producers = null;

	private ActionBar actionbar = null;

	/**
	 * The first call creates and shows the dialog and returns true; later calls only update its
	 * texts and return false.
	 */
	private boolean initDialog(CharSequence dialogTitle, CharSequence dialogMesg) {
		boolean isnew = false;

		if (m_ProgressDialog == null) {
			m_ProgressDialog = new ProgressDialog(this);
			m_ProgressDialog.setTitle(dialogTitle);
			m_ProgressDialog.setMessage(dialogMesg);
			m_ProgressDialog.setIndeterminate(true);
			m_ProgressDialog.show();
			isnew = true;
		} else {
			m_ProgressDialog.setTitle(dialogTitle);
			m_ProgressDialog.setMessage(dialogMesg);
		}
		return (isnew);
	}

	protected void showDialog(CharSequence dialogTitle, CharSequence dialogMesg) {
		boolean showingDialog;

		showingDialog = initDialog(dialogTitle, dialogMesg);
		// A freshly created dialog is already showing, so show() is called again only for an
		// existing dialog that was dismissed.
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
	 * Dismiss failures are ignored; doclean drops the dialog so the next showDialog builds a new
	 * one.
	 */
	protected void dismissDialog(boolean doclean) {
		if (m_ProgressDialog != null && dialogBusy) {
			try {
				m_ProgressDialog.dismiss();
			} catch (Exception ex) {
			}
			if (doclean) {
				m_ProgressDialog = null;
			}
			dialogBusy = false;
		}
	}

	protected void doFinishView() {
		final Intent intent = new Intent(getApplicationContext(), BeerList.class);
		startActivity(intent);
		finish();
	}

	/*
	 * Clear the lists and reload from the remote documents
	 */
	private void forceGDocLoad() {
		// Emptied before the reload so parsed entries are not added to old ones.
		if (m_beers != null && !m_beers.isEmpty()) {
			m_beers.clear();
		}
		if (hidden_items != null && !hidden_items.isEmpty()) {
			hidden_items.clear();
		}
		(loadTask = new LoadGDocData()).execute(getString(R.string.gdoc_jurl_producers),
				getString(R.string.gdoc_jurl_beverages));
	}

	private void doGDocRefresh() {
		// A successful cache load skips the network task and goes straight to BeerList.
		if (sess.loadBeerDataCache(m_beers, m_producers)) {
			doFinishView();
		} else {
			forceGDocLoad();
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setDisplayShowHomeEnabled(false);
			actionbar.hide();
		}

		sess = ResourceUtils.initSession(this);

		if (m_beers == null) {
			m_beers = new ArrayList<Beverage>();
		}
		if (m_producers == null) {
			m_producers = new HashMap<String, Producer>();
		}

		setContentView(R.layout.splash);
		context = getApplicationContext();

		// Only read-write external storage counts as ready; read-only does not. Without it the
		// splash finishes and loads nothing.
		if (!readyBeerList()) {
			Toast.makeText(context.getApplicationContext(),
					getString(R.string.beerlist_toast_sdcard_check),
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		m_beers = new ArrayList<Beverage>();
		m_producers = new HashMap<String, Producer>();

		doGDocRefresh();
	}

	public void onDestroy() {
		dismissDialog(true);
		// The task's dialog is separate from m_ProgressDialog and must be dismissed on its own.
		if (loadTask != null && loadTask.dialog != null) {
			loadTask.dialog.dismiss();
		}
		sess.dbFinish();
		super.onDestroy();
	}

	public boolean readyBeerList() {
		boolean res = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			res = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			res = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			res = false;
		}
		return (res);
	}

	public static void setABSBackgroundWorkaround(Context context,
			ActionBar actionbar, int bgID, Shader.TileMode bgRepeatX,
			Shader.TileMode bgRepeatY) {
		// Applies only below Ice Cream Sandwich and with an action bar; tiling needs both modes
		// non-null, and then the resource must be a BitmapDrawable for the cast.
		if (actionbar != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Drawable bg;
			if (bgRepeatX != null && bgRepeatY != null) {
				BitmapDrawable bgd = (BitmapDrawable) context.getResources().getDrawable(bgID);
				bgd.setTileModeXY(bgRepeatX, bgRepeatY);
				bg = bgd;
			} else {
				bg = context.getResources().getDrawable(bgID);
			}
			actionbar.setBackgroundDrawable(bg);
		}
	}

	public static void setThemeActionBarBackground(Context context,
			ActionBar actionbar) {
		// Only sets the theme on the given context; the action bar argument is not used.
		context.setTheme(R.style.AleRaterMain);
	}

	/**
	 * The caller must pass a non-null action bar.
	 */
	public static void showActionBarBG(Context context, ActionBar actionbar) {
		actionbar.show();
	}
}
