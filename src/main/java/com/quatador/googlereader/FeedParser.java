package com.quatador.googlereader;

import java.util.List;

/**
 * Parses a Feed and returns a list of Message objects
 * 
 */
public interface FeedParser {
	public List<Message> parse();
}
