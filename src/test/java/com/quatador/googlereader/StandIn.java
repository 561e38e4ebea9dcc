/*
 * Shared setup for the Robolectric tests. start runs a ReaderServer on a free port, points the
 * google.server property at it, and clears GoogleReaderOauth's static sign-in fields so each test
 * begins signed out. signIn runs the app's own OAuth steps against that server. waitFor pumps the
 * main looper while background work finishes.
 */
package com.quatador.googlereader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.quatador.google.api.GoogleReaderOauth;
import com.quatador.stubs.ReaderServer;

import org.robolectric.Robolectric;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

/** Runs the Reader stand-in with its seed for one test, signed out, with google.server pointing at it. */
class StandIn {
	static ReaderServer start() throws IOException {
		return start("stubs/reader-seed.txt");
	}

	static ReaderServer start(String seed) throws IOException {
		// Port 0 takes any free port. The static OAuth fields would otherwise keep the previous
		// test's tokens and flags.
		ReaderServer server = ReaderServer.start(0, seed);
		System.setProperty("google.server", server.baseUrl());
		GoogleReaderOauth.token = null;
		GoogleReaderOauth.secret = null;
		GoogleReaderOauth.authenticationInitiated = false;
		GoogleReaderOauth.googleChromeIsCalled = false;
		return server;
	}

	/** Signs in as the app does: opens the authorize page the app asked for, then fetches the tokens. */
	static void signIn() throws IOException {
		Activity activity = Robolectric.setupActivity(Activity.class);
		new GoogleReaderOauth(activity);
		// Creating GoogleReaderOauth is expected to start an intent holding the authorize URL.
		// Fetching that URL approves the request token before retrieveTokens exchanges it.
		open(shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(new GoogleReaderOauth().retrieveTokens(activity).equals("yes"));
	}

	/** Opens a page as a browser would. */
	static void open(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			in.readAllBytes();
		}
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Tries up to 200 times, 50 ms apart, so about ten seconds. The last idle and check turn a
		// timeout into a failed assert, not a silent pass.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}
}
