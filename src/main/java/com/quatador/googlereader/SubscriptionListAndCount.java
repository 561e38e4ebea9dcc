/*
 * Fetches the subscription list and the unread count at construction through one ReaderCalls
 * object, and keeps both as public strings.
 */
package com.quatador.googlereader;

import com.quatador.google.api.ReaderCalls;

public class SubscriptionListAndCount {
	public String error = null;
	public String googleUnreadCount;
	public String googleSubList;
	
	private ReaderCalls rc = new ReaderCalls();

	SubscriptionListAndCount() {
		error = null;
		googleSubList = rc.getSubscriptionList();
		
		// only fetch the unread count if the subscription list came without error
		if ((error = rc.error) == null) {

			// Reached only when the list fetch left no error; otherwise googleUnreadCount stays
			// null.
			googleUnreadCount = rc.getSubscriptionCount();
			
			// Holds the error from the count call, or null when both calls succeeded.
			error = rc.error;
		}
	}
	
    public String getGoogleUnreadCount() {
		return googleUnreadCount;
	}
	
    public String getGoogleSubList() {
		return googleSubList;
	}

}
