package com.quatador.google.api;

import android.text.format.Time;

import com.quatador.googlereader.AndroidSaxFeedParser;
import com.quatador.googlereader.FeedParser;
import com.quatador.googlereader.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Wraps the Google Reader HTTP calls used by the app. Results and failures come back through the
 * public fields (messages, continueCode, error), not through exceptions, and error holds the text
 * of the last failure.
 */
public class ReaderCalls {
		
	//Calls
		public final static int NONE_STATE = -1;
		private final String GR_API = GoogleReaderOauth.server() + "/reader/";
		private final String LIST_API   = GR_API + "api/0/";
		private final String SUB_LIST_CMND = "subscription/list";
		private final String UNREAD_COUNT_CMND = "unread-count";
		
		private final String BASE_ATOM  = GR_API + "atom/";
		private final String BASE_FEED  = BASE_ATOM + "feed/";
		private final String BASE_LABEL = BASE_ATOM + "user/-/label/";
		private final String STATE        = "user/-/state/com.google/";
		private final String STATE_READ        = STATE + "read";
		private final String STATE_STARRED     = STATE + "starred";
		private final String STATE_SHARED	   = STATE + "broadcast";
		private final String STATE_LIKE	   = STATE + "like";
		private final String STATE_READING_LIST 		= STATE + "reading-list";
		private final String EX_READ           = "xt=" + STATE + "read";
		
		//Article types
		public final static int     FEED = 1;
		public final static int     LABEL= 0;
		
		//States
		public final static int READ_ARTICLES_STATE = 0;
		public final static int KEPT_UNREAD_ARTICLES_STATE = 1;
		public final static int FRESH_ARTICLES_STATE = 2;
		public final static int STARRED_ARTICLES_STATE = 3;
		public final static int SHARED_ARTICLES_STATE = 4;
		public final static int All_ARTICLES_STATE = 5;
		public final static int TRACKING_BODY_LINK_USED_ARTICLES_STATE = 6;
		public final static int TRACKING_EMAILED_ARTICLES_STATE = 7;
		public final static int TRACKING_ITEM_LINK_USED_ARTICLES_STATE = 8;
		public final static int TRACKING_KEPT_UNREAD_ARTICLES_STATE = 9;
		public final static int SHARED_BY_FRIENDS_ARTICLES_STATE = 10;
		public final static int LIKE_ARTICLES_STATE = 11;
		
		
		/**
		 * Indexed by the state constants above, so the order must match them exactly: index 5
		 * ("reading-list") serves All_ARTICLES_STATE, and any index outside 0..11 throws
		 * ArrayIndexOutOfBoundsException.
		 */
		private final String[] states = { "read",
			"kept-unread",
			"fresh",
			"starred",
			"broadcast",
			"reading-list",
		    "tracking-body-link-used",
		    "tracking-emailed",
		    "tracking-item-link-used",
		    "tracking-kept-unread",
		    SHARED_BY_FRIENDS,
		    LIKE};
		
		//Miscellaneous
		private HttpResponse resp;
		
	//Public members	
		public List<Message> messages;
		public String continueCode;
		public String error;
		public static final String UNREAD = "unread";
		public static final String READ = "read";
		public static final String STARRED = "starred";
		public static final String SHARED = "broadcast";
		public static final String UNSTAR = "unstar";
		public static final String UNSHARE = "unshare";
		public static final String LIKE = "like";
		public static final String UNLIKE = "unlike";
		public static final String KEPT_UNREAD = "kept-unread";
		public static final String UNSHARED_BY_FRIENDS ="unshared_by_friends";
		public static final String SHARED_BY_FRIENDS = "broadcast-friends";
		static final long   TOKEN_TIME = 15 * 60 * 1000; //15 minutes
		/**
		 * Static, so the token and its expiry are shared by every ReaderCalls instance. An expiry
		 * of 0 forces the first call to fetch a token.
		 */
		static long	  tokenExpiredTime;
		public static String accessToken;
		
		/**
		 * Starts with an empty message list and no continue code or error.
		 */
		public ReaderCalls(){
			messages     = new ArrayList<Message>();
			continueCode = null;
			error        = null;	
		}
		
	/**
	 * Subscribes to feedUrl, optionally setting a title and label. Returns false with error set on
	 * failure.
	 */
	public boolean addFeed(String feedUrl, String label, String feedTitle)
	{
		if(getAccessToken(false) == false)
			return false;
		
		try {
			
			//
	    	// Add the feed to the user's subscription
	    	//
			
			// Create a new HttpClient and Post Header
		    HttpPost httppost = new HttpPost(LIST_API + "subscription/edit?client=scroll");
		    
		    // Add your data
		    String parms = "";
		    
		    if(feedTitle == null || feedTitle == "") {
		    	//Nothing
		    }
		    else
		    {
		    	parms+= ("t=" + URLEncoder.encode(feedTitle) + "&");
		    }
		    
		    parms+= ("s=" + URLEncoder.encode(feedUrl) + "&");
		    parms+= ("ac=subscribe&");
		    if(label == null || label == "") {
		    	//Nothing
		    }
		    else
		    {
		    	parms+= ("a=" + URLEncoder.encode("user/-/label/" + label) + "&");
		    }
		    // The token is sent in the form body as well as being used to sign the request, so a
		    // stale token is caught by the status check below.
		    parms+= ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
		    
		    StringEntity s1 = new StringEntity(parms);
		    s1.setContentType("application/x-www-form-urlencoded");
		    httppost.setEntity(s1);
			
		    //Sign the request
		    error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
		    if(error != null)
		    	return false;
		    
		    // Execute HTTP Post Request
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpResponse resp = httpClient.execute(httppost);

		    int resStatus = resp.getStatusLine().getStatusCode();
		    
		    // Any non-200 status is handled by forcing a new token and sending once more. A second
		    // non-200 status reports the status line in error.
		    if(resStatus != HttpStatus.SC_OK){
		    	if(getAccessToken(true) != false) {
		    		 // Add your data
				    parms = "";
				    
				    if(feedTitle == null || feedTitle == "") {
				    	//Nothing
				    }
				    else
				    {
				    	parms+= ("t=" + URLEncoder.encode(feedTitle) + "&");
				    }
				    
				    parms+= ("s=" + URLEncoder.encode(feedUrl) + "&");
				    parms+= ("ac=subscribe&");
				    if(label != null && label != "")
				    	parms+= ("a=" + URLEncoder.encode("user/-/label/" + label) + "&");
				    parms+= ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
				    s1 = new StringEntity(parms);
				    s1.setContentType("application/x-www-form-urlencoded");
				    httppost.setEntity(s1);
					
				    //Sign the request
				    error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
				    if(error != null)
				    	return false;
		    		
				    // Execute HTTP Post Request
				    httpClient = new DefaultHttpClient();
				    resp = httpClient.execute(httppost);

				    resStatus = resp.getStatusLine().getStatusCode();
				    
				    if(resStatus != HttpStatus.SC_OK) {
				    	error = "Communication error: " + resp.getStatusLine().toString();
				    	return false;
				    }
		    	}
		    	else
		    		return false;
		    }
		    else
		    	error = null;
		} catch (MalformedURLException e) {
			error = "Bad feed";
			return false;
		} catch (IOException e) {
			error = "Communication error";
			return false;
		}

		return true;
	}
	
	/**
	 * Returns true while a cached token is still in date, unless force is set. Otherwise fetches a
	 * new token from the token service.
	 */
	public boolean getAccessToken(boolean force){
		
		long currentTime = System.currentTimeMillis();
		
		if(force == true || currentTime >= tokenExpiredTime || accessToken == null)
		{
			// Only an IOException while connecting or reading uses up a retry. Failing to open the
			// connection or to sign the request returns at once.
			int numberOfRetries = 3;
			
			
			while(numberOfRetries > 0) {
		
				//
				// 1. Open the connection to the token service
				//
				
				HttpURLConnection request;
				try {
					URL url = new URL(LIST_API + "token");
					request = (HttpURLConnection) url.openConnection();
				} catch (IOException e) {
					error = "Network error";
					return false;
				}
	
			    //
			    // 2. Sign the request (with the OAuth tokens) 
			    //    create the proper header for the authentication
			    //
				
				error = (new GoogleReaderOauth()).signRequest(request);

				if(error != null)
					return false;
				
				try {
				    //
					// 3. Send request + authentication header
					//
	
					request.connect();
					
					//
					// 4. Read the returned token
					//
					
					String in = "";
					String tmpString;
					byte byteGet[] = new byte[2048];
					
				    while(true){
					    //
					    //Read the next chunk
					    //
					    int rc = request.getInputStream().read(byteGet,0,2048);
					    tmpString = new String(byteGet);
					    if(rc == -1)
					    	break;
					    
					    if(rc == 0) {
					    	//nothing read
					    }
					    else
					    {
					    	if(tmpString.length() >= rc)
					    		in += tmpString.substring(0, rc);
					    	else
					    		in += tmpString;
					    }	
					}
				    
				    // Expiry is measured from the time taken before the request was sent: 15 * 60
				    // * 1000 = 900000 ms after that moment.
				    tokenExpiredTime = currentTime + TOKEN_TIME;
				    accessToken = in;
				    accessToken.trim();
				    return true;
				    
				} catch (IOException e) {
					error = "Network error";
				}
				
				numberOfRetries --;
				
			}
			
			// After three failed reads the token is cleared, so the next call fetches a fresh one
			// whatever the expiry says.
			accessToken = null;
			return false;
			
		}
		else
			return true;
		
	}
	
	/**
	 * Builds an Atom feed URL for a feed, a label or a state and replaces messages with the parsed
	 * result. Returns false with error set when parsing yields null.
	 */
	public boolean getArticles(String src, int srcMode, int state, int exfilter, int maxArticlesPerRequest, String continueCode)
	{
		error = null;
		String cCode = "";
		FeedParser fp1 = null;
		boolean ret = false;
		
		this.continueCode = continueCode;
		
		messages = new ArrayList<Message>();
		
		if(continueCode != null && continueCode.equals("") == false)
		{
			cCode = continueCode;
		}
		
		String exRead = "";
		// exfilter must be NONE_STATE or a valid index into states. The matching state is then
		// excluded with an xt= parameter.
		if(exfilter != NONE_STATE)
			exRead = "&" + "xt=" + STATE + states[exfilter];
		
		if(srcMode == FEED) 
		{
			// The continue code is appended verbatim after the other parameters with no '&' added,
			// so it must already carry its own parameter prefix.
			fp1 = new AndroidSaxFeedParser(BASE_FEED + src + "?n=" + maxArticlesPerRequest + "&r=n" + exRead + cCode);
		}
		else if(srcMode == LABEL) 
		{
			if (state == NONE_STATE)
			{
				fp1 = new AndroidSaxFeedParser(BASE_LABEL + src + "?n=" + maxArticlesPerRequest + "&r=n" + exRead + cCode);
			}
			else
			{
				fp1 = new AndroidSaxFeedParser(BASE_ATOM + STATE + states[state] + "?n=" + maxArticlesPerRequest + "&r=n" + exRead + cCode);
			}
		}
		
		// fp1 is still null unless srcMode was FEED or LABEL, so any other mode ends in a
		// NullPointerException here.
		messages.clear();
		messages = fp1.parse();
		
		if(messages == null)
		{
			error = AndroidSaxFeedParser.error;
		}
		else
		{
			// The continue code and error are read from static fields of AndroidSaxFeedParser.
			// They describe this call only if no other parse runs between parse() and these reads.
			this.continueCode = AndroidSaxFeedParser.continueCode;
			error = null;
			ret = true;
		}
		
		return ret;
	}
	
	/**
	 * GETs the command URL with a signed request and returns the body text, trying up to three
	 * times. Returns null on a signing failure, a malformed URL, an authentication challenge or
	 * exhausted retries.
	 */
	private String getFromGoogle(String command){
		
		error = null;
		
		String in = "";
		byte byteGet[] = new byte[2048];
		int numberOfRetries = 3;
		
		while(numberOfRetries > 0){
			try {
			    //
				// 1. Open the connection
				//
			    
				URL url = new URL(command);
				HttpURLConnection request = (HttpURLConnection) url.openConnection();
	
			    //
			    // 2. Sign the request (with the OAuth tokens) 
			    //    create the proper header for the authentication
			    //
				
				error = ((new GoogleReaderOauth()).signRequest(request));
				if(error != null)
					return null;
				
			    //
				// 3. Send request + authentication header
				//

				request.connect();
				
				//
				// 4. Read the response
				//
	
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				
			    while(true){
				    //
				    //Read the next chunk
				    //
				    int rc = request.getInputStream().read(byteGet,0,2048);
				    if(rc == -1)
				    	break;
				    
				    bytes.write(byteGet, 0, rc);
				}
			    in = bytes.toString("UTF-8");
			    
			    error = null;
			    in.trim();
			    // This body is treated as a busy reply. It is retried like an IOException, and if
			    // all three attempts end this way, the method returns null with the busy message
			    // in error.
			    if(in.equals("<object><boolean name=\"denied\">true</boolean><list name=\"unreadcounts\"/></object>"))
			    {
			    	error = "Server busy, try again later ...";
			    	in = "";
			    }
			    else
			    {
			    	return in;
			    }
			    
		    } catch (MalformedURLException e) {
				error = "Bad feed";
				return null;
			} catch (IOException e) {
				error = e.getMessage();
				// This authentication failure is not retried, because repeating the same signed
				// request would fail the same way.
				if("Received authentication challenge is null".equals(error)){
					return null;
				}
			}
			
			numberOfRetries-- ;
			
		}
		
		// After the retries run out, error keeps the message from the last attempt.
		return null;
	}
	
	public String getSubscriptionCount(){
		
		error = null;
		String command = LIST_API + UNREAD_COUNT_CMND;
		
		String tmp = getFromGoogle(command);
		// error is checked rather than tmp, because getFromGoogle leaves error null only when it
		// returns a response.
		if(error == null)
			return tmp;
		else
			return null;
	}

	
	public String getSubscriptionList(){
		
		error = null;
		String command = LIST_API + SUB_LIST_CMND;
		
		String tmp = getFromGoogle(command);
		if(error == null)
			return tmp;
		else
			return null;
	}
	
	/**
	 * Returns the trimmed response, or null when the request fails.
	 */
	public String getUnreadItems(String label){
		
		error = null;
		String command = BASE_LABEL + label + "?n=63&" + EX_READ;
		
		String tmp = getFromGoogle(command);
		if(tmp != null)
			return tmp.trim();
		
			return null;
	}
	
	public boolean markFeedRead(String feedUrl, String feedTitle)
	{
		error = null;
		
		if(getAccessToken(false) == false)
			return false;
		
		Time t = new Time();
	    t.setToNow();
	    long now = t.toMillis(true);
	    // Three digits are appended rather than a value added, so the millisecond count becomes a
	    // count one unit short of the next millisecond. For example, 1000 becomes "1000999".
	    String startTime = String.valueOf(now) + "999";
	    
		// A null feedUrl marks the whole reading list, sent under the title "all".
		String streamId = "feed/" + feedUrl;
		if(feedUrl == null)
		{
			streamId  = STATE_READING_LIST;
			feedTitle = "all";
		}
		
		try {
			
			//
	    	// Mark all RSS articles of this feed as read
	    	//
			
			// Create a new HttpClient and Post Header
		    HttpPost httppost = new HttpPost(LIST_API + "mark-all-as-read?client=scroll");

		    // Add your data
		    String parms = "t=" + URLEncoder.encode(feedTitle) + "&";
		    parms+= ("s=" + URLEncoder.encode(streamId) + "&");
		    parms+= ("ts=" + startTime + "&");
		    parms+= ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
		    StringEntity s1 = new StringEntity(parms);
		    s1.setContentType("application/x-www-form-urlencoded");
		    httppost.setEntity(s1);
		
		    //Sign the request
		    error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
		    if(error != null)
		    	return false;
		    
		    // Execute HTTP Post Request
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpResponse resp = httpClient.execute(httppost);
		    int resStatus = resp.getStatusLine().getStatusCode();
		    
		    if(resStatus != HttpStatus.SC_OK){
		    	if(getAccessToken(true) != false) {
		    		
		    		// Add your data
		    	    parms = "t=" + URLEncoder.encode(feedTitle) + "&";
		    	    parms+= ("s=" + URLEncoder.encode(streamId) + "&");
		    	    parms+= ("ts=" + startTime + "&");
		    	    parms+= ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
		    	    s1 = new StringEntity(parms);
		    	    s1.setContentType("application/x-www-form-urlencoded");
		    	    httppost.setEntity(s1);
		    	
		    	    //Sign the request
		    	    error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
		    	    if(error != null)
		    	    	return false;
		    	    
		    	    // Execute HTTP Post Request
		    	    resp = new DefaultHttpClient().execute(httppost);
		    	    resStatus = resp.getStatusLine().getStatusCode();
		    	    
		    	    if(resStatus != HttpStatus.SC_OK) {
		    	    	error = "Communication error: " + resp.getStatusLine().toString();
		    	    	return false;
		    	    }
		    	}
		    	else
		    		return false;
		    }
		    	    
			// The response body is read and discarded, with or without a Content-Length.
		    EntityUtils.consume(resp.getEntity());

			//Set error to null
		    error = null;
			
		} catch (MalformedURLException e) {
			error = "Server problem, try again later";
			return false;
		} catch (IOException e) {
			error = "Communication error";
			return false;
		}

		return true;
	}
	
	public boolean removeFeed(String feedUrl, String label){
		
		if(getAccessToken(false) == false)
			return false;
		
		try {
			// Create a new HttpClient and Post Header
		    HttpPost httppost = new HttpPost(LIST_API + "subscription/edit?client=scroll");

		    // Add your data
		    String parms = "s=" + URLEncoder.encode(feedUrl) + "&";
		    if(label == null || label == "") {
		    	//Nothing
		    }
		    else
		    {
		    	parms+= ("r=" + URLEncoder.encode(label) + "&");
		    }
		    parms+= ("ac=unsubscribe&");
		    parms+= ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
		    StringEntity s1 = new StringEntity(parms);
		    s1.setContentType("application/x-www-form-urlencoded");
		    httppost.setEntity(s1);
			
		    //Sign the request
		    error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
		    if(error != null)
		    	return false;
		    
		    // Execute HTTP Post Request
		    DefaultHttpClient httpClient = new DefaultHttpClient();
		    HttpResponse resp = httpClient.execute(httppost);
		    int resStatus = resp.getStatusLine().getStatusCode();
		    
		    if(resStatus != HttpStatus.SC_OK){
		    	if(getAccessToken(true) != false) {
		    		
		    		// Add your data
				    parms = "s=" + URLEncoder.encode(feedUrl) + "&";
				    parms+= ("ac=unsubscribe&");
				    parms+= ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
				    s1 = new StringEntity(parms);
				    s1.setContentType("application/x-www-form-urlencoded");
				    httppost.setEntity(s1);
					
				    //Sign the request
				    error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
				    if(error != null)
				    	return false;
				    
				    // Execute HTTP Post Request
				    httpClient = new DefaultHttpClient();
				    resp = httpClient.execute(httppost);
		    		
				    resStatus = resp.getStatusLine().getStatusCode();
				    
				    if(resStatus != HttpStatus.SC_OK) {
				    	error = "Communication error: " + resp.getStatusLine().toString();
				    	return false;
				    }
		    	}
		    	else
		    		return false;
		    }
		    
		    EntityUtils.consume(resp.getEntity());
			
		    error = null;
			
		} catch (MalformedURLException e) {
			error = "Bad feed";
			return false;
		} catch (IOException e) {
			error = "Communication error";
			return false;
		}

		return true;
	}
	
	public boolean setNewsItemStatus(String feedUrl, String itemId, String status) {

		error = null;
		
		if(getAccessToken(false) == false)
			return false;

		try {
			// Create a new HttpClient and Post Header
			HttpPost httppost = new HttpPost(LIST_API + "edit-tag?client=scroll");

			// Add your data
			String parms = "";
			
			// Each status adds (a=) or removes (r=) one state tag. An unrecognised status sends no
			// tag at all, and a null status throws NullPointerException.
			if(status.equals(READ)){
				parms += ("a=" + URLEncoder.encode(STATE_READ)  + "&");
			}
			else if(status.equals(UNREAD)){
				parms += ("r=" + URLEncoder.encode(STATE_READ)  + "&");
			}
			else if(status.equals(STARRED)) {
				parms += ("a=" + URLEncoder.encode(STATE_STARRED)  + "&");
			}
			else if(status.equals(UNSTAR)) {
				parms += ("r=" + URLEncoder.encode(STATE_STARRED)  + "&");
			}
			else if(status.equals(SHARED)) {
				parms += ("a=" + URLEncoder.encode(STATE_SHARED)  + "&");
			}
			else if(status.equals(UNSHARE)) {
				parms += ("r=" + URLEncoder.encode(STATE_SHARED)  + "&");
			}
			else if(status.equals(LIKE)) {
				parms += ("a=" + URLEncoder.encode(STATE_LIKE)  + "&");
			}
			else if(status.equals(UNLIKE)) {
				parms += ("r=" + URLEncoder.encode(STATE_LIKE)  + "&");
			}
			String tagParms = parms;
			parms += ("async=true&");
			parms += ("s=" + URLEncoder.encode("feed/" + feedUrl , "UTF-8") + "&");
			// itemId is optional. Without it, no i= parameter is sent.
			if(itemId != null)
				parms += ("i=" + URLEncoder.encode(itemId, "UTF-8")       + "&");
			parms += ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
			
			StringEntity s1 = new StringEntity(parms);
			s1.setContentType("application/x-www-form-urlencoded");
			httppost.setEntity(s1);
		
			//Sign the request
			error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
			if(error != null)
				return false;
	
			// Execute HTTP Post Request
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Assigns the resp field rather than a local, so the last response stays on the
			// instance after the call.
			resp = httpClient.execute(httppost);
			int resStatus = resp.getStatusLine().getStatusCode();
			
			if(resStatus != HttpStatus.SC_OK){
				
				if(getAccessToken(true) != false){
					
					parms = tagParms;
					parms += ("async=true&");
					parms += ("s=" + URLEncoder.encode("feed/" + feedUrl , "UTF-8") + "&");
					if(itemId != null)
						parms += ("i=" + URLEncoder.encode(itemId, "UTF-8")       + "&");
					parms += ("T=" + URLEncoder.encode(accessToken.trim(), "UTF-8"));
					
					s1 = new StringEntity(parms);
					s1.setContentType("application/x-www-form-urlencoded");
					httppost.setEntity(s1);
				
					//Sign the request
					error = ((new GoogleReaderOauth()).signCommonsHttpRequest(httppost));
					if(error != null)
						return false;
			
					// Execute HTTP Post Request
					httpClient = new DefaultHttpClient();
					resp = httpClient.execute(httppost);
					resStatus = resp.getStatusLine().getStatusCode();
					
					if(resStatus != HttpStatus.SC_OK)
					{
						error = "Communication error";
						return false;
					}
				}
				else
					return false;
			}
			
			EntityUtils.consume(resp.getEntity());

			//set error to null
			error = null;
			
		} catch (MalformedURLException e) {
			error = "Bad feed";
			return false;
		} catch (IOException e) {
			error = "Communication error";
			return false;
		}

		return true;
	}
}
