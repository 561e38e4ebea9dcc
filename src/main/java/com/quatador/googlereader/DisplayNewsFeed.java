package com.quatador.googlereader;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.quatador.google.api.ReaderCalls;

import java.util.Date;

/**
 * Display the news of a single feed
 */
public class DisplayNewsFeed  extends DisplayNews  {

	  /**
	   * Cache the feed for offline storage
	   */
	  protected void doCacheInBackground()
	  {
		// The order of the replacements matters. '%' is escaped first, so the escapes added
		// after it stay single: "a b" becomes "a%20b".
		final String modifiedfeed = feedUrl.replace("%", "%25").replaceAll(" ", "%20").replace("#", "%23").replace("\'", "%27").replace("?", "%3F");
	
		getMessages(
				modifiedfeed,
				ReaderCalls.FEED,
				ReaderCalls.NONE_STATE);
	  }
	
	  protected void markAllRead()
	  {
	      // mark all messages as read
			pDialog= ProgressDialog.show( this, "Please wait ...", "Updating status ..." );     	 
			pDialog.setCancelable(true); 
	        new Thread() 
			{
				public void run() 
				{
					ReaderCalls rc = new ReaderCalls();
					// The local database is changed only when the server call succeeds.
					if ( rc.markFeedRead( feedUrl, feedTitleComplete )  )
					{
						mDB.markAllRead();
						mDB.markNewsEntryClean();
											
						// -1 tells mHandler that both the server and the local database now hold
						// the feed as read.
						mHandler.sendEmptyMessage(-1);
					}
					else
					{
						pDialog.dismiss();
					}				
				}
			}.start();	
	  }
	  
	  @Override
	  public void onCreate(Bundle icicle)
	  {
		    super.onCreate(icicle);
	        
			// These keys have to match the ones DisplayListOfLabelsAndFeeds puts in when a feed is
			// clicked.
			Bundle bundle = getIntent().getExtras();
			feedTitle =  bundle.getString("FEEDTITLE");
			feedUrl =  bundle.getString("FEEDURL");
			feedTitleComplete = bundle.getString("FEEDTITLECOMPLETE");
		
			final TextView updateTime = (TextView)findViewById(R.id.NewsUpdateTime);
			updateTime.setText( feedTitleComplete + "\n" + "Updated " + (new Date()).toString() );
	  }
}
