/*
 * Shows the main menu, reports a page view and click events to two analytics libraries, and loads
 * the stored OAuth token and secret into static fields of GoogleReaderOauth. Each of the five rows
 * sets static fields of DisplayListOfLabelsAndFeeds and then starts DisplayListOfLabelsAndFeeds
 * (All Items) or DisplayNewsLabels (the other four). If a credential is missing, a row shows an
 * exit dialog instead. onStop and onResume work as a pair: onStop sets googleChromeIsCalled when
 * authentication was initiated, and the next onResume then calls retrieveTokens. onResume also
 * resets every row to black, which undoes the blue set by a click.
 */
package com.quatador.googlereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.TextView;

import com.Localytics.android.LocalyticsSession;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.quatador.google.api.GoogleReaderOauth;

public class MainMenu extends Activity {

	/**
	 * Shown by every exit dialog, both when a row is clicked without credentials and when
	 * retrieveTokens answers "no".
	 */
	protected final static String NOT_AUTHENTICATED = "Either you did not authorize this app or there were network errors.\n\nPlease try later again and make sure you can connect to www.google.com";
	protected static GoogleReaderOauth gro = null;
	protected static boolean exitNow = false;

    /**
     * Opened in onCreate, closed in every onPause and uploaded again in onDestroy; onCreate is the
     * only place open is called.
     */
    private LocalyticsSession localyticsSession;

	/**
	 * Started and first dispatched in onCreate, dispatched again in onStop, stopped in onDestroy;
	 * each row click logs one event through it.
	 */
	GoogleAnalyticsTracker tracker;
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.main_menu);
        
		
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start("UA-00000000-0", this);
		// The page name is cut from Object.toString(), taking the text after the last '.' and
		// before the last '@'. For example, "com.quatador.googlereader.MainMenu@4051a2" gives
		// "MainMenu".
		tracker.trackPageView(this.toString().substring(this.toString().lastIndexOf(".") + 1, this.toString().lastIndexOf("@")));
		// Sends the queued page view now rather than waiting for a later dispatch.
		tracker.dispatch();

        //Localytics
        localyticsSession = new LocalyticsSession(this.getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY");
        localyticsSession.open();
        localyticsSession.tagEvent("MainMenu");
        localyticsSession.upload(); // Upload this data to Localytics
        
        final TextView allItems = (TextView)findViewById(R.id.All_Items);
        allItems.setClickable(true);
        
    	final TextView starItems = (TextView)findViewById(R.id.Starred_Items);
    	final TextView shareItems = (TextView)findViewById(R.id.Shared_by_you);
    	final TextView friendsItems = (TextView)findViewById(R.id.Shared_by_friends);
    	final TextView likedItem = (TextView)findViewById(R.id.Liked_item);
    	
    	// start-up animation
    	final View currentView = findViewById(R.id.MainSelections);
    	// Each animated view gets its own Animation object, although both load the same resource.
    	Animation startUp_anim = AnimationUtils.loadAnimation(this, R.anim.startup_anim);
    	currentView.startAnimation(startUp_anim);
    	
    	final View currentView2 = findViewById(R.id.Unread_preference);
    	Animation startUp_anim2 = AnimationUtils.loadAnimation(this, R.anim.startup_anim);
    	currentView2.startAnimation(startUp_anim2);
     
        // this intent is started for read or unread All Items 
        final Intent intent = new Intent(MainMenu.this, DisplayListOfLabelsAndFeeds.class);
        // this intent is started for Starred, Shared, Shared by Friends and Liked
        final Intent intent2 = new Intent(MainMenu.this, DisplayNewsLabels.class);
        
		// The preferences object is also stored in a static field of DisplayListOfLabelsAndFeeds;
		// it must be set before the two reads below, which use it.
		DisplayListOfLabelsAndFeeds.settings = getSharedPreferences(DisplayListOfLabelsAndFeeds.PREFS_NAME, MODE_PRIVATE);
        
        // getString returns null when the key has never been saved, and the click handlers and
        // onResume treat null as not authenticated.
        GoogleReaderOauth.token = DisplayListOfLabelsAndFeeds.settings.getString("oauth_token", null);
        
        GoogleReaderOauth.secret = DisplayListOfLabelsAndFeeds.settings.getString("oauth_signature", null);
        
        allItems.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			// The arguments are category, action, label and a number; each row sends its own
    			// number, from 77 to 81.
    			tracker.trackEvent("Main Menu Clicks", "All Items", "clicked",77);
        	
    			// change text color of the preference to blue when preference is clicked
    		 	allItems.setTextColor(Color.BLUE);
        	
    		 	CheckBox cB = (CheckBox) findViewById(R.id.UnreadCheckBox);
    		 	// unreadOnly and listName are static and read by the started screen, so they must
    		 	// be set before startActivity.
    		 	DisplayListOfLabelsAndFeeds.unreadOnly = cB.isChecked();
    			DisplayListOfLabelsAndFeeds.listName = DisplayListOfLabelsAndFeeds.ALL_ITEMS;
    		   	// Enter tokens subroutine
    			if (GoogleReaderOauth.token == null || GoogleReaderOauth.secret == null) {
    				// The dialog cannot be cancelled, so Exit is the only way out, and Exit
    				// finishes this activity.
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
    				builder.setMessage(NOT_AUTHENTICATED)
    				       .setCancelable(false)
    				       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
    				           public void onClick(DialogInterface dialog, int id) {
    				                MainMenu.this.finish();
    				           }
    				       });
    				builder.show();
    			}
    			else {
    				// intent carries no extras; it is built once in onCreate and reused on every
    				// All Items click.
    				startActivity(intent);
    			}
    		}        	
        });

        starItems.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			tracker.trackEvent("Main Menu Clicks", "Starred Items", "clicked",78);
        	
    			// change text color of the preference to blue when preference is clicked
    		 	starItems.setTextColor(Color.BLUE);
        	
    		 	CheckBox cB = (CheckBox) findViewById(R.id.UnreadCheckBox);
    		 	DisplayListOfLabelsAndFeeds.unreadOnly = cB.isChecked();
    			// The static listName and the LISTNAME extra set below hold the same constant, so
    			// the started screen can read the list from either.
    			DisplayListOfLabelsAndFeeds.listName = DisplayListOfLabelsAndFeeds.STARRED;
    			// intent2 is shared by four handlers, so every click must overwrite both extras.
    			// Otherwise the previous row's values would still be present. After the second
    			// putExtras, intent2 holds LABELTITLE "NONE" and LISTNAME STARRED.
    			Bundle myBundle = new Bundle(); 
    			myBundle.putString("LABELTITLE", "NONE");
    			intent2.putExtras(myBundle);
    			myBundle.putInt("LISTNAME", DisplayListOfLabelsAndFeeds.STARRED);
    			intent2.putExtras(myBundle);
    		   	// Enter tokens subroutine
    			if (GoogleReaderOauth.token == null || GoogleReaderOauth.secret == null) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
    				builder.setMessage(NOT_AUTHENTICATED)
    				       .setCancelable(false)
    				       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
    				           public void onClick(DialogInterface dialog, int id) {
    				                MainMenu.this.finish();
    				                return;
    				           }
    				       });
    				builder.show();
    			}
    			else {
    				// Reached only when both token and secret are non-null, with intent2 already
    				// carrying this row's extras.
    				startActivity(intent2);
    			}
    		}
        });

        shareItems.setOnClickListener(new View.OnClickListener() {

    		public void onClick(View v) {
    			tracker.trackEvent("Main Menu Clicks", "Shared Items", "clicked",79);
        	
    			// change text color of the preference to blue when preference is clicked
    		 	shareItems.setTextColor(Color.BLUE);
        	
    		 	CheckBox cB = (CheckBox) findViewById(R.id.UnreadCheckBox);
    		 	DisplayListOfLabelsAndFeeds.unreadOnly = cB.isChecked();
    			// Same steps as the Starred row, with SHARED used for both listName and LISTNAME.
    			DisplayListOfLabelsAndFeeds.listName = DisplayListOfLabelsAndFeeds.SHARED;

    			Bundle myBundle = new Bundle(); 
    			myBundle.putString("LABELTITLE", "NONE");
    			intent2.putExtras(myBundle);
    			myBundle.putInt("LISTNAME", DisplayListOfLabelsAndFeeds.SHARED);
    			intent2.putExtras(myBundle);
    		   	// Enter tokens subroutine
    			if (GoogleReaderOauth.token == null || GoogleReaderOauth.secret == null) {
    				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
    				builder.setMessage(NOT_AUTHENTICATED)
    				       .setCancelable(false)
    				       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
    				           public void onClick(DialogInterface dialog, int id) {
    				                MainMenu.this.finish();
    				                return;
    				           }
    				       });
    				builder.show();
    			}
    			else {
    				startActivity(intent2);
    			}
    		}
        });
		
    	likedItem.setOnClickListener(new View.OnClickListener() {

	    	public void onClick(View v) {
				tracker.trackEvent("Main Menu Clicks", "Liked Items", "clicked",80);
	    	
				//change text color of the preference to blue when preference is clicked
	    		likedItem.setTextColor(Color.BLUE);
		
	    		CheckBox cB = (CheckBox) findViewById(R.id.UnreadCheckBox);
	    		DisplayListOfLabelsAndFeeds.unreadOnly = cB.isChecked();
	    		// Same steps as the Starred row, with LIKED_ITEMS used for both listName and
	    		// LISTNAME.
	    		DisplayListOfLabelsAndFeeds.listName = DisplayListOfLabelsAndFeeds.LIKED_ITEMS;
	    		
	    		Bundle myBundle = new Bundle(); 
    			myBundle.putString("LABELTITLE", "NONE");
    			intent2.putExtras(myBundle);
    			myBundle.putInt("LISTNAME", DisplayListOfLabelsAndFeeds.LIKED_ITEMS);
    			intent2.putExtras(myBundle);
	    		//Enter tokens subroutine
	    		if (GoogleReaderOauth.token == null || GoogleReaderOauth.secret == null) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
	    			builder.setMessage(NOT_AUTHENTICATED)
	    				   .setCancelable(false)
	    			       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
	    			           public void onClick(DialogInterface dialog, int id) {
	    			                MainMenu.this.finish();
	    			                return;
	    			           }
	    			       });
	    			builder.show();
	    		}
	    		else {
	    			startActivity(intent2);
	    		}
	    	}
    	});    
            
        friendsItems.setOnClickListener(new View.OnClickListener() {
		
        	public void onClick(View v) {
				tracker.trackEvent("Main Menu Clicks", "Shared by Friends Items", "clicked",81);
        	
        		//change text color of the preference to blue when preference is clicked
        		friendsItems.setTextColor(Color.BLUE);
		
        		CheckBox cB = (CheckBox) findViewById(R.id.UnreadCheckBox);
        		DisplayListOfLabelsAndFeeds.unreadOnly = cB.isChecked();
        		// Same steps as the Starred row, with SHARED_BY_FRIENDS used for both listName and
        		// LISTNAME.
        		DisplayListOfLabelsAndFeeds.listName = DisplayListOfLabelsAndFeeds.SHARED_BY_FRIENDS;

        		Bundle myBundle = new Bundle(); 
    			myBundle.putString("LABELTITLE", "NONE");
    			intent2.putExtras(myBundle);
    			myBundle.putInt("LISTNAME", DisplayListOfLabelsAndFeeds.SHARED_BY_FRIENDS);
    			intent2.putExtras(myBundle);
        		//Enter tokens subroutine
        		if (GoogleReaderOauth.token == null || GoogleReaderOauth.secret == null) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
        			builder.setMessage(NOT_AUTHENTICATED)
        				   .setCancelable(false)
        			       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
        			           public void onClick(DialogInterface dialog, int id) {
        			                MainMenu.this.finish();
        			                return;
        			           }
        			       });
        			builder.show();
        		}
        		else {
        			startActivity(intent2);
        		}
            }
        });                
    }
    
    @Override
    protected void onDestroy() {
        // Stops the tracker and makes a final upload of the session data before the activity is
        // torn down by super.onDestroy.
        tracker.stop();
    	localyticsSession.upload();
        super.onDestroy();
    }
	
    @Override
    public void onPause(){
        // Closed on every pause, including when another screen of the app is started from a row
        // click.
        localyticsSession.close();
        super.onPause();
    }
     
    @Override
    protected void onResume() {
        super.onResume();

        // The new object is not kept, so only what its constructor does takes effect; it runs on
        // every resume while either credential is null.
        if (GoogleReaderOauth.token == null || GoogleReaderOauth.secret == null)
        	new GoogleReaderOauth(MainMenu.this);

        // Track authentication progress
        if (GoogleReaderOauth.googleChromeIsCalled == true && GoogleReaderOauth.authenticationInitiated == true) {
      	    GoogleReaderOauth gro = new GoogleReaderOauth();
      	      
     	    // Only the exact string "no" shows the exit dialog; any other result leaves the menu
     	    // open.
     	    if (gro.retrieveTokens(this).equals("no") == true) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MainMenu.this);
				builder.setMessage(NOT_AUTHENTICATED)
				       .setCancelable(false)
				       .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                MainMenu.this.finish();
				           }
				       });
				builder.show();
     	   }
        }
        
	 	// The views are looked up again because the locals from onCreate are out of scope here;
	 	// setting them to black clears the blue a click left behind.
	 	final TextView allItems = (TextView)findViewById(R.id.All_Items);
    	final TextView starItems = (TextView)findViewById(R.id.Starred_Items);
    	final TextView shareItems = (TextView)findViewById(R.id.Shared_by_you);
    	final TextView friendsItems = (TextView)findViewById(R.id.Shared_by_friends);
    	final TextView likedItem = (TextView)findViewById(R.id.Liked_item);
	   	allItems.setTextColor(Color.BLACK);
	   	starItems.setTextColor(Color.BLACK);
	   	shareItems.setTextColor(Color.BLACK);
	   	friendsItems.setTextColor(Color.BLACK);
	   	likedItem.setTextColor(Color.BLACK);

    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Sends any click events still queued when the screen stops.
    	tracker.dispatch();
        // Marks googleChromeIsCalled so that the next onResume retrieves the tokens.
        if (GoogleReaderOauth.authenticationInitiated == true)
            GoogleReaderOauth.googleChromeIsCalled = true;    	
    }
}
