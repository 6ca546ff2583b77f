/*
 * STAND-IN (test support, not part of the app): the transit file server. Mounted on StubServer with
 * serve("/transit/", new TransitFiles(dir)), it answers HEAD and GET of /transit/<name> (transit.db
 * and the systems' <filename>.db) from the files in dir, with Last-Modified set from each file's
 * modification time. A missing file is 404. The databases are built by the tests from
 * stubs/transit.sql, not kept as binaries.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class TransitFiles implements HttpHandler {
	private final File directory;

	public TransitFiles(File directory) {
		this.directory = directory;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		File file = new File(directory, name);
		String method = exchange.getRequestMethod();
		try {
			if (name.isEmpty() || !file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			if (!method.equals("GET") && !method.equals("HEAD")) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			if (method.equals("HEAD")) {
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} finally {
			exchange.close();
		}
	}
}
