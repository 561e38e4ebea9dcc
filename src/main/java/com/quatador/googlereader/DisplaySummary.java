/*
 * Shows one article's title and description as a small HTML page in a WebView, with a link to the
 * article's address, an ad banner below it, and analytics calls on create, menu clicks and
 * destroy. onCreate first resets the static DisplayNews.mRequest to an empty list and
 * DisplayNews.updateRequested to "no". From then on, each status option chosen in the menu appends
 * a keyword to that list and sets the flag to "yes", so only choices made during this visit are
 * queued. Posting and email build ACTION_SEND intents from the same title and description.
 */
package com.quatador.googlereader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Localytics.android.LocalyticsSession;
import com.adwhirl.AdWhirlLayout;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.net.URL;
import java.util.ArrayList;

public class DisplaySummary extends Activity 
{
	private String sTitle;
	private String sDescription;
    /**
     * Article address taken from the "HTML" extra; used as the link target both in the page and in
     * the email body.
     */
    private String sHtml; 
	/**
	 * The finished HTML page; onCreate writes it through this.summary because a local variable
	 * there is also named summary.
	 */
	private String summary;
    private LocalyticsSession localyticsSession;
	public URL articleHtml;
	private GoogleAnalyticsTracker tracker;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
 	
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //has to be called before setContentView()
  	    setContentView(R.layout.summary);
        tracker = GoogleAnalyticsTracker.getInstance();
    	tracker.start("YOUR_ANALYTICS_ACCOUNT_ID", this);
    	// The default toString is "package.Class@hash". The text between the last "." and "@" is
    	// the class name, so "com.quatador.googlereader.DisplaySummary@4051a2c8" gives
    	// "DisplaySummary".
    	tracker.trackPageView(toString().substring(toString().lastIndexOf(".")+1, toString().lastIndexOf("@")));
    	tracker.dispatch();
        localyticsSession = new LocalyticsSession(this.getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY");  
        localyticsSession.open();
        localyticsSession.tagEvent("Summary");
	    localyticsSession.upload();
        
        // The queue and flag are static in DisplayNews, so they outlive this activity; clearing
        // them here drops anything left from an earlier summary.
        DisplayNews.mRequest = new ArrayList<String>();
     	DisplayNews.updateRequested = "no";
        
        Bundle bundle = this.getIntent().getExtras(); 
        sTitle = bundle.getString("TITLE");
        ((TextView) this.findViewById(R.id.SummaryHeader)).setText(Html.fromHtml(sTitle));
        sDescription = bundle.getString("DESCRIPTION");
        final WebView webview = (WebView) this.findViewById(R.id.SummaryWebView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setPluginsEnabled(true);
        webview.getSettings().setLoadsImagesAutomatically(true);
        // Final reference to this activity for the anonymous WebView clients, which need it for
        // progress and toasts.
        final DisplaySummary summary = this;
        webview.setWebChromeClient(new WebChromeClient()
        {
            public void onProgressChanged(WebView view, int progress) 
            {
            	((TextView) findViewById(R.id.SummaryHeader)).setText("Loading...");
            	// WebView reports 0 to 100, while the activity progress bar runs 0 to 10000, so 37
            	// becomes 3700.
            	summary.setProgress(progress * 100);
                // Every progress callback writes "Loading..." over the header; only the final one
                // puts the title back.
                if(progress == 100) 
                	((TextView) findViewById(R.id.SummaryHeader)).setText(Html.fromHtml(sTitle));
            }
       });
       webview.setWebViewClient(new WebViewClient()
        {
       	// A load error only shows a short toast; the header and the page are left as they are.
       	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
       	{
       		Toast.makeText(summary, "Network error: " + description, Toast.LENGTH_SHORT).show();
       	}
       });
       
       LinearLayout layout = (LinearLayout)findViewById(R.id.ads_in_summary_view);
       AdWhirlLayout adWhirlLayout = new AdWhirlLayout(this, "YOUR_ADWHIRL_KEY");
       // Converts the 320 by 52 dp banner size to pixels, rounding to nearest via +0.5: at density
       // 2.625, 52 dp is 136.5 + 0.5 = 137 px and 320 dp is 840 px.
       float DENSITY = getResources().getDisplayMetrics().density;
       int minHeightInPixels = (int)(52 * DENSITY + 0.5f);
       int minWidthInPixels = (int)(320 * DENSITY + 0.5f);
       RelativeLayout.LayoutParams adWhirlLayoutParams = new RelativeLayout.LayoutParams(minWidthInPixels, minHeightInPixels);
       layout.addView(adWhirlLayout, adWhirlLayoutParams);
       layout.invalidate();   
       
       sHtml = bundle.getString("HTML");
       // loadData takes the page as URL-encoded data, so the link, title and description are each
       // passed through Uri.encode before being joined into the markup.
       this.summary = "<html><head><meta http-equiv=\"Content-Type\"" + 
		 "content=\"text/html;charset=UTF_8\" /></head><body><h3><a href=" 
	     + Uri.encode(sHtml) + ">" + Uri.encode(sTitle) 
	     + "</a></h3>" + Uri.encode(sDescription) + "</body></html>";
       webview.loadData(this.summary,"text/html", "UTF-8");
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    // Uses the same menu resource as the news list's context menu, so both offer the same
	    // status and sharing options.
	    inflater.inflate(R.menu.news_context_menu, menu);
	    return true;
	}
	
	public void onDestroy()
	{
		// Sends any Localytics events still queued before the analytics tracker is stopped and the
		// activity is torn down.
		localyticsSession.upload();
		tracker.stop(); 
	    super.onDestroy();
	}
       
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Every menu selection is tracked, including ones that fall through to the default case.
		tracker.trackEvent("Clicks","Summary Option Menu", "clicked", 85);
		tracker.dispatch(); 
		boolean result;
        
		// Each status case appends one keyword; choosing the same option twice appends it twice,
		// and opposite choices such as "starred" then "unstar" both stay in the list in that
		// order.
		switch (item.getItemId()) 
		{
        	case R.id.mark_unread:
        		DisplayNews.mRequest.add("unread");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.mark_starred:
        		DisplayNews.mRequest.add("starred");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.mark_shared:
        		DisplayNews.mRequest.add("broadcast");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.mark_like:
        		DisplayNews.mRequest.add("like");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.forward:
        		item.getSubMenu();
        		result = true;
        		break;
        	case R.id.email:
        		this.sendEmail(sTitle, null, sDescription);
        		result = true;
        		break;
        	case R.id.post:
        		this.postMessage(sTitle, sDescription);
        		result = true;
        		break;
        	case R.id.mark_read:
        		DisplayNews.mRequest.add("read");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.mark_unshare:
        		DisplayNews.mRequest.add("unshare");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.mark_unstar:
        		DisplayNews.mRequest.add("unstar");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	case R.id.mark_unlike:
        		DisplayNews.mRequest.add("unlike");
        		DisplayNews.updateRequested = "yes";
        		result = true;
        		break;
        	// Ids not handled here go to Activity's default handling, and its result is returned
        	// unchanged.
        	default:
        		result = super.onOptionsItemSelected(item);
        		break;
		}
		return result;
	}

	@Override
	public void onPause()
	{  
	   // The Localytics session opened in onCreate is closed here whenever the activity leaves the
	   // foreground.
	   localyticsSession.close();
	   super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStop()
	{
	    //The activity becomes invisible for the user
		super.onStop();
	}

    private void postMessage(String mTitle, String mContent)
    {
        // The subject keeps the title as given, HTML tags included; only the body text is stripped
        // to plain text.
        Intent postIntent = new Intent(Intent.ACTION_SEND);
        postIntent.setType("text/plain");
        postIntent.putExtra(Intent.EXTRA_SUBJECT, mTitle);

        String plainTitle = Html.fromHtml(mTitle).toString();
        // Tags are stripped from the title first, then from the joined "title:content" string, so
        // markup in either part does not reach the body.
        String plainText = Html.fromHtml(plainTitle + ":" + mContent).toString();
        postIntent.putExtra(Intent.EXTRA_TEXT, plainText);
        startActivity(Intent.createChooser(postIntent, "Post to ..."));
    }

    private void sendEmail(String title, String emailAddress, String content)
	{
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "a Simple Google Reader: " + title);
        // The heading is built from the sHtml and sTitle fields rather than the title argument,
        // and the whole body is passed as styled text produced by Html.fromHtml.
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<h3><a href=" + sHtml + ">" + Html.fromHtml(sTitle) + "</a></h3>\n\n" + content));
		startActivity(Intent.createChooser(emailIntent, "Email options"));
	}
}
