package org.cyvaro.avigenie.activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import org.cyvaro.avigenie.SuperLoc;
import org.cyvaro.avigenie.poi.Favorite;
import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.LandmarkType;
import org.cyvaro.avigenie.poi.Place;

/**
 * The saved favorites: the SQLite database "landmarks" with one table of the same name. A row is
 * a favorite (type FAVORITE: the user's name and the original name) or a saved place (type POI,
 * with the reference of the places service). The row id is the landmark's id.
 */
public final class FavoritesStore extends SQLiteOpenHelper {

	/** Name of the database file and of its table */
	static final String NAME = "landmarks";

	/** Number of rows in the recent destinations */
	static final int RECENT_DESTINATIONS = 10;

	private SQLiteDatabase db = null;

	/**
	 * Constructor
	 *
	 * @param context
	 */
	public FavoritesStore(Context context) {
		super(context.getApplicationContext(), NAME, null, 1);
	}

	/** {@inheritDoc} */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, name TEXT, "
				+ "original_name TEXT, lat REAL, lon REAL, accuracy REAL, reference TEXT)");
	}

	/** {@inheritDoc} */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Open the database
	 */
	public final void open() {
		db = getWritableDatabase();
	}

	/** {@inheritDoc} */
	@Override
	public final synchronized void close() {
		db = null;
		super.close();
	}

	/**
	 * Number of saved landmarks
	 *
	 * @return the count
	 */
	public final int count() {
		return (int) DatabaseUtils.queryNumEntries(db, NAME);
	}

	/**
	 * The ids of all saved landmarks (column _id)
	 *
	 * @return a cursor to close after use
	 */
	public final Cursor query() {
		return db.query(NAME, new String[]{"_id"}, null, null, null, null, "_id");
	}

	/**
	 * Read one landmark
	 *
	 * @param id row id
	 * @return a Favorite or a Place, null when there is no such row
	 */
	public final Landmark get(long id) {
		Landmark landmark = null;
		Cursor cursor = db.query(NAME, null, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
		if (cursor.moveToFirst()) {
			String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
			double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
			double lon = cursor.getDouble(cursor.getColumnIndexOrThrow("lon"));
			if (LandmarkType.FAVORITE.name().equals(cursor.getString(cursor.getColumnIndexOrThrow("type")))) {
				landmark = new Favorite(String.valueOf(id), name,
						cursor.getString(cursor.getColumnIndexOrThrow("original_name")), lat, lon,
						cursor.getFloat(cursor.getColumnIndexOrThrow("accuracy")));
			} else {
				Place place = new Place(name, lat, lon);
				place.setId(String.valueOf(id));
				place.setReference(cursor.getString(cursor.getColumnIndexOrThrow("reference")));
				landmark = place;
			}
		}
		cursor.close();
		return landmark;
	}

	/**
	 * Save a landmark: a Favorite with its original name and accuracy, any other landmark as a
	 * place with its reference
	 *
	 * @param landmark
	 * @return the new row id, -1 on error
	 */
	public final long add(Landmark landmark) {
		ContentValues values = new ContentValues();
		values.put("name", landmark.getName());
		values.put("lat", landmark.getLatitude());
		values.put("lon", landmark.getLongitude());
		if (landmark instanceof Favorite) {
			Favorite favorite = (Favorite) landmark;
			values.put("type", LandmarkType.FAVORITE.name());
			values.put("original_name", favorite.getOriginalName());
			values.put("accuracy", favorite.getAccuracy());
		} else {
			values.put("type", LandmarkType.POI.name());
			if (landmark instanceof Place) {
				values.put("reference", ((Place) landmark).getReference());
			}
		}
		return db.insert(NAME, null, values);
	}

	/**
	 * Give a landmark a new name
	 *
	 * @param id row id
	 * @param name the new name
	 */
	public final void rename(String id, String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		db.update(NAME, values, "_id = ?", new String[]{id});
	}

	/**
	 * Store the position of a landmark
	 *
	 * @param id row id
	 * @param landmark holds the new latitude and longitude
	 */
	public final void update(String id, Landmark landmark) {
		ContentValues values = new ContentValues();
		values.put("lat", landmark.getLatitude());
		values.put("lon", landmark.getLongitude());
		db.update(NAME, values, "_id = ?", new String[]{id});
	}

	/**
	 * Delete a landmark
	 *
	 * @param id row id
	 */
	public final void remove(String id) {
		db.delete(NAME, "_id = ?", new String[]{id});
	}

	/**
	 * The newest saved landmarks, newest first
	 *
	 * @return SuperLoc list: tag = name, label = original (place) name
	 */
	public final ArrayList getRecentDestinations() {
		ArrayList list = new ArrayList();
		Cursor cursor = db.query(NAME, null, null, null, null, null, "_id DESC", String.valueOf(RECENT_DESTINATIONS));
		while (cursor.moveToNext()) {
			SuperLoc location = new SuperLoc("", cursor.getString(cursor.getColumnIndexOrThrow("name")));
			location.setLatitude(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
			location.setLongitude(cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
			location.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("original_name")));
			list.add(location);
		}
		cursor.close();
		return list;
	}
}
