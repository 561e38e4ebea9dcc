/*
 * Groups feeds under one label name, which may be null, and keeps a running total of their unread
 * counts.
 */
package com.quatador.googlereader;

import java.util.ArrayList;

public class LabeledListOfFeeds {
	public ArrayList<Feed> feedUrls;
	/*
	 * This is a more 'internal' label, which can be
	 * modified by the user.
	 */
	public String listName;
    public int numNewItems;


	public LabeledListOfFeeds () {
		feedUrls = new ArrayList<Feed>();
		listName = null;
		numNewItems = 0;
	}
	
	public LabeledListOfFeeds(String name) {
		createNewList(name);
	}

	
	/**
	 * The total is updated only here, so feeds added straight to the public feedUrls list are not
	 * counted, and a feed added twice is counted twice.
	 */
	public void addFeed(Feed newFeed) {
		feedUrls.add(newFeed);
		numNewItems += newFeed.getNumNewItems();
	}
	
	
	/**
	 * Replaces the feed list and zeroes the total, dropping any feeds added before.
	 */
	public void createNewList(String name) {
		feedUrls = new ArrayList<Feed>();
		listName = name;
		numNewItems = 0;
	}
    
	
	public ArrayList<Feed> getFeedUrls() {
		return feedUrls;
	}
    
	
	public String getListName() {
		return listName;
	}
    
    
    public int getNumNewItems() {
    	return numNewItems;
    }
}
