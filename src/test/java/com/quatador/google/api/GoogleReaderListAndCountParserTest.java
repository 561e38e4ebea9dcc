/*
 * Checks GoogleReaderListAndCountParser on small fixed XML replies. In LIST, feed A has labels X
 * and Y and feed B has an empty categories list; COUNTS gives an unread count of 7 to A only. The
 * tests cover the row expansion, a refused count reply, and a list that is missing or cut short.
 */
package com.quatador.google.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class GoogleReaderListAndCountParserTest {
	private static final String LIST = "<object><list name=\"subscriptions\">"
			+ "<object><string name=\"id\">feed/http://a.example.com/rss</string><string name=\"title\">A</string>"
			+ "<list name=\"categories\"><object><string name=\"id\">user/-/label/X</string><string name=\"label\">X</string></object>"
			+ "<object><string name=\"id\">user/-/label/Y</string><string name=\"label\">Y</string></object></list></object>"
			+ "<object><string name=\"id\">feed/http://b.example.com/rss</string><string name=\"title\">B</string>"
			+ "<list name=\"categories\"/></object></list></object>";
	private static final String COUNTS = "<object><list name=\"unreadcounts\"><object><string name=\"id\">feed/http://a.example.com/rss</string>"
			+ "<number name=\"count\">7</number></object></list></object>";
	/**
	 * Must equal the parser's DENIED text exactly, since the parser compares whole strings.
	 */
	private static final String DENIED = "<object><boolean name=\"denied\">true</boolean><list name=\"unreadcounts\"/></object>";

	@Test
	public void oneItemPerLabelWithItsCountAndUnlabeledFeedWithoutCount() {
		GoogleReaderListAndCountParser parser = new GoogleReaderListAndCountParser("", LIST, COUNTS);
		List<GoogleReaderSubscriptionItem> items = parser.parse();
		assertNull(parser.error);
		// Three rows: A once for each of its two labels, plus B once with a null label.
		assertEquals(3, items.size());
		assertEquals("X", items.get(0).getLabel());
		assertEquals("Y", items.get(1).getLabel());
		assertEquals("http://a.example.com/rss", items.get(1).getFeedUrl());
		// The count is found by the full id with the feed/ prefix, even though the item's URL
		// lacks the prefix.
		assertEquals("7", items.get(1).getCount());
		assertEquals("B", items.get(2).getFeedTitle());
		assertNull(items.get(2).getLabel());
		assertNull(items.get(2).getCount());
	}

	@Test
	public void deniedCountsGiveItemsWithoutCountsAndThatTextAsError() {
		GoogleReaderListAndCountParser parser = new GoogleReaderListAndCountParser("", LIST, DENIED);
		List<GoogleReaderSubscriptionItem> items = parser.parse();
		// The refusal text itself becomes the error, yet all three rows still load.
		assertEquals(DENIED, parser.error);
		assertEquals(3, items.size());
		assertNull(items.get(0).getCount());
	}

	@Test
	public void missingOrUnreadableListGivesNoItemsAndAnError() {
		// null fails before any parsing, while the cut-off XML fails inside the parser and is
		// caught there.
		for (String list : new String[] { null, "<object><list" }) {
			GoogleReaderListAndCountParser parser = new GoogleReaderListAndCountParser("", list, COUNTS);
			assertTrue(parser.parse().isEmpty());
			assertNotNull(parser.error);
		}
	}
}
