/*
 * Holds one subscription: title, source URL, unread count, label, source code and optional icon
 * and site URLs. Each setter that takes a URL also rebuilds grFeedUrl by putting GR_PREFIX before
 * it. Some constructors set no URL, so grFeedUrl stays null.
 */
package com.quatador.googlereader;

public class Feed {
	private final int RSS = 0; 
	private final String GR_PREFIX = "http://www.google.com/reader/atom/feed/"; 
	private int newItems = 0;
	private String feedUrl = null;
	private String grFeedUrl = null;
	private String feedIconUrl;
	private String siteUrl;
	
	/*
	 * This is a more 'internal' label, which can be
	 * modified by the user
	 */
	private String feedLabel;
	private int feedSource = 0;
    private String feedTitle;
	
	/**
	 * Leaves both URLs null, so getRawFeedUrl cannot be used on this object until a URL is set.
	 */
	public Feed() {
		newItems = 0;
		feedUrl = null;
		feedLabel = null;
		grFeedUrl = null;
		feedSource = 0;
	}
	
	public Feed(String url) {
		newItems = 0;
		feedUrl = null;
		grFeedUrl = null;
		feedSource = 0;
		setFeedUrl(url);
	}
	
	/**
	 * Sets only the count; both URLs stay null.
	 */
	public Feed(int nI) {
		newItems = 0;
		feedUrl = null;
		grFeedUrl = null;
		feedSource = 0;
		setNumNewItems(nI);
	}


	public Feed(String url, int nI) {
		newItems = 0;
		feedUrl = null;
		grFeedUrl = null;
		feedSource = 0;
		setFeed(url, nI);
	}
	
	public Feed(String ft, String url, int nI, String fL, int fs) {
		newItems = 0;
		feedUrl = null;
		grFeedUrl = null;
		feedSource = 0;
		setFeed(ft, url, nI, fL, fs);
	}
	
	public String getFeedIconUrl() {
		return feedIconUrl;
	}
	
	public String getFeedLabel() {
		return feedLabel;
	}
	
	public int getFeedSource() {
		return feedSource;
	}
	
	public String getFeedTitle() {
		return feedTitle;
	}

	public String getFeedUrl() {
		return feedUrl;
	}
	
	public String getGrFeedUrl() {
		return grFeedUrl;
	}
	
	public int getNumNewItems() {
		return newItems;
	}
	
	public String getRawFeedUrl() {
		return grFeedUrl.replace("http://www.google.com/reader/atom/", "");
	}
	
	public String getSiteUrl() {
		return siteUrl;
	}
	
	public void setFeed (int nI, String fL) {
		newItems = nI;
		feedLabel = fL;
	}
	
 	/**
 	 * Setting the URL through any of these setters rebuilds grFeedUrl; a null URL gives the prefix
 	 * followed by "null".
 	 */
 	public void setFeed (String url, int nI) {
 		newItems = nI;
 		feedUrl = url;
 		grFeedUrl = GR_PREFIX + feedUrl;
	}
	
 	public void setFeed (String url, String fL) {
		feedUrl = url;
 		grFeedUrl = GR_PREFIX + feedUrl;
 		feedLabel = fL;
	}
 	
	public void setFeed(String ft, String url, int nI, String fL, int fs) {
 		newItems = nI;
		feedUrl = url;
 		grFeedUrl = GR_PREFIX + feedUrl;
 		feedLabel = fL;
 		feedSource = fs;
 		feedTitle = ft;
	}

	public void setFeedIconUrl(String fIU) {
		feedIconUrl = fIU;
	}
 
	public void setFeedLabel(String fL) {
		feedLabel = fL;
	}
	
	public void setFeedSource(int fs) {
		feedSource = fs;
	}
	
	public void setFeedTitle(String feedTitle) {
		this.feedTitle = feedTitle;
	}

	public void setFeedUrl(String url) {
		feedUrl = url;
 		grFeedUrl = GR_PREFIX + feedUrl;
	}
	
	public void setNumNewItems(int nI) {
		newItems = nI;
	}
	
	public void setSiteUrl(String sU) {
		siteUrl = sU;
	}
}
