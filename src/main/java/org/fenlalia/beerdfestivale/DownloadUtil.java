/*
 * Downloads a URL with HTTP GET into a local file and reports whether the copy finished, and
 * checks whether the device has an active network. LoadFile gets its stream from
 * OpenHttpConnection and turns every failure into a false result.
 */
package org.fenlalia.beerdfestivale;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class DownloadUtil {
	private static final String TAG = "DownloadUtil";
	private static final boolean DEBUGOUT = false;

	public static boolean LoadFile(String URL, String dest) {
		boolean res = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			// A non-200 response yields a null stream. The read then fails and, like any other
			// error, makes this return false; the streams are closed either way.
			in = OpenHttpConnection(URL);
			// The destination is created or truncated before any byte is read, so a failed
			// download can leave an empty or partial file.
			out = new FileOutputStream(dest);
			byte[] data = new byte[1024];
			int count;
			while ((count = in.read(data)) != -1) {
				out.write(data, 0, count);
			}
			out.flush();
			out.close();
			in.close();
			res = true;
		} catch (IOException e) {
		} catch (Exception e) {
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
		return res;
	}

	/**
	 * Returns null for any response other than 200 and on any error after the connection object
	 * exists, such as a non-HTTP URL failing the cast. A malformed URL or a failing openConnection
	 * throws IOException.
	 */
	public static InputStream OpenHttpConnection(String strURL)
			throws IOException {
		InputStream inputStream = null;
		URL url = new URL(strURL);
		URLConnection conn = url.openConnection();
		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setRequestMethod(BaseUtil.STR_GET);
			httpConn.connect();
			if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				inputStream = httpConn.getInputStream();
			}
		} catch (Exception ex) {
		}
		return inputStream;
	}

	public static boolean isNetworkAvailable(final Context c) {
		ConnectivityManager connectivityManager = (ConnectivityManager) c
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// True whenever an active network entry exists, whatever its connection state.
		return activeNetworkInfo != null;
	}

}
