/*
 * Runs an OAuth 1.0 sign-in against the accounts paths of server() and then signs outgoing
 * requests. The Activity constructor fetches a request token, keeps its consumer and provider in
 * static fields, and opens the authorize page. A later retrieveTokens exchanges that pair for the
 * access token and stores it both in the static token and secret fields and in shared preferences.
 * The signing methods read only those two fields, so they fail until retrieveTokens has succeeded.
 * All state is static and shared by every instance.
 */
package com.quatador.google.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.quatador.googlereader.DisplayListOfLabelsAndFeeds;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import org.apache.http.client.methods.HttpPost;

/**
 * OAuth 1.0 sign-in with the Reader API's sign-in service on the google.server setting, and the
 * signing of every request with the access token it gave.
 */
public class GoogleReaderOauth {
	/** The access token and its secret; null until signed in. */
	public static String token;
	public static String secret;
	/** A sign-in is under way: the authorize page was opened. */
	public static boolean authenticationInitiated = false;
	/** The browser has been in front since the sign-in began. */
	public static boolean googleChromeIsCalled = false;

	private static final String CONSUMER_KEY = "anonymous";
	private static final String CONSUMER_SECRET = "anonymous";
	private static final String SCOPE = "http://www.google.com/reader/api";

	/** The request token's consumer and provider, kept while the sign-in is under way. */
	private static OAuthConsumer requestConsumer;
	private static OAuthProvider provider;

	/**
	 * The google.server property moves every accounts URL to another host, which is how the tests
	 * reach their local server.
	 */
	public static String server() {
		return System.getProperty("google.server", "https://www.google.com");
	}

	public GoogleReaderOauth() {
	}

	/**
	 * Starts sign-in: gets a request token and opens the authorize page in the browser. Does
	 * nothing while a sign-in is already under way.
	 */
	public GoogleReaderOauth(Activity activity) {
		if (authenticationInitiated)
			return;
		String accounts = server() + "/accounts/";
		OAuthConsumer consumer = new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET);
		OAuthProvider p = new DefaultOAuthProvider(
				accounts + "OAuthGetRequestToken?scope=" + URLEncoder.encode(SCOPE),
				accounts + "OAuthGetAccessToken", accounts + "OAuthAuthorizeToken");
		try {
			// OUT_OF_BAND gives no callback URL, so the approval is not redirected back to the
			// app.
			String authorizeUrl = p.retrieveRequestToken(consumer, OAuth.OUT_OF_BAND);
			// These are stored only after the token request succeeds, so a failure leaves the flag
			// clear and a later call can start over.
			requestConsumer = consumer;
			provider = p;
			googleChromeIsCalled = false;
			authenticationInitiated = true;
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)));
		} catch (OAuthException e) {
			// not reachable or refused: the next resume tries again
		}
	}

	/**
	 * Exchanges the approved request token for the access token and saves it. Returns "yes", or
	 * "no" on any failure; either way the sign-in under way ends.
	 */
	public String retrieveTokens(Activity activity) {
		// The pair is taken and cleared first, so a second call, or a call after a failed
		// exchange, returns "no" instead of reusing the request token.
		OAuthConsumer consumer = requestConsumer;
		OAuthProvider p = provider;
		requestConsumer = null;
		provider = null;
		authenticationInitiated = false;
		googleChromeIsCalled = false;
		if (consumer == null || p == null)
			return "no";
		try {
			// No verifier is sent with the exchange.
			p.retrieveAccessToken(consumer, null);
		} catch (OAuthException e) {
			return "no";
		}
		token = consumer.getToken();
		secret = consumer.getTokenSecret();
		// Saved under oauth_token and oauth_signature in the app's private preferences; commit
		// writes them before returning.
		activity.getSharedPreferences(DisplayListOfLabelsAndFeeds.PREFS_NAME, Activity.MODE_PRIVATE).edit()
				.putString("oauth_token", token)
				.putString("oauth_signature", secret)
				.commit();
		return "yes";
	}

	/** Signs the request with the access token; returns null, or why it could not. */
	public String signRequest(HttpURLConnection request) {
		// A fresh consumer is made per call and given the static token and secret in sign, so no
		// signing state lives between requests.
		return sign(new DefaultOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET), request);
	}

	/** Signs the post with the access token; returns null, or why it could not. */
	public String signCommonsHttpRequest(HttpPost request) {
		return sign(new CommonsHttpOAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET), request);
	}

	private static String sign(OAuthConsumer consumer, Object request) {
		// A missing token or secret means not signed in, and it is reported with the same text as
		// a signing failure.
		if (token == null || secret == null)
			return "Authentication error";
		consumer.setTokenWithSecret(token, secret);
		try {
			consumer.sign(request);
			return null;
		} catch (OAuthException e) {
			return "Authentication error";
		}
	}
}
