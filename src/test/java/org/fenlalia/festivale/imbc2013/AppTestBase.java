/*
 * Base class for the screen tests. Before each test it mounts external storage, starts the local
 * feed server and routes AsyncTask work to a paused executor. Tests drive activities with start,
 * select and settle, which run queued background tasks and main-looper messages until no progress
 * dialog is showing. They read list screens back as text through rows and names, switch the
 * shadowed connectivity state with setOnline, and use imageRes to find which drawable resource an
 * ImageView came from.
 */
package org.fenlalia.festivale.imbc2013;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import feeds.FeedServer;

/** Shared set-up for the screen tests: storage mounted, the feed stand-in serving. */
public abstract class AppTestBase {

	/** AsyncTask work runs here, on the test's thread, between turns of the main looper. */
	static PausedExecutorService background;

	@Before
	public void mountStorageAndServeFeed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FeedServer.start();
		// Each test gets a new executor, so tasks queued in one test never run in the next; the
		// field is static so the static helpers can reach it.
		background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Online installs a connected Wi-Fi network, while offline sets no active network at all.
		shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** Runs background tasks and the main looper until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		// After a twenty-second limit the loop throws instead of hanging when the condition never
		// holds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Background work runs first so its results are posted before the looper idles, and
			// work posted along the way is picked up on the next pass.
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts an activity as Android does and waits until its progress dialogs are gone. */
	public static <T extends Activity> T start(Class<T> activity, Intent intent) {
		// setup() takes the activity from creation through resume and makes it visible, as a
		// launch would.
		T res = Robolectric.buildActivity(activity, intent).setup().get();
		settle();
		return res;
	}

	public static void settle() {
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// Only a showing ProgressDialog blocks; other dialogs, such as an alert opened by
				// a test, do not.
				if (d.isShowing() && d instanceof ProgressDialog) return false;
			}
			return true;
		});
	}

	/** Chooses a position on one of the spinners in a list screen's action bar. */
	public static void select(SherlockListActivity list, int spinnerId, int position) {
		Spinner spinner = (Spinner) list.getSupportActionBar().getCustomView().findViewById(spinnerId);
		// Settling afterwards lets any reload started by the selection finish before the caller
		// reads the list.
		spinner.setSelection(position);
		settle();
	}

	/** The names in a list screen's rows, top to bottom. */
	public static List<String> names(SherlockListActivity list) {
		List<String> res = rows(list.getListView());
		// rows always puts " | " after the top text, so the cut keeps just the name on the top
		// line.
		res.replaceAll(r -> r.substring(0, r.indexOf(" | ")));
		return res;
	}

	/** The drawable resource an ImageView shows. */
	public static int imageRes(View image) {
		// Relies on the Robolectric shadow recording the resource id the drawable was loaded from.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	/** The rows of a list as "top | bottom | abv" text, laid out through its adapter. */
	public static List<String> rows(ListView list) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A null convertView builds a fresh row each time, so rows are read from the adapter
			// without laying out the list.
			View v = list.getAdapter().getView(i, null, list);
			// Rows without an ABV view get no third field.
			TextView abv = v.findViewById(R.id.abvtext);
			res.add(((TextView) v.findViewById(R.id.toptext)).getText() + " | "
					+ ((TextView) v.findViewById(R.id.bottomtext)).getText()
					+ (abv != null ? " | " + abv.getText() : ""));
		}
		return res;
	}
}
