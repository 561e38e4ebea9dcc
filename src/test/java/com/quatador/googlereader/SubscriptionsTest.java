package com.quatador.googlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.quatador.stubs.ReaderServer;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionsTest {
	private ReaderServer server;

	@After
	public void tearDown() {
		server.stop();
	}

	private DisplayListOfLabelsAndFeeds open(String seed) throws Exception {
		server = StandIn.start(seed);
		StandIn.signIn();
		// listName is static and may still hold another screen's value, so it is set to ALL_ITEMS
		// before the screen is built.
		DisplayListOfLabelsAndFeeds.listName = DisplayListOfLabelsAndFeeds.ALL_ITEMS;
		DisplayListOfLabelsAndFeeds screen = Robolectric.buildActivity(DisplayListOfLabelsAndFeeds.class).setup().get();
		// The adapter is set only once loading ends, so its presence means the lists can be read.
		StandIn.waitFor(() -> screen.getExpandableListView().getExpandableListAdapter() != null);
		return screen;
	}

	@SuppressWarnings("unchecked")
	private static String text(Object map, String key) {
		return ((Map<String, String>) map).get(key);
	}

	@Test
	public void labelsWithTotalsThenFeedsUnlabeledLastAndEachRowOpensItsNews() throws Exception {
		DisplayListOfLabelsAndFeeds screen = open("stubs/reader-seed.txt");
		ExpandableListAdapter a = screen.getExpandableListView().getExpandableListAdapter();
		// Three groups are expected: News, Tech, and a last group with no name that holds the
		// unlabeled feed, whose first child is the feed itself.
		assertEquals(3, a.getGroupCount());
		assertEquals("News", text(a.getGroup(0), "name"));
		assertEquals("16", text(a.getGroup(0), "number"));
		assertEquals("Tech", text(a.getGroup(1), "name"));
		assertNull(text(a.getGroup(2), "name"));
		assertEquals("Personal Blog", text(a.getChild(2, 0), "name"));
		// Each label group starts with an All in folder child carrying the label's total: 16 for
		// News is 13 + 2 + 1 from its three feeds.
		String[] news = { "All in folder", "World News", "Café Bulletin", "Gadget Blog" };
		String[] counts = { "16", "13", "2", "1" };
		for (int i = 0; i < news.length; i++) {
			assertEquals(news[i], text(a.getChild(0, i), "name"));
			assertEquals(counts[i], text(a.getChild(0, i), "number"));
		}

		ExpandableListView list = screen.getExpandableListView();
		list.expandGroup(0);
		// These are flat positions. With group 0 expanded, 0 is the News header, 1 its All in
		// folder child and 2 World News.
		list.performItemClick(null, 1, 0);
		Intent folder = shadowOf(screen).getNextStartedActivity();
		assertEquals(DisplayNewsLabels.class.getName(), folder.getComponent().getClassName());
		assertEquals("News", folder.getStringExtra("LABELTITLE"));
		list.performItemClick(null, 2, 0);
		Intent feed = shadowOf(screen).getNextStartedActivity();
		assertEquals(DisplayNewsFeed.class.getName(), feed.getComponent().getClassName());
		assertEquals("http://news.example.com/rss", feed.getStringExtra("FEEDURL"));
	}

	@Test
	public void leavingWhileLoadingClosesThatLoadsDialog() throws Exception {
		server = StandIn.start();
		StandIn.signIn();
		ActivityController<DisplayListOfLabelsAndFeeds> screen = Robolectric.buildActivity(DisplayListOfLabelsAndFeeds.class);
		ProgressDialog first;
		synchronized (server) { // the stand-in answers only once the screen has been left
			screen.setup();
			// pDialog is static, so the first load's dialog is kept here before the second load
			// replaces it.
			first = DisplayListOfLabelsAndFeeds.pDialog;
			screen.pause().stop();
		}
		screen.restart().start().resume();
		StandIn.waitFor(() -> screen.get().getExpandableListView().getExpandableListAdapter() != null
				&& !DisplayListOfLabelsAndFeeds.pDialog.isShowing());
		// That first dialog must have been dismissed, even though its load ended after the screen
		// was left.
		assertFalse(first.isShowing());
	}

	@Test
	public void emptyAccountYesSubscribesStarterFeedsUnderLabels() throws Exception {
		DisplayListOfLabelsAndFeeds screen = open(null);
		AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		StandIn.waitFor(() -> screen.getExpandableListView().getExpandableListAdapter().getGroupCount() == 7);
		int feeds = 0;
		// One child per group is subtracted as its All in folder row, leaving 15 starter feeds
		// across the seven groups.
		for (int g = 0; g < 7; g++)
			feeds += screen.getExpandableListView().getExpandableListAdapter().getChildrenCount(g) - 1;
		assertEquals(15, feeds);
		// Asks the server directly, to show the labels were saved there too.
		assertTrue(new com.quatador.google.api.ReaderCalls().getSubscriptionList()
				.contains("<string name=\"label\">Travel</string>"));
	}

	@Test
	public void emptyAccountNoClosesTheScreen() throws Exception {
		DisplayListOfLabelsAndFeeds screen = open(null);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StandIn.waitFor(screen::isFinishing);
	}

	@Test
	public void failingServerShowsToastAndCloses() throws Exception {
		server = StandIn.start();
		StandIn.signIn();
		// The server is stopped after sign-in, so the screen's first load fails. A toast and
		// finishing are expected.
		server.stop();
		DisplayListOfLabelsAndFeeds screen = Robolectric.buildActivity(DisplayListOfLabelsAndFeeds.class).setup().get();
		StandIn.waitFor(screen::isFinishing);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}
}
