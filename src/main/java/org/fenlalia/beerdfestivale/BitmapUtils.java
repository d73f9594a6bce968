/*
 * Loads drawable resources into ImageViews on a background AsyncTask, and links each view's
 * placeholder drawable back to its loading task through a weak reference. Before new work starts
 * for a view, cancelPotentialWork follows that link through getBitmapWorkerTask to skip a
 * duplicate load or to cancel a stale one. When the decode finishes, onPostExecute does the same
 * lookup and sets the bitmap only if the view still points at the same task.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Decodes drawable resources off the UI thread for list rows. Each view shows an AsyncDrawable
 * placeholder that remembers the task loading its image.
 */
public class BitmapUtils {

	/**
	 * The placeholder is an image resource, so its drawable is a BitmapDrawable.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		return ((BitmapDrawable) drawable).getBitmap();
	}

	/**
	 * False when the view's task already loads resId. Otherwise the view's earlier task, if any,
	 * is cancelled and a new one may start.
	 */
	public static boolean cancelPotentialWork(int resId, ImageView imageView) {
		BitmapWorkerTask task = getBitmapWorkerTask(imageView);
		if (task != null) {
			if (task.resId == resId) {
				return false;
			}
			// cancel(true) may interrupt the decode, and AsyncTask then calls onCancelled instead
			// of onPostExecute for this task.
			task.cancel(true);
		}
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			Drawable drawable = imageView.getDrawable();
			// Any other drawable, including a finished bitmap or no drawable at all, means no task
			// is attached to the view.
			if (drawable instanceof AsyncDrawable) {
				return ((AsyncDrawable) drawable).getBitmapWorkerTask();
			}
		}
		return null;
	}

	public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
		/**
		 * Weak, so a pending decode does not keep a closed or recycled view in memory; a cleared
		 * reference reads as null in onPostExecute.
		 */
		private final WeakReference<ImageView> imageViewReference;
		private final Context context;
		/**
		 * Volatile because doInBackground writes it on a worker thread while cancelPotentialWork
		 * reads it on the UI thread; it stays 0 until the task has begun running.
		 */
		private volatile int resId = 0;

		public BitmapWorkerTask(ImageView imageView, Context contextIn) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			context = contextIn;
		}

		@Override
		protected Bitmap doInBackground(Integer... params) {
			resId = params[0];
			return BitmapFactory.decodeResource(context.getResources(), resId);
		}

		/**
		 * The bitmap is set only while the view still shows this task's placeholder, so a
		 * recycled row never gets another producer's logo.
		 */
		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			if (!isCancelled() && bitmap != null && imageView != null
					&& getBitmapWorkerTask(imageView) == this) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	public static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Weak, so the placeholder does not keep a task alive; once the task is collected,
		 * getBitmapWorkerTask returns null as if none were attached.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(task);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}
}
