/*
 * Runs ReaderCalls against a local stub server seeded from stubs/reader-seed.txt, on an Android
 * test runtime. setUp points google.server at that server, clears GoogleReaderOauth's static state
 * and goes through the whole sign-in: the authorize page is recorded, requested directly, and
 * retrieveTokens must then succeed. Each test checks its writes by reading back through the same
 * API, so a failed write shows up as a wrong read. A fresh server starts for every test, so
 * changes never carry over from one test to the next.
 */
package com.quatador.google.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.quatador.googlereader.Message;
import com.quatador.stubs.ReaderServer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderCallsTest {
	private static final String NEWS = "http://news.example.com/rss";
	private static final String ITEM13 = "tag:google.com,2005:reader/item/000000000000000d";
	private ReaderServer server;
	private ReaderCalls rc;

	@Before
	public void setUp() throws Exception {
		server = ReaderServer.start(0, "stubs/reader-seed.txt");
		System.setProperty("google.server", server.baseUrl());
		// Sign-in state is static, so a token or an open sign-in left by an earlier test would
		// skip or change this flow.
		GoogleReaderOauth.token = null;
		GoogleReaderOauth.secret = null;
		GoogleReaderOauth.authenticationInitiated = false;
		GoogleReaderOauth.googleChromeIsCalled = false;
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The test runtime records the started intent instead of opening a browser, and the next
		// line reads the authorize URL from it.
		new GoogleReaderOauth(a);
		try (InputStream in = new URL(shadowOf(a).getNextStartedActivity().getDataString()).openStream()) {
			// Only the request to the authorize page matters; its body is read and thrown away.
			in.readAllBytes();
		}
		// A fresh instance can finish the exchange because the request token is kept in static
		// fields.
		assertEquals("yes", new GoogleReaderOauth().retrieveTokens(a));
		// an unexpired edit token the server does not know: each test's first edit must renew it
		ReaderCalls.accessToken = "Tstale";
		ReaderCalls.tokenExpiredTime = Long.MAX_VALUE;
		rc = new ReaderCalls();
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	private List<Message> articles(String src, int mode, int state, int exfilter, String c) {
		// The error text serves as the assertion message, so a failed call reports why.
		assertTrue(rc.error, rc.getArticles(src, mode, state, exfilter, 20, c));
		assertNull(rc.error);
		return rc.messages;
	}

	private List<String> ids(List<Message> ms) {
		List<String> ids = new ArrayList<>();
		for (Message m : ms)
			ids.add(m.getItemId());
		return ids;
	}

	@Test
	public void subscriptionListAndCountHoldTheSeed() {
		String list = rc.getSubscriptionList();
		assertNull(rc.error);
		for (String s : new String[] { "feed/" + NEWS, "World News", "feed/http://blog.example.com/index.rss",
				"Personal Blog", "user/-/label/Tech" })
			assertTrue(s, list.contains(s));
		String counts = rc.getSubscriptionCount();
		assertNull(rc.error);
		// Counts arrive as XML text, so the id and count elements are matched as adjacent markup.
		assertTrue(counts, counts.contains("<string name=\"id\">feed/" + NEWS
				+ "</string><number name=\"count\">13</number>"));
	}

	@Test
	public void getArticlesPagesFiltersAndSelectsByLabelAndState() {
		List<Message> page = articles(NEWS, ReaderCalls.FEED, ReaderCalls.NONE_STATE, ReaderCalls.NONE_STATE, null);
		// The feed spans two pages, 20 articles here and 5 on the next, 25 in all.
		assertEquals(20, page.size());
		// Dates are compared as numbers and must fall strictly, so the newest article comes first.
		for (int i = 1; i < page.size(); i++)
			assertTrue(Long.parseLong(page.get(i - 1).getDate()) > Long.parseLong(page.get(i).getDate()));
		Message first = page.get(0);
		assertEquals("Photo of the day", first.getTitle());
		assertEquals("unread", first.getItemReadStatus());
		assertNull(first.getItemStarStatus());
		assertEquals("feed/" + NEWS, first.getFeedUrl());
		assertEquals("World News", first.getFeedTitle());
		assertEquals(server.baseUrl() + "/articles/25", first.getLink());
		assertEquals("tag:google.com,2005:reader/item/0000000000000019", first.getItemId());
		String c = rc.continueCode;
		assertNotNull(c);

		// The &c= prefix is added by the caller, as DisplayNews also does.
		List<Message> rest = articles(NEWS, ReaderCalls.FEED, ReaderCalls.NONE_STATE, ReaderCalls.NONE_STATE, "&c=" + c);
		assertEquals(5, rest.size());
		assertNull(rc.continueCode);
		assertEquals("World story 5", rest.get(0).getTitle());
		assertEquals("World story 3", rest.get(2).getTitle());
		assertEquals("read", rest.get(2).getItemReadStatus());
		assertEquals("starred", rest.get(2).getItemStarStatus());

		// Excluding read articles leaves 13, the same number as the unread count checked in the
		// subscription test.
		List<Message> unread = articles(NEWS, ReaderCalls.FEED, ReaderCalls.NONE_STATE, ReaderCalls.READ_ARTICLES_STATE, null);
		assertEquals(13, unread.size());
		for (Message m : unread)
			assertEquals("unread", m.getItemReadStatus());

		List<Message> tech = articles("Tech", ReaderCalls.LABEL, ReaderCalls.NONE_STATE, ReaderCalls.NONE_STATE, null);
		assertEquals(6, tech.size());
		for (Message m : tech)
			assertTrue(m.getFeedUrl(), m.getFeedUrl().equals("feed/http://tech.example.net/atom")
					|| m.getFeedUrl().equals("feed/http://gadgets.example.com/rss?format=xml"));

		// A null source with the starred state selects starred articles across all feeds.
		List<Message> starred = articles(null, ReaderCalls.LABEL, ReaderCalls.STARRED_ARTICLES_STATE, ReaderCalls.NONE_STATE, null);
		assertEquals(4, starred.size());
		for (Message m : starred)
			assertEquals("starred", m.getItemStarStatus());
	}

	@Test
	public void addFeedThenRemoveFeedShowInTheList() {
		String feed = "feed/http://new.example.com/rss";
		assertTrue(rc.error, rc.addFeed(feed, "Added", null));
		String list = rc.getSubscriptionList();
		assertTrue(list, list.contains("<string name=\"id\">" + feed + "</string>"));
		assertTrue(list, list.contains("<string name=\"label\">Added</string>"));
		assertTrue(rc.error, rc.removeFeed(feed, null));
		assertFalse(rc.getSubscriptionList().contains(feed));

		String unlabeled = "feed/http://plain.example.com/rss";
		// Made stale again so this second edit also has to renew the token.
		ReaderCalls.accessToken = "Tstale";
		assertTrue(rc.error, rc.addFeed(unlabeled, null, "Plain"));
		list = rc.getSubscriptionList();
		// A feed added without a label gets the given title and an empty categories list.
		assertTrue(list, list.contains("<string name=\"id\">" + unlabeled
				+ "</string><string name=\"title\">Plain</string><list name=\"categories\"></list>"));
	}

	@Test
	public void markFeedReadLeavesNoUnreadArticles() {
		assertTrue(rc.error, rc.markFeedRead(NEWS, "World News"));
		assertTrue(articles(NEWS, ReaderCalls.FEED, ReaderCalls.NONE_STATE, ReaderCalls.READ_ARTICLES_STATE, null).isEmpty());
		// A null feed and title mark everything read, which the next line checks across all
		// articles.
		assertTrue(rc.error, rc.markFeedRead(null, null));
		assertTrue(articles(null, ReaderCalls.LABEL, ReaderCalls.All_ARTICLES_STATE, ReaderCalls.READ_ARTICLES_STATE, null).isEmpty());
	}

	@Test
	public void setNewsItemStatusStarsUnstarsReadsAndUnreads() {
		int starred = ReaderCalls.STARRED_ARTICLES_STATE, none = ReaderCalls.NONE_STATE, label = ReaderCalls.LABEL;
		// Each status change is checked through the list that should gain or lose the item.
		assertTrue(rc.error, rc.setNewsItemStatus(NEWS, ITEM13, ReaderCalls.STARRED));
		assertTrue(ids(articles(null, label, starred, none, null)).contains(ITEM13));
		assertTrue(rc.error, rc.setNewsItemStatus(NEWS, ITEM13, ReaderCalls.UNSTAR));
		assertFalse(ids(articles(null, label, starred, none, null)).contains(ITEM13));

		int read = ReaderCalls.READ_ARTICLES_STATE, feed = ReaderCalls.FEED;
		assertTrue(rc.error, rc.setNewsItemStatus(NEWS, ITEM13, ReaderCalls.READ));
		assertFalse(ids(articles(NEWS, feed, none, read, null)).contains(ITEM13));
		assertTrue(rc.error, rc.setNewsItemStatus(NEWS, ITEM13, ReaderCalls.UNREAD));
		assertTrue(ids(articles(NEWS, feed, none, read, null)).contains(ITEM13));
	}

	@Test
	public void getUnreadItemsGivesTheLabelsUnreadAtom() {
		// Only unread items under the News label may appear: the first list must be present, while
		// read items and other labels' items must not.
		String atom = rc.getUnreadItems("News");
		assertNull(rc.error);
		for (String t : new String[] { "World story 13", "Photo of the day", "Evening briefing", "Gadget of the week" })
			assertTrue(t, atom.contains(t));
		for (String t : new String[] { "World story 12", "Morning briefing", "Gadget repair", "Compiler news" })
			assertFalse(t, atom.contains(t));
	}

	@Test
	public void unreachableServerSetsError() {
		// Nulled after stopping so tearDown does not stop the server a second time.
		server.stop();
		server = null;
		rc = new ReaderCalls();
		// When the server is unreachable the result is null text plus an error, not an exception.
		assertNull(rc.getSubscriptionList());
		assertNotNull(rc.error);
		assertFalse(rc.getArticles(NEWS, ReaderCalls.FEED, ReaderCalls.NONE_STATE, ReaderCalls.NONE_STATE, 20, null));
		assertNotNull(rc.error);
	}
}
