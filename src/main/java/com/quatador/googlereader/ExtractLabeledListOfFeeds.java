package com.quatador.googlereader;

import java.util.ArrayList;

/**
 * Groups the flat feed list into one LabeledListOfFeeds per distinct label, in order of first
 * appearance. Labels are compared with equals, so the match is case-sensitive.
 */
public class ExtractLabeledListOfFeeds {
    public final static String UNCATEGORIZED = "UNCATEGORIZED";
    
    public ArrayList<LabeledListOfFeeds> myLabledListOfFeeds;
    public SimpleListOfFeeds mySimpleListOfFeeds;
    public String error = null;
    
    private String googleSubList = null;
    private String googleUnreadCount = null;
    
    
    public ExtractLabeledListOfFeeds(String sub, String unread) {
    	googleSubList = sub;
    	googleUnreadCount = unread;
    	
    	myLabledListOfFeeds = new ArrayList<LabeledListOfFeeds>();
    	mySimpleListOfFeeds = new SimpleListOfFeeds();

    	ExtractSimpleListOfFeeds eslof = new ExtractSimpleListOfFeeds(googleSubList, googleUnreadCount);
    	
    	if (eslof == null) {
    		error = "Empty list of feeds";
    	} else {
    		error = eslof.error;
    		if (error == null) {

    			// mSimpleListOfFeeds is only set when the parser result was accepted. A null here
    			// means the parse was rejected.
    			mySimpleListOfFeeds = eslof.mSimpleListOfFeeds;
    			if (mySimpleListOfFeeds == null) {
    				error = "Empty list of feeds";
    			} else {
    				/*
    				 * Inserts the feed into the corresponding labeled list. If the
    				 * label does not exist, then the label will be added. 
    				 * Feeds never labeled are collected in a list without a name.
    				 */
    				boolean notFound;

    				for (Feed feed: mySimpleListOfFeeds.feeds) {
    					String fl = feed.getFeedLabel();
    					notFound = true;
    					for (LabeledListOfFeeds llfd : myLabledListOfFeeds ) {
    						notFound = true;
    						// If label exist, then add newFeed to the list 
    						if ((llfd.listName==null && fl==null)|| 
    								(llfd.listName!=null && fl!=null && llfd.listName.equals(fl))) {
    							llfd.addFeed(feed);
    							notFound = false;
    							break;
    						}
    					}
    					//No list for this label yet
    					if (notFound) {
    						// Creates an item for this label
    						LabeledListOfFeeds lf = new LabeledListOfFeeds(fl);
    						lf.addFeed(feed);
    						myLabledListOfFeeds.add(lf);
    					}
    				}
    			}
    		} 
    	} 
}


    public ArrayList<LabeledListOfFeeds> getLabels() {
    	return myLabledListOfFeeds;
    }
    
}
