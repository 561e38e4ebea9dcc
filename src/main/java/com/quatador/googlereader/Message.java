/*
 * One news item's fields and statuses, all held as text. The constructor and clear() null every
 * field except the read status, which starts as unread, so one instance can be cleared and
 * refilled between items, and copy() keeps a snapshot. getImageUrl picks an icon address from the
 * description's HTML, or else from the link's host.
 */
package com.quatador.googlereader;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One news item as the feed parser reads it and DBhelper stores it. A new or cleared message is
 * "unread" and holds nothing else.
 */
public class Message implements Cloneable {
	/**
	 * Matches an img tag whose src value is in single or double quotes, in any letter case; group
	 * 1 is the address. Unquoted src values do not match.
	 */
	private static final Pattern IMG_SRC = Pattern.compile("<img[^>]*\\ssrc\\s*=\\s*[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

	private String title;
	private String description;
	private String link;
	private String date;
	private String itemId;
	private String itemReadStatus;
	private String itemStarStatus;
	private String itemShareStatus;
	private String itemLikeStatus;
	private String itemSharedByFriendsStatus;
	private String feedTitle;
	private String feedUrl;
	private String siteUrl;

	public Message() {
		clear();
	}

	public Message copy() {
		try {
			// A shallow copy is enough here because every field is an immutable String, so the
			// copy and the original share nothing that can change.
			return (Message) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}

	public void clear() {
		title = null;
		description = null;
		link = null;
		date = null;
		itemId = null;
		// Only the read status has a default, so an item whose feed gives no read status is stored
		// as unread.
		itemReadStatus = "unread";
		itemStarStatus = null;
		itemShareStatus = null;
		itemLikeStatus = null;
		itemSharedByFriendsStatus = null;
		feedTitle = null;
		feedUrl = null;
		siteUrl = null;
	}

	/**
	 * The first image that the description shows, else the favicon of the link's site; null when
	 * neither can be formed.
	 */
	public URL getImageUrl() {
		if (description != null) {
			Matcher m = IMG_SRC.matcher(description);
			if (m.find()) {
				try {
					return new URL(m.group(1));
				} catch (MalformedURLException e) {
					// fall back to the favicon
				}
			}
		}
		if (link == null)
			return null;
		try {
			URL site = new URL(link);
			return new URL(site.getProtocol() + "://" + site.getAuthority() + "/favicon.ico");
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getLink() { return link; }
	public void setLink(String link) { this.link = link; }
	public String getDate() { return date; }
	public void setDate(String date) { this.date = date; }
	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId; }
	public String getItemReadStatus() { return itemReadStatus; }
	public void setItemReadStatus(String status) { itemReadStatus = status; }
	public String getItemStarStatus() { return itemStarStatus; }
	public void setItemStarStatus(String status) { itemStarStatus = status; }
	public String getItemShareStatus() { return itemShareStatus; }
	public void setItemShareStatus(String status) { itemShareStatus = status; }
	public String getItemLikeStatus() { return itemLikeStatus; }
	public void setItemLikeStatus(String status) { itemLikeStatus = status; }
	public String getItemSharedByFriendsStatus() { return itemSharedByFriendsStatus; }
	public void setItemSharedByFriendsStatus(String status) { itemSharedByFriendsStatus = status; }
	public String getFeedTitle() { return feedTitle; }
	public void setFeedTitle(String feedTitle) { this.feedTitle = feedTitle; }
	public String getFeedUrl() { return feedUrl; }
	public void setFeedUrl(String feedUrl) { this.feedUrl = feedUrl; }
	public String getSiteUrl() { return siteUrl; }
	public void setSiteUrl(String siteUrl) { this.siteUrl = siteUrl; }
}
