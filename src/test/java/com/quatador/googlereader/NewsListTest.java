package com.quatador.googlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatador.google.api.ReaderCalls;
import com.quatador.stubs.ReaderServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewsListTest {
	private ReaderServer server;

	@Before
	public void setUp() throws Exception {
		server = StandIn.start();
		StandIn.signIn();
		// unreadOnly is static; unreadOnlyShowsNoReadItem sets it to true, so it is reset here
		// before every test.
		DisplayListOfLabelsAndFeeds.unreadOnly = false;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	static <T extends DisplayNews> T open(Class<T> screen, Intent intent, int rows) throws Exception {
		T list = Robolectric.buildActivity(screen, intent).setup().get();
		// Polls because the screen loads in the background. The rows can be written while the
		// dialog is still up, so both conditions are needed before asserting.
		StandIn.waitFor(() -> column(DBhelper.KEY_ITEM_ID).size() == rows && !list.pDialog.isShowing());
		return list;
	}

	static DisplayNewsFeed openFeed(String url, int rows) throws Exception {
		return open(DisplayNewsFeed.class, new Intent().putExtra("FEEDURL", url).putExtra("FEEDTITLE", "World")
				.putExtra("FEEDTITLECOMPLETE", "World News"), rows);
	}

	static DisplayNewsLabels openLabel(String label, int listName, int rows) throws Exception {
		return open(DisplayNewsLabels.class, new Intent().putExtra("LABELTITLE", label).putExtra("LISTNAME", listName), rows);
	}

	/** One column of the rows the list shows, in their order. */
	static List<String> column(String name) {
		List<String> values = new ArrayList<String>();
		Cursor c = DBhelper.cursor;
		// requery refreshes the shared cursor so rows written by background work since the last
		// read are seen. Blob cells, such as stored icons, are reported as the word blob.
		c.requery();
		int i = c.getColumnIndex(name);
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			values.add(c.getType(i) == Cursor.FIELD_TYPE_BLOB ? "blob" : c.getString(i));
		return values;
	}

	private static ListView list(DisplayNews screen) {
		return screen.getListView();
	}

	@Test
	public void feedShowsRowsLoadsMoreRefreshesAndGetsIcons() throws Exception {
		// This feed is expected to have more than 20 items, so the first load shows one page of 20
		// rows plus a footer for more.
		DisplayNewsFeed feed = openFeed("http://news.example.com/rss", 20);
		View row = list(feed).getAdapter().getView(0, null, list(feed));
		assertEquals("Photo of the day", ((TextView) row.findViewById(R.id.News_Title)).getText().toString());
		assertFalse(((TextView) row.findViewById(R.id.Short_Description)).getText().toString().contains("<"));
		assertEquals("World News", ((TextView) row.findViewById(R.id.News_Source)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.News_Date)).getText().toString().contains("2026"));
		assertEquals(R.drawable.read_icon_not, shadowOf(((ImageView) row.findViewById(R.id.Read)).getDrawable()).getCreatedFromResId());
		// Icons arrive after the rows, so this waits until no KEY_IMG cell is null.
		StandIn.waitFor(() -> !column(DBhelper.KEY_IMG).contains(null));

		ListView l = list(feed);
		assertEquals(1, l.getFooterViewsCount());
		// Position 20 is the footer, one past rows 0 to 19. Tapping it loads the next page, 25
		// rows in all, after which no footer remains.
		l.performItemClick(l.getAdapter().getView(20, null, l), 20, -1);
		StandIn.waitFor(() -> column(DBhelper.KEY_ITEM_ID).size() == 25 && !feed.pDialog.isShowing());
		assertEquals(0, l.getFooterViewsCount());
		assertTrue(column(DBhelper.KEY_READ).contains("read"));

		// Refresh is expected to reload from the top, so the count falls back to one page of 20.
		shadowOf(feed).clickMenuItem(R.id.refresh);
		StandIn.waitFor(() -> column(DBhelper.KEY_ITEM_ID).size() == 20 && !feed.pDialog.isShowing());
		shadowOf(feed).clickMenuItem(R.id.return_to_sub_list);
		assertTrue(feed.isFinishing());
	}

	@Test
	public void unreadOnlyShowsNoReadItem() throws Exception {
		DisplayListOfLabelsAndFeeds.unreadOnly = true;
		// With unreadOnly set, 13 rows are expected, which matches World News' unread count in
		// SubscriptionsTest, and none of them read.
		openFeed("http://news.example.com/rss", 13);
		assertFalse(column(DBhelper.KEY_READ).contains("read"));
	}

	@Test
	public void feedWithAHashInItsUrlShowsItsRows() throws Exception {
		openFeed("http://daily.example.org/feed.xml#today", 3);
	}

	@Test
	public void eachSpecialListShowsItsOwnItems() throws Exception {
		// Special lists are picked by LISTNAME 1 to 4 with the label NONE. Each must show only
		// rows whose matching column holds that list's state, in counts 4, 2, 1 and 2.
		String[] columns = { DBhelper.KEY_STAR, DBhelper.KEY_SHARE, DBhelper.KEY_FRIENDS, DBhelper.KEY_LIKE };
		String[] states = { "starred", "broadcast", "broadcast-friends", "like" };
		int[] counts = { 4, 2, 1, 2 };
		for (int i = 0; i < 4; i++) {
			openLabel("NONE", i + 1, counts[i]);
			for (String value : column(columns[i]))
				assertEquals(states[i], value);
		}
	}

	@Test
	public void markAllReadOnFeedMarksServerAndRows() throws Exception {
		DisplayNewsFeed feed = openFeed("http://gadgets.example.com/rss?format=xml", 2);
		shadowOf(feed).clickMenuItem(R.id.mark_all_read);
		StandIn.waitFor(() -> !column(DBhelper.KEY_READ).contains("unread") && !feed.pDialog.isShowing());
		ReaderCalls rc = new ReaderCalls();
		// The server is asked for the feed's items with read excluded, and none may remain. The ?
		// is sent as %3F because it belongs to the feed id and does not start a query.
		rc.getArticles("http://gadgets.example.com/rss%3Fformat=xml", ReaderCalls.FEED, ReaderCalls.NONE_STATE,
				ReaderCalls.READ_ARTICLES_STATE, 20, null);
		assertEquals(0, rc.messages.size());
	}

	@Test
	public void markAllReadOnLabelMarksEachOfItsFeeds() throws Exception {
		DisplayNewsLabels label = openLabel("Tech", 0, 6);
		shadowOf(label).clickMenuItem(R.id.mark_all_read);
		StandIn.waitFor(() -> !column(DBhelper.KEY_READ).contains("unread") && !label.pDialog.isShowing());
		ReaderCalls rc = new ReaderCalls();
		// Marking the label must have marked every item under it on the server, so the unread
		// query for Tech comes back empty.
		rc.getArticles("Tech", ReaderCalls.LABEL, ReaderCalls.NONE_STATE, ReaderCalls.READ_ARTICLES_STATE, 20, null);
		assertEquals(0, rc.messages.size());
	}

	@Test
	public void markAllReadOnLabelKeepsRowsUnreadWhenTheServerFails() throws Exception {
		DisplayNewsLabels label = openLabel("Tech", 0, 6);
		// With the server gone, marking fails. The dialog is still expected to close, and the rows
		// to stay unread.
		server.stop();
		shadowOf(label).clickMenuItem(R.id.mark_all_read);
		StandIn.waitFor(() -> !label.pDialog.isShowing());
		assertTrue(column(DBhelper.KEY_READ).contains("unread"));
	}

	@Test
	public void markAllReadOnSpecialListMarksRowsOnly() throws Exception {
		DisplayNewsLabels starred = openLabel("NONE", 1, 4);
		assertEquals(R.drawable.starred_icon,
				shadowOf(((ImageView) starred.findViewById(R.id.TitlesImageView)).getDrawable()).getCreatedFromResId());
		shadowOf(starred).clickMenuItem(R.id.mark_all_read);
		StandIn.waitFor(() -> !column(DBhelper.KEY_READ).contains("unread") && !starred.pDialog.isShowing());
		ReaderCalls rc = new ReaderCalls();
		// On a special list the marking is expected to stay local, so the server still returns
		// unread starred items.
		rc.getArticles("Starred", ReaderCalls.LABEL, ReaderCalls.STARRED_ARTICLES_STATE, ReaderCalls.READ_ARTICLES_STATE, 20, null);
		assertFalse(rc.messages.isEmpty());
	}
}
