/*
 * Turns the raw subscription-list and unread-count strings into a SimpleListOfFeeds using
 * GoogleReaderListAndCountParser. The constructor does all the work, leaving the outcome in the
 * public mSimpleListOfFeeds and error fields. When parsing reports any error other than the one
 * accepted response text, mSimpleListOfFeeds stays null.
 */
package com.quatador.googlereader;

import com.quatador.google.api.GoogleReaderListAndCountParser;
import com.quatador.google.api.GoogleReaderSubscriptionItem;

import java.util.List;

public class ExtractSimpleListOfFeeds {
    private final int FEED_SOURCE_GOOGLE_READER = 2;
    public SimpleListOfFeeds mSimpleListOfFeeds;
    public String error;
    
    private String googleSubList = null;
    private String googleUnreadCount = null;
    

    ExtractSimpleListOfFeeds(String sub, String unread) {
    	googleSubList = sub;
    	googleUnreadCount = unread;
    	error = null;
    	gSubscriptionList();
    }


    private SimpleListOfFeeds gSubscriptionList() {
    	SimpleListOfFeeds gsl = new SimpleListOfFeeds();
        Feed tmpFeed;
        int unreadCount;

        GoogleReaderListAndCountParser newParser = new GoogleReaderListAndCountParser("",googleSubList,googleUnreadCount);

        List<GoogleReaderSubscriptionItem> rawSubs = newParser.parse();
        error = newParser.error;
        // Parsing also goes ahead when the error is exactly this response text, so those results
        // are kept while error stays set.
        if(error==null || newParser.error.equals("<object><boolean name=\"denied\">true</boolean><list name=\"unreadcounts\"/></object>")){
	        for (int i = 0; i < rawSubs.size(); i++)
	        {
	        	// A subscription with no count is taken as zero unread; any other count must be
	        	// numeric, or parseInt throws NumberFormatException.
	        	if (rawSubs.get(i).getCount() == null) {
	        		unreadCount = 0;
	        	} else {
	        		unreadCount = Integer.parseInt(rawSubs.get(i).getCount());
	        	}
	        	// Each feed is tagged with source 2 for Google Reader and keeps the label the
	        	// parser returned, which may be null.
	        	tmpFeed = new Feed(rawSubs.get(i).getFeedTitle(), rawSubs.get(i).getFeedUrl(), unreadCount, rawSubs.get(i).getLabel(), FEED_SOURCE_GOOGLE_READER);
	        	gsl.addFeed(tmpFeed);
	   		}        
	        
	        mSimpleListOfFeeds = gsl;
	        return gsl;
        }
        return null;
    }
}
