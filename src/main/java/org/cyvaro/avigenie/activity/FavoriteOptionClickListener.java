package org.cyvaro.avigenie.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;

import org.cyvaro.avigenie.poi.Landmark;
import org.cyvaro.avigenie.poi.Place;
import org.cyvaro.nearbyonline.R;

final class FavoriteOptionClickListener implements DialogInterface.OnClickListener {
	private final Landmark place;
	final FavoriteOptionsTask task;
	
	FavoriteOptionClickListener(FavoriteOptionsTask task, Landmark place) {
		this.task  = task;
		this.place = place;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// which is the row in the dialog. It is mapped back through optionCodes to the option
		// code.
		switch (task.optionCodes.get(which)) {
		case 1:
			FavoritesActivity.showRenameDialog(task.activity, place);
			break;
		case 2:
			// Removes the entry and shows what remains
			task.activity.store.remove(place.getId());
				
			// An empty favorites list is replaced by a one-entry message list.
			if (task.activity.store.count() > 0)
				task.activity.showFavorites(task.activity.store);
			else 
				task.activity.showLandmarks(FavoritesActivity.createMessageList(task.activity.getString(R.string.favorite_no_results)));
			break;
		case 10:
			// Asks Google Places to delete the place by its reference
			FavoritesActivity.deleteFromGooglePlaces(task.activity, ((Place) place).getReference());
			break;
		case 11:
			// Remembers the landmark and shows the confirmation dialog
			task.activity.moveTarget = place;
			// The landmark is stored before the dialog, because the confirm listener calls
			// moveToCurrentLocation without a landmark.
			task.activity.showDialog(task.activity.moveDialogId);
			break;
		case 9:
			// Displays options for the landmark features for publishing the favorite
			String[] typeCodes  = task.activity.getResources().getStringArray(R.array.google_places_types);
			String[] typeLabels = task.activity.getResources().getStringArray(R.array.google_places_types_translated);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(task.activity);
			// Translated labels are shown, and the untranslated array is picked by the same index.
			// Both arrays need the same order and length.
			builder.setItems(typeLabels, new FavoritePlaceTypeClickListener(this, place, typeCodes));
			builder.setTitle(task.activity.getString(R.string.dlg_title_publish_places_types));
			builder.show();
			break;
		default: 
			// All codes without a case here go to handleOption.
			task.activity.handleOption(task.optionCodes.get(which), place);
			break;
		}
	}	
}
