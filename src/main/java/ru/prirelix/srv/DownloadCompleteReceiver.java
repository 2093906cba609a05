/*
 * Handles DownloadManager completion broadcasts. It looks up the finished download by id, renames
 * the file to its title by copying it next to itself, and measures time and speed for analytics
 * and logging. It then tells the app through a local FILE_DOWNLOADED broadcast. Four fixed titles
 * mark default content, which switches the analytics event names and suppresses the
 * background-download event. copy and remove do the file work, and the cursor is closed in the
 * finally block.
 */
package ru.prirelix.srv;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.prirelix.enu.BroadcastEvent;
import ru.prirelix.enu.LogLevel;
import ru.prirelix.util.LogUtils;
import ru.prirelix.util.NetworkUtils;
import ru.prirelix.util.StringUtils;
import ru.prirelix.util.Utils;

public class DownloadCompleteReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// A missing id defaults to 0; when the query finds no row, nothing is broadcast.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);			
			LogUtils.d(AlarmService.class.getName(), "onReceive: downloadId = " + downloadId);
			
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(downloadId);
			DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor c = dm.query(query);
			
			try {
			if (c.moveToFirst()) {
				
				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
				// Stays -1 unless a reason is read below; -1 means no reason extra is added to the
				// broadcast.
				int reason = -1;
				
				Map<String, String> params = new HashMap<String, String>();
				
				String title = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));
				
				boolean bDefaultRobotFilter = false;				
				if ("ringtone.mp3".equals(title) || "cover.png".equals(title) || "default_audio.mp3".equals(title) || "icon.png".equals(title)) {
					bDefaultRobotFilter = true;
				}					
				
				// The braces differ from the indentation: this if covers everything down to the
				// else that sends reason 77, so the inner else below handles a successful download
				// with an empty local URI.
				if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
					String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					
					if (StringUtils.isNotEmpty(localUri)) {
						Uri uri = Uri.parse(localUri);
						localUri = uri.getPath();
						
						String endExt = ".downloading";
						
						// Strips the temporary suffix by length, e.g. /dir/a.mp3.downloading
						// becomes /dir/a.mp3; the title, when present, then replaces the file
						// name, giving /dir/ plus the title.
						String finalPath =  (localUri != null) ? localUri.substring(0, localUri.length() - endExt.length()) : null;
						
						if (StringUtils.isNotEmpty(title) && finalPath != null) {
							finalPath = finalPath.substring(0, finalPath.lastIndexOf("/") + 1) + title;
						}
						
						// the description holds the download start time in milliseconds
						String dateStart = c.getString(c.getColumnIndex(DownloadManager.COLUMN_DESCRIPTION));
						int totalSizeB = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						// Integer kilobytes, truncated: 2,500,000 bytes gives 2441.
						int totalSize = totalSizeB/1024;
						
						try {
							long start = Long.parseLong(dateStart);							
							// The cast applies to the millisecond difference before dividing. A
							// download finishing within one second gives 0 here, and dividing by
							// it throws ArithmeticException, which the catch below absorbs, so no
							// timing is reported.
							int timeSec = (int) (new Date().getTime()-start)/1000;
							int speed = totalSize/timeSec;
							
							Map<String, String> flurryParams = new HashMap<String, String>();
							flurryParams.put("time", Integer.toString(timeSec));
							flurryParams.put("size", Integer.toString(totalSize*1024));
							flurryParams.put("speed", Integer.toString(totalSizeB/timeSec));
							flurryParams.put("filename", title);
							Utils.flurryLogEvent(context, bDefaultRobotFilter ? 
									"lrobots_start_content_download_info" : "lrobots_content_download_info", flurryParams);
							
							params.put("download time (s)", Integer.toString(timeSec));
							LogUtils.d(AlarmService.class.getName(), "download time (s) " + timeSec);
							params.put("download speed (kB/s)", Integer.toString(speed));
							LogUtils.d(AlarmService.class.getName(), "download speed (kB/s) " + speed);
							
							// Only files above 15 kB are logged to BackgroundService, as
							// comma-separated speed, size, time and connection type.
							if (totalSize > 15) {							
								String msg = speed + "," + totalSize + "," + timeSec + "," + NetworkUtils.getConnectionType(context);								
								BackgroundService.log(context, LogLevel.INFO, "connection_speed", msg);
								LogUtils.d(AlarmService.class.getName(), "log connection speed: " + msg);						
							}
							
						} catch (Exception e) {
							LogUtils.e(AlarmService.class.getName(), e);
						}
						
						params.put("download size (kB)", Integer.toString(totalSize));						
						LogUtils.d(AlarmService.class.getName(), "download size (kB) " + totalSize);
											
						LogUtils.d(AlarmService.class.getName(), "success: localUri = " + localUri + ", finalUri = " + finalPath);
						
						// The downloaded file is removed in finally, so the temporary file goes
						// even when copying fails.
						if (finalPath != null) {
							try {
								copy(localUri, finalPath);
							} catch (IOException e) {
								LogUtils.e(AlarmService.class.getName(), e);
							} finally {
								remove(localUri);
							}	
													
						} else {
							remove(localUri);
							
						}						
						
					} else {					
						// Only reached for a successful status with no local URI; the reason is
						// read so the broadcast can carry it.
						reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						LogUtils.d(AlarmService.class.getName(), "not success: status = " + c.getInt(columnIndex) + ", reason = " + reason);					
					}
					
					Intent i = new Intent(BroadcastEvent.FILE_DOWNLOADED.getAction());
					// Within this branch the status is successful, so value is true.
					i.putExtra("value", DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex));
					
					if (-1 != reason) {
						i.putExtra("reason", reason);
						
						// Running out of space triggers a clear of the audio cache.
						if (reason == DownloadManager.ERROR_INSUFFICIENT_SPACE) {
							new AlarmService(context).clearAudioCache();
						}
						
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("reason", Integer.toString(reason));
						Utils.flurryLogEvent(context, bDefaultRobotFilter ? 
								"lrobots_start_content_download_error" : "lrobots_content_download_error", flurryParams);
					}
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
					
					params.put("success", DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex) ? "yes" : "no");
					params.put("connection type", NetworkUtils.getConnectionType(context));
					
					if (!bDefaultRobotFilter) {
						Utils.flurryLogEvent(context, "lrobots_content_download_in_background", params);
					}
										
				} else {					
					// A non-successful status: value is false and the fixed reason 77 is sent
					// instead of the cursor's reason; no analytics event is logged.
					Intent i = new Intent(BroadcastEvent.FILE_DOWNLOADED.getAction());
					i.putExtra("value", DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex));
					i.putExtra("reason", 77);
					
					LocalBroadcastManager.getInstance(context).sendBroadcast(i);
				}				
			}			
			} finally {
				c.close();
			}
		}
	}
	
	/**
	 * Overwrites the destination by deleting it first, copies in 1 KB chunks, and closes both
	 * streams even on error. It deletes the source only after a complete copy.
	 */
	private void copy (String from, String to) throws IOException {
		LogUtils.d(AlarmService.class.getName(), "copy: src = " + from + ", dst = " + to);
		remove(to);
		InputStream in = new FileInputStream(new File(from));
		OutputStream out = null;
		try {
			out = new FileOutputStream(new File(to));
			byte[] buf = new byte[1024];
			int len;
			
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} finally {
			try {
				in.close();
			} finally {
				if (out != null) {
					out.close();
				}
			}
		}
		
		remove(from);
	}
	
	/**
	 * A missing file is ignored; a failed delete is logged, not thrown.
	 */
	private void remove (String path) {
		File f = new File(path);
		
		if (f.exists()) {
			LogUtils.d(AlarmService.class.getName(), "removing file: " + path);
			if (!f.delete()) {
				LogUtils.d(AlarmService.class.getName(), "remove failed");
			}
		}
	}
}
