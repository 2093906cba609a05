/*
 * Loads an ImageView's image from the URL stored as its tag, on a background thread. The image is
 * cached as a file in a "prirelix" folder on external storage and is downloaded only when that
 * file is missing or empty. The bitmap is then decoded from the file. onPostExecute puts it into
 * the view on the UI thread and makes the view visible.
 */
package ru.prirelix.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadBitmapTask extends AsyncTask<ImageView, Void, Bitmap> {

	/**
	 * Set in doInBackground and read in onPostExecute, so each task instance serves a single view.
	 */
	ImageView imageView = null;

	private Bitmap DownloadBitmap(String stringUrl) {
		Bitmap bitmap = null;
		URL url = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null, dataStream = null;
		FileOutputStream outputStream = null;
		File partialFile = null;

		try {

			File avatarDir = Environment.getExternalStorageDirectory();

			avatarDir = new File(avatarDir, "prirelix");
			avatarDir.mkdirs();

			if (avatarDir.isDirectory()) {
				String[] chunks = stringUrl.split("/");
				// The cache name joins the last two URL path segments, so
				// ".../avatars/12/photo.jpg" becomes "12photo.jpg". A URL with fewer than two
				// segments throws, the exception is logged, and the result is null.
				String fileName = chunks[chunks.length - 2]
						+ chunks[chunks.length - 1];
				File file = new File(avatarDir, fileName);
				if (!file.exists() || file.length() == 0) {
					url = new URL(stringUrl);
					connection = (HttpURLConnection) url.openConnection();
					connection.setUseCaches(true);

					inputStream = connection.getInputStream();
	
					// Points at the file while it is being written, so the finally block deletes
					// an incompletely copied file instead of leaving it to be decoded later.
					partialFile = file;
					outputStream = new FileOutputStream(file);
					dataStream = new BufferedInputStream(inputStream, 5 * 1024);
	
					int readBytes = 0;
					byte[] buffer = new byte[5 * 1024];
					do {
						readBytes = dataStream.read(buffer);
						if (readBytes == -1) {
							break;
						}
						outputStream.write(buffer, 0, readBytes);
					} while (true);
	
					outputStream.flush();
					outputStream.close();
					// Cleared only after the copy has been flushed and closed, which keeps the
					// finished file.
					partialFile = null;
	
					dataStream.close();
				}
				bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
			}

		} catch (Exception ex) {
			// Any failure, including a decode problem, leads to a null return, which leaves the
			// view unchanged.
			Log.w("", "Error while retrieving bitmap from " + stringUrl, ex);
		} finally {
			closeQuietly(outputStream);
			closeQuietly(dataStream);
			closeQuietly(inputStream);
			if (partialFile != null) {
				partialFile.delete();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}

		return bitmap;
	}

	/**
	 * Used in finally to close streams that may already be closed, without letting a close error
	 * escape.
	 */
	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	@Override
	protected Bitmap doInBackground(ImageView... params) {
		imageView = params[0];
		// The tag must be the URL String; any other tag type throws a ClassCastException here.
		return DownloadBitmap((String) imageView.getTag());
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result != null) {
			imageView.setImageBitmap(result);
			imageView.setVisibility(View.VISIBLE);
		}
	}
}
