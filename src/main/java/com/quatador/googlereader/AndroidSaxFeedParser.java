package com.quatador.googlereader;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.quatador.google.api.GoogleReaderOauth;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Feed parser for Google Reader Atom feeds.
 */
public class AndroidSaxFeedParser extends BaseFeedParser {
	/**
	 * These format codes are never read inside this class.
	 */
	public static final int RSS_FORMAT=0;
	public static final int GOOGLE_READER_FORMAT=1;
	public static final int RDF_FORMAT=2;	
	/**
	 * Static and reset when a parse starts, so after a parse it holds that feed's continuation
	 * value, or null when it sent none.
	 */
	static public String continueCode;
		
	public String getError() {
		return error;
	}
	static public String error = null ;

	public AndroidSaxFeedParser(String feedUrl) {
		super(feedUrl);
	}

	@Override
	public List<Message> parse() {
		continueCode = null;
		final Message currentMessage = new Message();	//Message currently being filled
		final List<Message> messages = new ArrayList<Message>();	//Parsed messages

		// Grab content from page using Atom root
		final RootElement root = new RootElement("http://www.w3.org/2005/Atom", FEED);	//Root element within the Atom namespace
		final Element entry = root.getChild("http://www.w3.org/2005/Atom", ENTRY);
		final Element source = entry.getChild("http://www.w3.org/2005/Atom", "source");
		
		// Runs once per entry. The defaults mean every stored message has a title, description and
		// feed title, and a read status of only "read" or "unread".
		entry.setEndElementListener(new EndElementListener(){
			public void end() {
				//Check if currentMessage has description, update if it does not
				if (currentMessage.getDescription() == null)
					currentMessage.setDescription("(this article has no text)");

				//Check if currentMessage has title, update if it does not
				if (currentMessage.getTitle() == null)
					currentMessage.setTitle("(This article has no title)");
				
				//Check if currentMessage has feed title, update if it does not
				if (currentMessage.getFeedTitle() == null)
					currentMessage.setFeedTitle("(None)");

				//Set if message has not been read
				if (currentMessage.getItemReadStatus() == null)
					currentMessage.setItemReadStatus("unread");
				else if (currentMessage.getItemReadStatus().equals("kept-unread"))
					currentMessage.setItemReadStatus("unread");

				//store a copy, since currentMessage is reused
				messages.add(currentMessage.copy()); 

				//reset currentMessage for the next entry
				currentMessage.clear();
			}
		});
		
		entry.getChild("http://www.w3.org/2005/Atom", "id").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setItemId(body);
			}
		});
		
		//read, starred, shared, liked states come from category labels
		entry.getChild("http://www.w3.org/2005/Atom", CATEGORY).setStartElementListener(new StartElementListener(){
			public void start (Attributes attributes) {
				if(attributes.getValue("label")!=null)
				{	
					// Once kept-unread is set, a later "read" label cannot replace it, and
					// kept-unread overwrites an earlier "read". Either label order ends as unread.
					if (attributes.getValue("label").equalsIgnoreCase("kept-unread"))
						currentMessage.setItemReadStatus("kept-unread");
					else if (attributes.getValue("label").equalsIgnoreCase("read") &&!currentMessage.getItemReadStatus().equalsIgnoreCase("kept-unread"))
						currentMessage.setItemReadStatus("read");
					if (attributes.getValue("label").equalsIgnoreCase("starred"))
						currentMessage.setItemStarStatus("starred");
					if (attributes.getValue("label").equalsIgnoreCase("broadcast"))
						currentMessage.setItemShareStatus("broadcast");
					if (attributes.getValue("label").equalsIgnoreCase("like"))
						currentMessage.setItemLikeStatus("like");
					if (attributes.getValue("label").equalsIgnoreCase("broadcast-friends"))
						currentMessage.setItemSharedByFriendsStatus("broadcast-friends");
				}
			}
		});
		
		source.getChild("http://www.w3.org/2005/Atom" , TITLE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
				currentMessage.setFeedTitle(body);
			}
		});
		
		// This link is on the feed, not the entry, so it fires before any entry. Only
		// rel="alternate" sets the site URL.
		root.getChild("http://www.w3.org/2005/Atom" , LINK).setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				if (attributes.getValue("rel").equalsIgnoreCase("alternate"))
					currentMessage.setSiteUrl(attributes.getValue("href"));
			}
		});
		// The date comes from a Google Reader namespace attribute on the entry start tag, in
		// milliseconds as text.
		root.getChild("http://www.w3.org/2005/Atom" , ENTRY).setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				currentMessage.setDate(attributes.getValue("http://www.google.com/schemas/reader/atom/" , "crawl-timestamp-msec"));
			}
		});
		
		entry.getChild("http://www.w3.org/2005/Atom"  , TITLE).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
			currentMessage.setTitle(body);
			}
		});
		
		root.getChild("http://www.google.com/schemas/reader/atom/"  , "continuation").setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
			continueCode=body;
			}
		});
		
		entry.getChild("http://www.w3.org/2005/Atom"  , LINK).setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				currentMessage.setLink(attributes.getValue("href"));
				
			}
		});
		
		// Content and summary both write the description, so whichever closes last in the entry
		// wins.
		entry.getChild("http://www.w3.org/2005/Atom" , CONTENT).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
			currentMessage.setDescription(body);
			}
		});
		entry.getChild("http://www.w3.org/2005/Atom" , SUMMARY).setEndTextElementListener(new EndTextElementListener(){
			public void end(String body) {
			currentMessage.setDescription(body);
			}
		});
		// The feed URL comes from the stream-id attribute in the Google Reader namespace.
		entry.getChild("http://www.w3.org/2005/Atom" , "source").setStartElementListener(new StartElementListener(){
      public void start(Attributes attributes) {
        currentMessage.setFeedUrl(attributes.getValue("http://www.google.com/schemas/reader/atom/" , "stream-id"));
      }
	 });
		
		// Only IOException is retried. A missing token, a SAX error or three I/O failures all
		// return null with error set.
		int i=3;		//# of times we loop
		while(i>0) //3 tries
		{
			// Checked on every try because getInputStream clears token and secret on a 401, so the
			// attempt after that stops here.
			if(GoogleReaderOauth.secret == null || GoogleReaderOauth.token == null){ //to check authorization
				// Inform the calling thread
				error = "Authentication error";
				return null;
			}

			// A retry starts again from the first entry.
			messages.clear();
			currentMessage.clear();
			InputStream inputStream =getInputStream();

			try {
        // Parsing uses root, so listeners fire only for elements in the Atom namespace.
        Xml.parse(inputStream, Xml.Encoding.UTF_8, root.getContentHandler());
				error = null;
				return messages;
			} catch (IOException e) {
				error = "Connection error";
				//try more
				i--;
			} catch (SAXException e) {
				error = "Unsupported news feed";
				//parsing error we should stop
				return null;
			}				
		}
		return null;
	}


	static final String FEED = "feed";
	static final String RDF = "rdf";
	static final String RSS = "rss";
	static final String TITLE = "title";
	static final String SUMMARY = "summary";
	static final String LINK = "link";
	static final String CATEGORY = "category";	
	static final String CONTENT = "content";
	static final String ENTRY = "entry";
}
