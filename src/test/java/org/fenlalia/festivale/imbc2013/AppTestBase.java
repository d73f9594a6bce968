package org.fenlalia.festivale.imbc2013;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;

import feeds.FeedServer;

/** Shared set-up for the screen tests: storage mounted, the feed stand-in serving. */
public abstract class AppTestBase {

	@Before
	public void mountStorageAndServeFeed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FeedServer.start();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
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

	/** The rows of a list as "top | bottom | abv" text, laid out through its adapter. */
	public static List<String> rows(ListView list) {
		List<String> res = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView abv = v.findViewById(R.id.abvtext);
			res.add(((TextView) v.findViewById(R.id.toptext)).getText() + " | "
					+ ((TextView) v.findViewById(R.id.bottomtext)).getText()
					+ (abv != null ? " | " + abv.getText() : ""));
		}
		return res;
	}
}
