package org.cyvaro.avigenie.transit;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.SystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.cyvaro.avigenie.AVIGenieApplication;
import org.cyvaro.nearbyonline.R;

import stubs.StubServer;
import stubs.TransitFiles;

/** Test support: transit databases built from stubs/transit.sql, the file server and the clock. */
public final class TransitFixture {
	public static final double LAT = 40.0, LON = -75.0;

	public final AVIGenieApplication app;
	public final File data;
	public final File served;
	public final StubServer server;

	/** Starts the stand-in server with the transit files of a new folder and points the app at it. */
	public TransitFixture(AVIGenieApplication app) throws Exception {
		this.app = app;
		data = new File(app.getDataPath());
		data.mkdirs();
		served = Files.createTempDirectory("transit").toFile();
		server = StubServer.start();
		server.serve("/transit/", new TransitFiles(served));
		app.getPrefs().edit().putString(app.getString(R.string.settings_key_transit_url), server.baseUrl() + "transit/").commit();
	}

	/** A system database valid from today-startDays to today+endDays. */
	public File system(File dir, String name, int startDays, int endDays) {
		File file = new File(dir, name + ".db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		try {
			String sql = new String(Files.readAllBytes(Paths.get("stubs/transit.sql")), StandardCharsets.UTF_8);
			for (String statement : sql.replaceAll("(?m)^--.*$", "").split(";")) {
				if (statement.trim().isEmpty()) continue;
				if (statement.contains("?")) {
					db.execSQL(statement, new Object[] { LocalDate.now().plusDays(startDays).toString(), LocalDate.now().plusDays(endDays).toString() });
				} else {
					db.execSQL(statement);
				}
			}
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		} finally {
			db.close();
		}
		return file;
	}

	/** transit.db listing the given systems: rows of {filename, lat, lon}. */
	public File index(File dir, Object[]... systems) {
		File file = new File(dir, "transit.db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE metroplexes(metroplex_id INTEGER, lat REAL, lon REAL, filename TEXT)");
		for (int i = 0; i < systems.length; i++) {
			db.execSQL("INSERT INTO metroplexes VALUES (?, ?, ?, ?)", new Object[] { i + 1, systems[i][1], systems[i][2], systems[i][0] });
		}
		db.close();
		return file;
	}

	public static Location at(double lat, double lon) {
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	/**
	 * Sets the clock the app's android.text.format.Time reads to hour:minute tomorrow. That clock
	 * never goes back, so the calls of one test come in the order of their times.
	 */
	public static LocalDateTime clock(int hour, int minute) {
		LocalDateTime t = LocalDate.now().plusDays(1).atTime(hour, minute);
		SystemClock.setCurrentTimeMillis(t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
		return t;
	}

	public void close() {
		app.getTransitManager().close();
		server.stop();
	}
}
