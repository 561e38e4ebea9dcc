/*
 * Keeps Feed objects in insertion order; getFeedUrls returns the same list, not a copy.
 */
package com.quatador.googlereader;

import java.util.ArrayList;

public class SimpleListOfFeeds {
	// a list that stores Google Reader feeds

	public ArrayList<Feed> feeds;

	public SimpleListOfFeeds() {
		feeds = new ArrayList<Feed>();
	}

	public void addFeed(Feed newFeed) {
		feeds.add(newFeed);
	}

	public ArrayList<Feed> getFeedUrls() {
		return feeds;
	}
	
	public void removeFeed(Feed unSubbedFeed) {
		// Removes only the first element that is equal to the argument, and does nothing when
		// there is none.
		feeds.remove(unSubbedFeed);
	}
}
