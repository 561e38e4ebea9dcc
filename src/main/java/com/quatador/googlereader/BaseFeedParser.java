/*
 * Opens the feed URL as an HTTP connection, signs it with GoogleReaderOauth and hands the response
 * body stream to a subclass's parse(). Each failure returns null and leaves a short message in
 * error: "Bad feed" for a malformed URL, "Authentication error" for a 401, and "Connection error"
 * for other failures. A non-null result is the open body of a 200 response.
 */
package com.quatador.googlereader;

import com.quatador.google.api.GoogleReaderOauth;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Common base for feed parsers: opens a signed connection to the feed
 * and leaves the parsing to parse().
 */
public abstract class BaseFeedParser implements FeedParser 
{
	private final String requestUrl;
	
	protected BaseFeedParser(String url){
		this.requestUrl = url;
	}
	public String error = null; 
	
	
	protected InputStream getInputStream() {
	  error = null;
    URL request;
		try {
			request = new URL(requestUrl);
		} catch (MalformedURLException e) {
			error = "Bad feed";
			return null;
		}  
    HttpURLConnection  requestConnection;
		try {
			requestConnection = ( HttpURLConnection)request.openConnection();
		} catch (IOException e) {
				error = "Connection error";
				return null;
		} 
		GoogleReaderOauth  greader= new GoogleReaderOauth ();
			// signRequest's result becomes error, so a non-null message from it stops the request
			// before connect.
			error = greader.signRequest(requestConnection) ;
			if(error!=null)
				return null;
			try {	
				requestConnection.connect();
				if(requestConnection.getResponseCode()==HttpURLConnection.HTTP_OK){
					return requestConnection.getInputStream();
				}else
				{
					// A 401 clears the shared token and secret, so AndroidSaxFeedParser's next
					// retry sees them null and stops with an authentication error.
					if(requestConnection.getResponseCode()==HttpURLConnection.HTTP_UNAUTHORIZED){
						error = "Authentication error";
						//to get new token and secret
						GoogleReaderOauth.token=null;
						GoogleReaderOauth.secret=null;
						return null;
					}else
					{
						error = "Connection error";
						return null;
					}
				}
			} catch (IOException e) {
					error = "Connection error";
					return null;
			}

	}
}
