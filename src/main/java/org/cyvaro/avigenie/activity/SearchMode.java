package org.cyvaro.avigenie.activity;

/**
 * The kind of the last map search: nearby places by radius, or places by keyword.
 */
enum SearchMode {
	PLACES,
	PLACESKW
}
