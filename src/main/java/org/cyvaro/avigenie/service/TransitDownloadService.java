package org.cyvaro.avigenie.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one transit database (extras directory, url and filename) into the data directory
 * through a temporary file, then tells the nearby transit lookup with the local broadcast
 * ACTION_TRANSIT_DOWNLOAD_COMPLETE. On an error the existing file is kept and nothing is sent.
 */
public class TransitDownloadService extends IntentService {

	public TransitDownloadService() {
		super("TransitDownloadService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String directory = intent.getStringExtra("directory");
		String url = intent.getStringExtra("url");
		String filename = intent.getStringExtra("filename");

		new File(directory).mkdirs();
		File temporary = new File(directory, filename + ".part");
		try {
			HttpURLConnection connection = (HttpURLConnection)new URL(url + filename).openConnection();
			try {
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(temporary);
				try {
					byte[] buffer = new byte[8192];
					int count;
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			if (!temporary.renameTo(new File(directory, filename))) {
				throw new IOException("cannot rename " + temporary);
			}
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_TRANSIT_DOWNLOAD_COMPLETE"));
		} catch (IOException e) {
			e.printStackTrace();
			temporary.delete();
		}
	}
}
