package org.cyvaro.avigenie.service;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the transit server for the date of its copy of a file with an HTTP HEAD request.
 */
public final class RemoteFileChecker {
	private final URL url;

	public RemoteFileChecker(URL url) {
		this.url = url;
	}

	/**
	 * The server's Last-Modified in milliseconds, or 0 when the answer has no such header.
	 */
	public final long getLastModified() throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		try {
			connection.setRequestMethod("HEAD");
			connection.getResponseCode();
			return connection.getLastModified();
		} finally {
			connection.disconnect();
		}
	}
}
