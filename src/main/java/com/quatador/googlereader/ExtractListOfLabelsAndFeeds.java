package com.quatador.googlereader;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the lists of labels and feeds for display.
 */

public class ExtractListOfLabelsAndFeeds 
{
	protected Context ctx;
	protected View view;
	
    public List<Map<String, String>> mySubcriptionsList;
    public List<List<Map<String, String>>> listOfFeedsOfLabel;
    protected ProgressDialog pDialog;   
    private final String googleSubList;
    private final String googleUnreadCount;
    public String error;
    
	public ExtractLabeledListOfFeeds mySubscriptions;    
    
    /**
     * Does all extraction in the constructor. Afterwards error is null or a message, and the two
     * public lists are parallel: entry i of mySubcriptionsList belongs to child list i.
     */
    public ExtractListOfLabelsAndFeeds(String sub, String unread)
    {
    	googleSubList = sub;
    	googleUnreadCount = unread;
    	error = null;
    	extractLists();
    }

    protected void extractLists()
    {
    	mySubcriptionsList = new ArrayList<Map<String, String>>();
    	//put all the potential nested Lists into a List
    	listOfFeedsOfLabel = new ArrayList<List<Map<String, String>>>();
    	mySubscriptions = new ExtractLabeledListOfFeeds(googleSubList, googleUnreadCount);
    	error = mySubscriptions.error;
    	
    	if (error == null) {
    		if (mySubscriptions != null) {
    			ArrayList<LabeledListOfFeeds> titles = new ArrayList<LabeledListOfFeeds>(mySubscriptions.getLabels().size());
    			//copy the labeled lists
    			for (int i = 0; i < mySubscriptions.getLabels().size(); i++)
    			{
    				titles.add(mySubscriptions.getLabels().get(i));
    			}
    			// With no labeled lists at all, both lists stay empty and error is set.
    			if (titles.size() == 0) {
    				error = "No news feeds"; 
    				return;
    			}
    			
    			// Each label adds a map with "name" and "number" to mySubcriptionsList and one
    			// child list at the same index.
    			for (LabeledListOfFeeds c : titles) {
    				Map<String, String> labelMap = new HashMap<String, String>();
    				labelMap.put("name", c.getListName() );
    				labelMap.put("number", String.valueOf(c.getNumNewItems()));

    				// Filling the child with the feeds in the parent list
    				List<Map<String, String>> childList = new ArrayList<Map<String, String>>();

    				// If the list has no name no entry "All in folder" will be added
    				if (!(c.getListName() == null || c.getListName().equals(""))) {
    					// Creating an option to see all news within this folder
    					Map<String, String> feedMap = new HashMap<String, String>();
    					feedMap.put("name", "All in folder");
    					feedMap.put("number", String.valueOf(c.getNumNewItems()));
    					childList.add(feedMap);
    				}
    				// The list of single feeds in the list
    				for (Feed f : c.getFeedUrls()) 
    				{
    					Map<String, String> feedMap = new HashMap<String, String>();
    					String tmpFeed = f.getFeedTitle();
    					feedMap.put("feedTitleComplete", tmpFeed);
    					// Only the shown name is cut to 25 characters. A 40-character title keeps
    					// its first 25 under "name" and all 40 under "feedTitleComplete".
    					if (tmpFeed.length() > 25)
    						tmpFeed = tmpFeed.substring(0, 25);
                    
    					feedMap.put("name", tmpFeed);
    					feedMap.put("number", String.valueOf(f.getNumNewItems()));
    					feedMap.put("feedUrl", f.getFeedUrl());
    					childList.add(feedMap);
    				}
    				// Named lists are appended. The unnamed list goes to index 0 so the move below
    				// can find it.
    				if (!(c.getListName() == null || c.getListName().equals(""))) {
    					mySubcriptionsList.add(labelMap);
    					listOfFeedsOfLabel.add(childList);
    				} else {
    					//force it to go into the first position
    					mySubcriptionsList.add(0, labelMap);
    					listOfFeedsOfLabel.add(0, childList);
    				}
    			}
    			//Moving the uncategorized feeds to the end in both lists
    			//keeps the positions in mySubsriptionsList and listOfFeedsOfLabel equivalent
    			mySubcriptionsList.add(mySubcriptionsList.remove(0));
    			listOfFeedsOfLabel.add(listOfFeedsOfLabel.remove(0));
    			error = null;    		
    		} else {
    			error = "Empty list of feeds";
    		}
    	}
    }
}
