package org.cyvaro.avigenie.search;

import java.util.ArrayList;

/**
 * One page of places returned by a places search, with the token of the next page (null = none).
 */
public final class SearchResult {
	public ArrayList places = null;
	public String token = null;
}
