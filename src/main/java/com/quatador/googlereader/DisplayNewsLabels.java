package com.quatador.googlereader;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quatador.google.api.GoogleReaderOauth;
import com.quatador.google.api.ReaderCalls;

import java.util.Date;

/**
 * Shows the messages of one label or of a special list. listName picks which: 0 is an ordinary
 * label, and 1 to 4 are the special lists set up in onCreate.
 */
public class DisplayNewsLabels extends DisplayNews
{

	//needed for marking all items of a folder at once as read
    private ExtractLabeledListOfFeeds mySubscriptions;

	@Override
	protected void doCacheInBackground() 
	{
		int state;
		String modifiedLabel = label.replaceAll(" ", "%20");  //need to protect this in case the label contains blanks ...
    	// ALL_ITEMS (an ordinary label) and any other listName pass NONE_STATE.
    	switch(listName)
    	{
    		case DisplayListOfLabelsAndFeeds.STARRED:
    			state = ReaderCalls.STARRED_ARTICLES_STATE;
    			break;
    		case DisplayListOfLabelsAndFeeds.SHARED:
    			state = ReaderCalls.SHARED_ARTICLES_STATE;
    			break;
    		case DisplayListOfLabelsAndFeeds.SHARED_BY_FRIENDS:
    			state = ReaderCalls.SHARED_BY_FRIENDS_ARTICLES_STATE;
    			break;
    		case DisplayListOfLabelsAndFeeds.LIKED_ITEMS:
    			state = ReaderCalls.LIKE_ARTICLES_STATE;
    			break;
    		default:
    			state = ReaderCalls.NONE_STATE;
    	}
		getMessages(modifiedLabel, ReaderCalls.LABEL, state);
	}

	@Override
	protected void markAllRead() 
    {
		pDialog = ProgressDialog.show(this, "Please wait ...", "Updating status ...");
		new Thread()
		{
			@Override
			public void run()
			{
				// An ordinary label is marked in the local database only once the server has
				// marked each of its feeds. The special lists are only marked locally.
				boolean marked = false;
				//get all IDs of feeds assigned to this label and send request to google
				ReaderCalls rc = new ReaderCalls();
				//get all feeds for label
				if (mySubscriptions != null)
				{
					// Special lists (the other listNames) are only marked locally and then send
					// message 0 to the handler.
					if (listName == DisplayListOfLabelsAndFeeds.ALL_ITEMS)
					{
						for (LabeledListOfFeeds f : mySubscriptions.myLabledListOfFeeds) 
						{
							// Only the first list whose name equals label is used. The unnamed
							// list (null name) never matches.
							if (f.getListName() != null && f.getListName().equals(label)) 
							{
								marked = true;
								for (Feed theFeed: f.feedUrls) 
								{
									marked &= rc.markFeedRead(theFeed.getFeedUrl(), theFeed.getFeedTitle());
								}
								break;
							}
						}			    
						// When no list matched the label or a server call failed, nothing is
						// marked locally.
						if (marked)
						{
							mDB.markAllRead();
							mHandler.sendEmptyMessage(-1);
						}
						else
							pDialog.dismiss();
					} 
					else
					{
						mDB.markAllRead();
						mHandler.sendEmptyMessage(0);
					}
				}
			}
		}.start();
    }

				
	@Override
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		
        SubscriptionListAndCount slac = new SubscriptionListAndCount();
       
        if (slac.error != null) 
		{
        	// Only this exact error text leads to clearing the token. Every other error shows a
        	// toast and closes the screen.
        	if (slac.error.equals("Received authentication challenge is null")) 
        	{
        		revalidateToken();
			} 
			else 
			{
				CharSequence text = "Communication error: cannot get subscription list ...";
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.show();
				// finish() does not return from onCreate, so the lines below still run and
				// mySubscriptions stays null.
				finish();
			}
		} 
		else 
		{
			mySubscriptions = new ExtractLabeledListOfFeeds(slac.googleSubList, slac.googleUnreadCount);
		}
		
		//Extracting data
        Bundle bundle = this.getIntent().getExtras(); 
        label = bundle.getString("LABELTITLE");
    	// getInt gives 0 when the extra is absent, which takes the default (ordinary label)
    	// branches.
    	listName = bundle.getInt("LISTNAME");
    	
    	// Adjust the icon to the label type (shared, starred, label)
        Resources res = getResources();
        Drawable drawable = null;
        // For the special lists, the label read from the intent is replaced by a fixed display
        // name.
        switch(listName)
        {
        	case DisplayListOfLabelsAndFeeds.STARRED:
        		label = "Starred";
        		drawable = res.getDrawable(R.drawable.starred_icon);
        		((ImageView) this.findViewById(R.id.TitlesImageView)).setImageDrawable(drawable);
        		break;
        	case DisplayListOfLabelsAndFeeds.SHARED:
        		label = "Shared";
        		drawable = res.getDrawable(R.drawable.shared_new);
        		((ImageView) this.findViewById(R.id.TitlesImageView)).setImageDrawable(drawable);
        		break;
        	case DisplayListOfLabelsAndFeeds.SHARED_BY_FRIENDS:
        		label = "Shared by friends";
        		drawable = res.getDrawable(R.drawable.shared_by_friends);
        		((ImageView) this.findViewById(R.id.TitlesImageView)).setImageDrawable(drawable);
        		break;
        	case DisplayListOfLabelsAndFeeds.LIKED_ITEMS:
        		label = "Like";
        		drawable = res.getDrawable(R.drawable.like_icon);
        		((ImageView) this.findViewById(R.id.TitlesImageView)).setImageDrawable(drawable);
        		break;
        	default: 
        		drawable = res.getDrawable(R.drawable.all_news);
        		((ImageView) this.findViewById(R.id.TitlesImageView)).setImageDrawable(drawable);
        }

        ((TextView) this.findViewById(R.id.NewsUpdateTime)).setText(label + "\n" + "Updated " +(new Date().toString()));
	}	
	

	/**
	 * Clears the static OAuth token and secret shared through GoogleReaderOauth, then closes this
	 * screen.
	 */
	private void revalidateToken() 
	{
		//Clean the tokens for a new request
		GoogleReaderOauth.token = null;
		GoogleReaderOauth.secret = null;
		finish();
   }
	
}
