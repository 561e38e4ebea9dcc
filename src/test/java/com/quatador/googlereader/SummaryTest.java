/*
 * Robolectric tests of DisplaySummary, the article screen, opened from the Personal Blog list that
 * setUp loads with two rows. openArticle taps the second row and builds the article from the
 * intent started. choose runs menu items there, then returns to the list, where the row is
 * expected to update. inState asks the server whether the article is in a state stream, so each
 * change can be checked on both sides.
 */
package com.quatador.googlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatador.google.api.ReaderCalls;
import com.quatador.stubs.ReaderServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SummaryTest {
	/**
	 * Server id of the Hello world item; inState looks for it among the returned messages.
	 */
	private static final String ITEM = "tag:google.com,2005:reader/item/0000000000000023";
	/**
	 * Zero-based, so the second row.
	 */
	private static final int ROW = 1;
	private ReaderServer server;
	private ActivityController<DisplayNewsFeed> feed;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn();
		DisplayListOfLabelsAndFeeds.unreadOnly = false;
		feed = Robolectric.buildActivity(DisplayNewsFeed.class, new Intent().putExtra("FEEDURL", "http://blog.example.com/index.rss")
				.putExtra("FEEDTITLE", "Personal Blog").putExtra("FEEDTITLECOMPLETE", "Personal Blog")).setup();
		// NewsListTest.column reads the same shared DBhelper.cursor, so the two rows are those of
		// this feed.
		StandIn.waitFor(() -> NewsListTest.column(DBhelper.KEY_ITEM_ID).size() == 2 && !feed.get().pDialog.isShowing());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the article of "Hello world", the second row, as a tap does. */
	private ActivityController<DisplaySummary> openArticle() {
		ListView list = feed.get().getListView();
		// The adapter's item id is passed as a real tap would pass it.
		list.performItemClick(list.getAdapter().getView(ROW, null, list), ROW, list.getAdapter().getItemId(ROW));
		Intent article = shadowOf(feed.get()).getNextStartedActivity();
		// Pausing and stopping the list before building the article matches leaving it; choose
		// later brings the list back.
		feed.pause().stop();
		return Robolectric.buildActivity(DisplaySummary.class, article).setup();
	}

	@Test
	public void starAndUnstarOfARowChangeItsStarColumnOnly() {
		// Works on the local table only, by the row's KEY_ID. The stored values are star and
		// unstar. The share column is compared before and after to show no other column changed.
		int id = Integer.parseInt(NewsListTest.column(DBhelper.KEY_ID).get(ROW));
		List<String> shares = NewsListTest.column(DBhelper.KEY_SHARE);
		feed.get().mDB.markNewsEntryStarred(id);
		assertEquals("star", NewsListTest.column(DBhelper.KEY_STAR).get(ROW));
		feed.get().mDB.markNewsEntryUnStarred(id);
		assertEquals("unstar", NewsListTest.column(DBhelper.KEY_STAR).get(ROW));
		assertEquals(shares, NewsListTest.column(DBhelper.KEY_SHARE));
	}

	/** Chooses the menu items on the article, goes back to the list and waits for the row to show the last one. */
	private void choose(String column, String shown, int... items) throws Exception {
		ActivityController<DisplaySummary> summary = openArticle();
		for (int item : items)
			shadowOf(summary.get()).clickMenuItem(item);
		summary.pause();
		// Same order as pressing back: the article pauses, the list comes to the front, then the
		// article is stopped and destroyed. The wait polls until the row shows the last choice.
		feed.restart().start().resume();
		summary.stop().destroy();
		StandIn.waitFor(() -> shown.equals(NewsListTest.column(column).get(ROW)));
	}

	private boolean inState(int state) {
		ReaderCalls rc = new ReaderCalls();
		// No exclusions and up to 50 items. The assert fails the test if the request itself fails.
		assertTrue(rc.getArticles("NONE", ReaderCalls.LABEL, state, ReaderCalls.NONE_STATE, 50, null));
		for (Message m : rc.messages)
			if (m.getItemId().equals(ITEM))
				return true;
		return false;
	}

	@Test
	public void articleShowsTitleLinkAndText() {
		DisplaySummary summary = openArticle().get();
		assertEquals("Hello world", ((TextView) summary.findViewById(R.id.SummaryHeader)).getText().toString());
		String page = shadowOf((WebView) summary.findViewById(R.id.SummaryWebView)).getLastLoadData().data;
		assertTrue(page.contains(Uri.encode(server.baseUrl() + "/articles/35")));
		assertTrue(page.contains(Uri.encode("<p>My first post.</p>")));
	}

	@Test
	public void statusChoicesApplyOnServerAndRowOnReturn() throws Exception {
		// Each choose builds on the state left by the previous one. First starred and liked are
		// set. Then both are undone while read and shared are set. Then read and shared are
		// undone. After each step the server's state streams must agree with the row.
		choose(DBhelper.KEY_LIKE, "like", R.id.mark_starred, R.id.mark_like);
		assertEquals("starred", NewsListTest.column(DBhelper.KEY_STAR).get(ROW));
		assertTrue(inState(ReaderCalls.STARRED_ARTICLES_STATE));
		assertTrue(inState(ReaderCalls.LIKE_ARTICLES_STATE));

		choose(DBhelper.KEY_SHARE, "broadcast", R.id.mark_unstar, R.id.mark_unlike, R.id.mark_read, R.id.mark_shared);
		List<String> read = NewsListTest.column(DBhelper.KEY_READ);
		assertEquals("read", read.get(ROW));
		assertTrue(!inState(ReaderCalls.STARRED_ARTICLES_STATE) && !inState(ReaderCalls.LIKE_ARTICLES_STATE));
		assertTrue(inState(ReaderCalls.SHARED_ARTICLES_STATE) && inState(ReaderCalls.READ_ARTICLES_STATE));

		choose(DBhelper.KEY_SHARE, "unshare", R.id.mark_unread, R.id.mark_unshare);
		assertEquals("unread", NewsListTest.column(DBhelper.KEY_READ).get(ROW));
		assertTrue(!inState(ReaderCalls.SHARED_ARTICLES_STATE) && !inState(ReaderCalls.READ_ARTICLES_STATE));
	}

	@Test
	public void emailAndPostStartChoosersWithTitleAndText() {
		DisplaySummary summary = openArticle().get();
		shadowOf(summary).clickMenuItem(R.id.email);
		// Email and post go through choosers, so the wrapped intent is read from EXTRA_INTENT.
		Intent email = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("Hello world"));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("My first post."));
		shadowOf(summary).clickMenuItem(R.id.post);
		Intent post = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The expected post text is the title, a colon, a blank line and the summary with its tags
		// stripped.
		assertEquals("Hello world:\n\nMy first post.", post.getStringExtra(Intent.EXTRA_TEXT).trim());
	}
}
