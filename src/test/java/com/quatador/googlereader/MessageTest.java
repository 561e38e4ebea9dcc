/*
 * JUnit checks of Message without Robolectric: how getImageUrl picks a picture, and what clear and
 * copy leave behind.
 */
package com.quatador.googlereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MessageTest {
	@Test
	public void imageIsFirstShownImageElseSiteFaviconElseNone() {
		Message m = new Message();
		m.setLink("http://127.0.0.1:8080/articles/1?x=y");
		// The first img has an upper-case tag and single quotes, and it is expected to win. With
		// no img, the expected value is the link's scheme, host and port plus /favicon.ico, and an
		// unparsable link gives null.
		m.setDescription("<p>Hi</p><IMG alt='a' src='http://img.example.com/a.png'><img src=\"http://img.example.com/b.png\">");
		assertEquals("http://img.example.com/a.png", m.getImageUrl().toString());
		m.setDescription("<p>No picture</p>");
		assertEquals("http://127.0.0.1:8080/favicon.ico", m.getImageUrl().toString());
		m.setLink("not a link");
		assertNull(m.getImageUrl());
	}

	@Test
	public void clearedMessageIsUnreadWithNothingElse() {
		Message m = new Message();
		m.setTitle("T");
		m.setItemReadStatus("read");
		m.setItemStarStatus("starred");
		// The copy is taken before clear, so the last two asserts show it keeps its own read and
		// star values.
		Message copy = m.copy();
		m.clear();
		assertEquals("unread", m.getItemReadStatus());
		assertNull(m.getTitle());
		assertNull(m.getItemStarStatus());
		assertEquals("read", copy.getItemReadStatus());
		assertEquals("starred", copy.getItemStarStatus());
	}
}
