/*
 * Checks on its own thread whether the server has a newer copy of one transit database file, and
 * if so hands the download to a service. The file checked is the base URL followed by the
 * filename.
 */
package org.cyvaro.avigenie.transit;

import android.content.Intent;

import java.io.File;
import java.net.URL;

import org.cyvaro.avigenie.service.RemoteFileChecker;
import org.cyvaro.avigenie.service.TransitDownloadService;

final class DatabaseUpdater extends Thread {
	private final String filename;
	final TransitDatabase database;
	private final String url;
	
	DatabaseUpdater(TransitDatabase database, String filename, String url) {
		this.database = database;
		this.filename = filename;
		this.url = url;
	}

	@Override
	public final void run() {
		File databaseFile = new File(database.dataDirectory, filename);
		try {
			RemoteFileChecker fileChecker = new RemoteFileChecker(new URL(url + filename));
			// Downloads only when the remote copy is more than two hours (7,200,000 ms) newer than
			// the local file. A missing local file reports 0, so practically any remote timestamp
			// qualifies.
			if (fileChecker.getLastModified() > (databaseFile.lastModified() + (60 * 60 * 1000 * 2))) {
				Intent intent = new Intent(database.context, TransitDownloadService.class);
				// The service receives the directory, the base URL and the filename as separate
				// extras.
				intent.putExtra("directory", database.dataDirectory);
				intent.putExtra("url", url);
				intent.putExtra("filename", filename);
				database.context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// If there's an exception then we'll use the existing database, if any.
		}		
	}
}
