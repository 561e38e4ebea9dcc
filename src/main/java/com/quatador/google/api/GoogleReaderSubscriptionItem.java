/*
 * One row of the subscription list: a feed's title and URL, its unread count as text, and the
 * single label it is listed under. A feed with two labels becomes two items.
 */
package com.quatador.google.api;

/**
 * One subscription under one label, with its unread count (null when the server sent none).
 */
public class GoogleReaderSubscriptionItem {
	private final String feedTitle;
	private final String feedUrl;
	private final String count;
	private final String label;

	public GoogleReaderSubscriptionItem(String feedTitle, String feedUrl, String count, String label) {
		this.feedTitle = feedTitle;
		this.feedUrl = feedUrl;
		this.count = count;
		this.label = label;
	}

	public String getFeedTitle() { return feedTitle; }
	public String getFeedUrl() { return feedUrl; }
	public String getCount() { return count; }
	public String getLabel() { return label; }
}
