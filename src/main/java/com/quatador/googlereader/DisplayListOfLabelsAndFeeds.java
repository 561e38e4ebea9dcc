package com.quatador.googlereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.Localytics.android.LocalyticsSession;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.quatador.google.api.GoogleReaderOauth;
import com.quatador.google.api.ReaderCalls;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Class for displaying the GoogleReader's labels/feeds structure 
 */
public class DisplayListOfLabelsAndFeeds extends ExpandableListActivity {

    private GoogleAnalyticsTracker tracker;
	/**
	 * Activity
	 */
	Activity activity;
	
	/**
	 * Object linking up the labels to their respective children feeds
	 */
	private List<List<Map<String, String>>> listOfFeedsOfLabel;
	
	/**
	 * Object containing a list of labels
	 * When no label, no label is assigned to the object and its value is ""
	 */
	private List<Map<String, String>> mySubcriptionsList;
	private SubscriptionListAndCount mySubListAndCount;
	
	/**
	 * Constant code for retrieving the sids
	 */
	final static int RETRIEVE_SID = 0;
	
	/**
	 * Indicates that the list to work upon has yet to be determined
	 */
	static final int NOTSET =3;
	
	/**
	 * Flag to indicate if the ExpandablelistView has been built or added content to
	 */
	private boolean viewIsAlreadySet = false;
	
	/**
	 * For retrieving processed labels/feeds list
	 */
	private ExtractListOfLabelsAndFeeds myListOfLabelsAndFeeds;
	
	/**
	 * Use for the Preferences of this appplication
	 */
	public final static String PREFS_NAME = "aSimpleGoogleReader";
	
	
	/**
	 * Use to refer to  the SOURCE parameter of the SharedPreferences object
	 */
	public final static String SOURCE = "SOURCE" ;
	
	/**
	 * Name mapping for the list of things to do. Use with the listName
	 * Default value is  ALL_ITEMS: list all unread items 
	 */
	public final static int ALL_ITEMS = 0;
	/**
	 * Possible values of listName. Each one picks which list the news screens show.
	 */
	public final static int STARRED = 1;
	public final static int SHARED = 2;
	public final static int SHARED_BY_FRIENDS = 3;
	protected final static int LIKED_ITEMS = 4;
	/**
	 * Identifies  the list of TODOs to use for display
	 * Use with one of defines: { ALL_ITEMS, STARRED, SHARED, SHARED_BY_FRIENDS, LIKED_ITEMS}
	 */
	public static int listName = ALL_ITEMS;
	
	/**
	 * Identifies if the displayed entries have to be read or unread
	 */
	public static boolean unreadOnly = true;
	
	/**
	 * newsSource indicates if the feed list is either from Google GoogleReader (defined as 0) or local
	 */
	public static int newsSource = DisplayListOfLabelsAndFeeds.GOOGLE;
	/**
	 * Possible values of newsSource. The numeric values matter, not the order they are declared
	 * in.
	 */
	public final static int GOOGLE = 0;
	public final static int LOCAL = 2;
	public final static int BOOKMARK = 1;
	
	/**
	 * Progess dialog box 
	 */
	public static ProgressDialog pDialog;
	
	/**
	 * Display an Alert dialogue box 
	 */
	private AlertDialog.Builder builder;
	
	static final String FOLDER_TITLE = "All in folder";
	
    static protected boolean oauthStarted = false;
	
	/* ************************************
	 *  Displaying and managing the lists
	 ***************************************
	 */  
	/**
	 * Custom adapter to display expandablelistView
	 */
	private static CustomExpandableListAdapter adapter;
	
	public ArrayList<LabeledListOfFeeds> myLabledListOfFeeds;
	
	public SimpleListOfFeeds mySimpleListOfFeeds;
	
	/**
	 * Preferences of this application
	 */
	public static SharedPreferences settings;

	// Localytics session
	private LocalyticsSession localyticsSession;
	
	// ---The keys of the data to bind---
	String[] from = {"name", "number"};
	/**
	 * Keys pair with the views in to2 by position: "name" goes to feed_title and "number" goes to
	 * new_articles_feed.
	 */
	String[] from2 ={"name", "number"};
	// ---The XML defined views which the data will be bound to---
	int[] to = { R.id.label_title, R.id.new_articles_label};
    int[] to2 = {R.id.feed_title, R.id.new_articles_feed};
    
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, otherwise the platform
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_labels);

		// Analytics: Create the tracker reference
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		
		// Analytics: Use the simple class name as page identifier
 		tracker.trackPageView(toString().substring(toString().lastIndexOf(".")+1,toString().lastIndexOf("@") ));
		// Sends the queued page view right away. The tracker is stopped in onDestroy.
		tracker.dispatch();

		// Localytics: Use localytics to get unique list of users
		localyticsSession = new LocalyticsSession(this.getApplicationContext(), "LOCALYTICS_APP_KEY");         // Init the session 
	     localyticsSession.open();                          // Open the session
	     
	     // Tag an event
	     localyticsSession.tagEvent("Labels and feeds");
	     
	     localyticsSession.upload();

	     activity = this;
			
		final TextView updateTime = (TextView)findViewById(R.id.LabelsUpdateTime);
		// Date.toString() formats the time in the device's default time zone.
		final String currentTime = "Subscriptions List\nUpdated " + (new Date()).toString();
		updateTime.setText( currentTime );
		
		// Set-up theme
		Drawable d;
		d=getResources().getDrawable(R.drawable.expander_group); 
	    d.isStateful(); 
	    int[] states = {android.R.attr.state_expanded};
	    // Puts the group indicator drawable into its expanded state to start with.
	    d.setState(states);
	    
		getExpandableListView().setGroupIndicator(d);
		getExpandableListView().setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener()
		{
			public void onGroupExpand(int groupPosition) 
			{
			}
		});
	    
	    
		getExpandableListView().setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) 
			{
				// Returning false lets the list do its own expand and collapse on a group click.
				return false;
			}
		});
		
		
		// Clicking on each item of the list
		getExpandableListView().setOnChildClickListener(
			new ExpandableListView.OnChildClickListener()
			{
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
				{	
					// Child rows are indexed by group, then by child, in the same layout as the
					// adapter data. Clicks can only arrive after a load has filled
					// listOfFeedsOfLabel.
					String feedUrl = DisplayListOfLabelsAndFeeds.this.listOfFeedsOfLabel.get(groupPosition).get(childPosition).get("feedUrl");
					String feedTitle = DisplayListOfLabelsAndFeeds.this.listOfFeedsOfLabel.get(groupPosition).get(childPosition).get("name");
					String feedTitleComplete = DisplayListOfLabelsAndFeeds.this.listOfFeedsOfLabel.get(groupPosition).get(childPosition).get("feedTitleComplete");
					// Only the first child of a group with a non-empty name opens the whole label.
					// Every other child, and every child of the unnamed group, opens a single
					// feed.
					if( 
							(childPosition==0)  															// Check that this is a label and not a feed
							&&
							( DisplayListOfLabelsAndFeeds.this.mySubcriptionsList.get(groupPosition).get("name") != null) // That the names of the label are not null
							&& 
							!(DisplayListOfLabelsAndFeeds.this.mySubcriptionsList.get(groupPosition).get("name").equals(""))		// And not the empty "" label
					)
					{     
						// Clicking on a label, displays the complete label content
						Intent intentVT = new Intent(DisplayListOfLabelsAndFeeds.this, DisplayNewsLabels.class);
						// Add some variable to be received by the next activity
						Bundle bundle = new Bundle();
						bundle.putString("LABELTITLE", DisplayListOfLabelsAndFeeds.this.mySubcriptionsList.get(groupPosition).get("name"));
						intentVT.putExtras(bundle);
						// putExtras copies the bundle's current contents into the intent, so
						// LISTNAME has to be pushed again after it is added.
						bundle.putInt("LISTNAME", DisplayListOfLabelsAndFeeds.listName);
						intentVT.putExtras(bundle);
						try{
							DisplayListOfLabelsAndFeeds.this.startActivity(intentVT);
						}
						catch(Throwable e)
						{
							// Reports the click as unhandled when the activity could not be
							// started.
							return false;
						}
					}
					else
					{
						Intent intentVT = new Intent(DisplayListOfLabelsAndFeeds.this, DisplayNewsFeed.class);

						// Add some variable to be received by the next activity
						Bundle bundle = new Bundle();
						bundle.putString("FEEDTITLE",feedTitle);
						bundle.putString("FEEDURL", feedUrl);
						bundle.putString("FEEDTITLECOMPLETE", feedTitleComplete);
						intentVT.putExtras(bundle);
								
						try{
							DisplayListOfLabelsAndFeeds.this.startActivity(intentVT);
						}
						catch(Throwable e)
						{
							return false;
						}
					}
					return true;	
				}
			}
		);
	}	

	@Override
	protected void onDestroy()
	{
        // Analytics: Upload any data now
        localyticsSession.upload();
		
	    tracker.stop();
	       
		super.onDestroy();

		// pDialog is static and may still be showing from a background task, so it is dismissed
		// here.
		if (pDialog!=null&& pDialog.isShowing())
			pDialog.dismiss();
	}
    
	/**
	 * Localytics: Handle Lifecycle events
	 */
    public void onPause() {
    	// Ends the analytics session whenever the activity leaves the foreground.
    	localyticsSession.close();
       
    	super.onPause();
    }
    
    protected void onResume() {
    	super.onResume();

        // Perform background loading
        llib = new LoadListsInBackground();	
    	if (  (llib.getStatus() != AsyncTask.Status.FINISHED) && 
    		  (llib.getStatus() != AsyncTask.Status.RUNNING))
    		llib.execute();

 		
   	}
    
    LoadListsInBackground llib;
    @Override
    protected void onStop()
    {
    	// llib is always set, because onResume runs before onStop. cancel(true) also interrupts a
    	// download in progress. A cancelled load never reaches onPostExecute, so its dialog is
    	// closed here; onResume starts a new load with a new dialog.
    	llib.cancel(true);
    	if (pDialog != null && pDialog.isShowing())
    		pDialog.dismiss();
    	super.onStop();
    }
	
    /**
     * Downloads the subscriptions and builds the label/feed tree. The result is an error message,
     * or null on success.
     */
    private class LoadListsInBackground extends AsyncTask<Void, Void, String> 
  	{
  		/**
  		 * Runs off the UI thread. It only fills fields that onPostExecute reads afterwards.
  		 */
  		protected String doInBackground(Void... params) 
  		{
  			// Download subscription list from GoogleReader
  			getSubscriptionListAndCount();

  			// A non-null error string means the download failed. The tree is not built in that
  			// case.
  			if(  mySubListAndCount.error != null )
  			{
  				return mySubListAndCount.error;
  			}
  			else
  			{
  				// Extract a treelike structure from the googleSubList
  				getListOfLabels();
  				if( mySubListAndCount.error != null )
  				{
  	  				return mySubListAndCount.error;
  				}
  				else
  				{
  					mySubcriptionsList = myListOfLabelsAndFeeds.mySubcriptionsList;
  					listOfFeedsOfLabel = myListOfLabelsAndFeeds.listOfFeedsOfLabel; // Merge feeds and their labels
  				}
  			}

  			return null ;
  		}

  		protected void onPostExecute(String result) 
  		{
  			super.onPostExecute(result);  	

  			if( result != null )
  			{
  				// These two messages lead to the offer to add starter feeds. Any other error is
  				// shown as a toast and closes the activity.
  				if( result.equals("Empty list of feeds") | result.equals("No news feeds")  )
  				{
  					if (pDialog.isShowing())	// If there is ProgressDialog, dismiss it first.
  						pDialog.dismiss();
  					
  					// No feeds found. Should we add a few feeds to get you started?
 			    	builder = new AlertDialog.Builder(DisplayListOfLabelsAndFeeds.this);
 			    		builder.setMessage("No feeds found. Should we add a few feeds to get you started?")
 			    		        .setCancelable(false)
 			    		        .setPositiveButton("Yes",
 			    		        		new DialogInterface.OnClickListener() 
											{
				    		        	  	public void onClick(DialogInterface dialog, int id) 
				    					  		{
				    		        	  			new AddFeedsInBackground().execute();
				    					  		}
				    					  	}
 			    		        )
 			    		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
 			    		            public void onClick(DialogInterface dialog, int id) {
 			    		                dialog.cancel();
 			    		                DisplayListOfLabelsAndFeeds.this.finish();
 			    		            }
 			    		        })
 			    		        .show();
  				}
  				else
  				{
  	  				if (pDialog.isShowing())	// If there is ProgressDialog, dismiss it first.
  						pDialog.dismiss();
  	  				
  					Toast toast = Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG);
  					toast.show();
  					
  					DisplayListOfLabelsAndFeeds.this.finish();            		
  				}
  			}
  			else
  			{
  				// An empty list with no error also offers the starter feeds, and the adapter is
  				// still built below with the empty lists.
  				if( myListOfLabelsAndFeeds.mySubcriptionsList.isEmpty() )
  				{
  					if (pDialog.isShowing())	// If there is ProgressDialog, dismiss it first.
  						pDialog.dismiss();
  					
  					// No feeds found. Should we add a few feeds to get you started?
 			    	builder = new AlertDialog.Builder(DisplayListOfLabelsAndFeeds.this);
 			    		builder.setMessage("No feeds found. Should we add a few feeds to get you started?")
 			    		        .setCancelable(false)
 			    		        .setPositiveButton("Yes",
 			    		        		new DialogInterface.OnClickListener() 
											{
				    		        	  	public void onClick(DialogInterface dialog, int id) 
				    					  		{
				    		        	  			new AddFeedsInBackground().execute();
				    					  		}
				    					  	}
 			    		        )
 			    		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
 			    		            public void onClick(DialogInterface dialog, int id) {
 			    		                dialog.cancel();
 			    		                DisplayListOfLabelsAndFeeds.this.finish();
 			    		            }
 			    		        })
 			    		        .show();
  				}

  				mySubcriptionsList = myListOfLabelsAndFeeds.mySubcriptionsList;
  				listOfFeedsOfLabel = myListOfLabelsAndFeeds.listOfFeedsOfLabel;

  				// The adapter is created only once. Later loads hand the new lists to update() and
  				// redraw, which keeps the list's expanded state.
  				if( ! viewIsAlreadySet )
  				{
  					adapter = new CustomExpandableListAdapter(activity,
									mySubcriptionsList, R.layout.labels,
									from, to,
									DisplayListOfLabelsAndFeeds.this.listOfFeedsOfLabel,R.layout.feeds, from2, to2);

  					getExpandableListView().setAdapter(adapter);

  					viewIsAlreadySet = true;
  				}
  				else{
  						adapter.update(mySubcriptionsList, listOfFeedsOfLabel);
  						getExpandableListView().invalidateViews();
  				}

  			}

  			// Covers every branch above, whether or not it already dismissed the dialog.
  			if (pDialog.isShowing())	// If there is ProgressDialog, dismiss it first.
  				pDialog.dismiss();
  		}

  		protected void onPreExecute() {
  			// The dialog is indeterminate and cancelable. Cancelling it closes the activity and
  			// cancels the task.
  			pDialog = ProgressDialog.show(DisplayListOfLabelsAndFeeds.this, "Please wait", "Downloading ...", true, true);
  			pDialog.setOnCancelListener(
  					new DialogInterface.OnCancelListener() 
  					{
  					    public void onCancel(DialogInterface dialog) 
  					    {
  					       DisplayListOfLabelsAndFeeds.this.activity.finish();
  					       // After cancel, onPostExecute is not called, so nothing touches the
  					       // finished activity's views.
  					       cancel(true);
  					    }
  					}
  			);
  			super.onPreExecute();
  		}

  		protected void onProgressUpdate(Void... values) {
  			super.onProgressUpdate(values);
  		}
  	}
  
  	
    /**
     * Add some predefined feeds
     */
    public class AddFeedsInBackground extends AsyncTask<String, Void, String>
	{	
		@Override
		protected String doInBackground(String... params) 
		{
			ReaderCalls rc = new ReaderCalls();
			
			// The "feed/" prefix marks each stream id as a feed. Feeds that share a label name end
			// up grouped under that label.
			rc.addFeed("feed/http://rss.cnn.com/rss/cnn_topstories.rss", "Top Stories", null);
			rc.addFeed("feed/http://sports.espn.go.com/espn/rss/news", "Sports", null);
			rc.addFeed("feed/http://online.wsj.com/xml/rss/3_7432.xml", "Business",null);
			rc.addFeed("feed/http://www.marketwatch.com/rss/topstories", "Business", null);
			rc.addFeed("feed/http://news.google.com/?output=rss", "Top Stories", null);
			rc.addFeed("feed/http://www.nfl.com/rss/rsslanding?searchString=home", "Sports", null);
			rc.addFeed("feed/http://feeds.feedburner.com/endlesssimmer/FGKD", "Food", null);
			rc.addFeed("feed/http://www.metrocurean.com/feeds.svc/Getfeed?format=rss&feeed=main", "Food", null);
			rc.addFeed("feed/http://feeds.feedburner.com/Techcrunch", "Technology", null);
			rc.addFeed("feed/http://www.engadget.com/rss.xml", "Technology", null);
			rc.addFeed("feed/http://www.mystyle.com/syndication/feeds/rssfeeds/style-scene.xml", "Fashion", null);
			rc.addFeed("feed/http://www.esquire.com/rss/", "Fashion", null);
			rc.addFeed("feed/http://rss.cnn.com/rss/cnn_travel.rss", "Travel", null);
			rc.addFeed("feed/http://feeds.nytimes.com/nyt/rss/Travel", "Travel", null);
			rc.addFeed("feed/http://www.frommers.com/rss/deals_and_news.xml", "Travel", null);

			// A fresh SubscriptionListAndCount is built on the background thread. onPostExecute
			// turns it into the tree.
			getSubscriptionListAndCount();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) 
		{
			// The tree is built from the list fetched in doInBackground, after the feeds were
			// added.
			myListOfLabelsAndFeeds = new ExtractListOfLabelsAndFeeds( mySubListAndCount.googleSubList, mySubListAndCount.googleUnreadCount );
			
			// error occurred when getting subscription and tag lists
			if( mySubListAndCount.error != null )
			{
					CharSequence text = "Communication error: cannot get subscription list ...";
				
				Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
				toast.show();
				
				// close on error
				DisplayListOfLabelsAndFeeds.this.finish();   
				return;
 			}
			 
  			// If the retrieved list is a list of current labels/feeds, use them
			mySubcriptionsList = myListOfLabelsAndFeeds.mySubcriptionsList;
  			listOfFeedsOfLabel = myListOfLabelsAndFeeds.listOfFeedsOfLabel; // Merge feeds and their labels

			if( ! viewIsAlreadySet )
			{
				adapter = new CustomExpandableListAdapter(DisplayListOfLabelsAndFeeds.this,
						mySubcriptionsList, R.layout.labels,
						from, to,
            	        listOfFeedsOfLabel, R.layout.feeds, from2, to2);

				getExpandableListView().setAdapter(adapter);
				
				viewIsAlreadySet = true;
			}
			else{
				adapter.update(mySubcriptionsList, listOfFeedsOfLabel);
				getExpandableListView().invalidateViews();
			}

            pDialog.dismiss();
			super.onPostExecute(result);
		}
		
		@Override
		protected void onPreExecute() 
		{
		    pDialog= ProgressDialog.show(DisplayListOfLabelsAndFeeds.this, "Please wait", "Adding feeds ...");	   
			pDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() 
					{
					    public void onCancel(DialogInterface dialog) 
					    {
					       DisplayListOfLabelsAndFeeds.this.activity.finish();
					       cancel(true);
					    }
					}
			);
		    super.onPreExecute();
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
		}	
	}

    /**
     * Create a treelike structure from the google flat list of subscriptions
     */
    private void getListOfLabels()
    {
		myListOfLabelsAndFeeds = new ExtractListOfLabelsAndFeeds( mySubListAndCount.googleSubList, mySubListAndCount.googleUnreadCount );
    }

    private void getSubscriptionListAndCount()
    {
	 	// Building the object performs the fetch. On failure the error field carries a message.
	 	mySubListAndCount = new SubscriptionListAndCount( );
	 	// When the authentication with GoogleReader failed, drop the given tokens
     	// just by testing that the error == "Received authentication challenge is null"
		if( mySubListAndCount.error != null )
	 	{	
			// Only this exact message drops the stored tokens. Other errors are passed back
			// unchanged.
			if( mySubListAndCount.error.equals( "Received authentication challenge is null") )
			{
		     	revalidateToken();     	
	 		}
	 	}
	 } 
    
    /**
     * Drop the stored OAuth credentials and close the activity
     */
    private void revalidateToken()
    {
    	// Token and secret are cleared together, so neither is left set without the other.
    	GoogleReaderOauth.token = null;
    	GoogleReaderOauth.secret = null;
    	
        finish();
    }



}
