/*
 * Turns two XML replies, the subscription list and the unread counts, into a flat list with one
 * item per subscription per label. parse() first reads the counts into a map keyed by full feed
 * id. It then walks each subscription object, takes its URL from the id, and emits one item for
 * each category label, or a single item with a null label when there are none. If any exception
 * occurs while reading, the result is an empty list plus a fixed error. A refused count reply
 * still yields the items, only without counts.
 */
package com.quatador.google.api;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Reads the subscription-list and unread-count XML that ReaderCalls fetched into one item per
 * subscription and label. error is null, or says why the list could not be read.
 */
public class GoogleReaderListAndCountParser {
	/**
	 * Compared whole against the trimmed count reply, so only this exact text counts as a refusal;
	 * any other form is parsed as counts.
	 */
	private static final String DENIED = "<object><boolean name=\"denied\">true</boolean><list name=\"unreadcounts\"/></object>";
	private static final String FEED_PREFIX = "feed/";

	private final String subscriptionList;
	private final String unreadCount;
	/**
	 * Reset by each parse(): null on success, the DENIED text when counts were refused, or a short
	 * message when the list could not be read.
	 */
	public String error;

	public GoogleReaderListAndCountParser(String user, String subscriptionList, String unreadCount) {
		this.subscriptionList = subscriptionList;
		this.unreadCount = unreadCount;
		error = null;
	}

	public List<GoogleReaderSubscriptionItem> parse() {
		List<GoogleReaderSubscriptionItem> items = new ArrayList<GoogleReaderSubscriptionItem>();
		error = null;
		if (subscriptionList == null) {
			error = "No subscription list";
			return items;
		}
		try {
			Map<String, String> counts = new HashMap<String, String>();
			// A refused reply leaves the map empty, so every item's count comes out null while the
			// list still loads.
			if (unreadCount != null && unreadCount.trim().equals(DENIED))
				error = DENIED;
			else if (unreadCount != null)
				for (Element entry : objectsOf(read(unreadCount), "unreadcounts"))
					counts.put(child(entry, "string", "id"), child(entry, "number", "count"));

			for (Element sub : objectsOf(read(subscriptionList), "subscriptions")) {
				String id = child(sub, "string", "id");
				String title = child(sub, "string", "title");
				String url = id.startsWith(FEED_PREFIX) ? id.substring(FEED_PREFIX.length()) : id;
				List<String> labels = new ArrayList<String>();
				for (Element category : objectsOf(sub, "categories"))
					labels.add(child(category, "string", "label"));
				// A feed with no categories still needs a row, so a null label stands in the list.
				if (labels.isEmpty())
					labels.add(null);
				for (String label : labels)
					items.add(new GoogleReaderSubscriptionItem(title, url, counts.get(id), label));
			}
		} catch (Exception e) {
			// Items added before the failure are dropped, so a caller never gets a partial list.
			error = "Unsupported subscription list";
			items.clear();
		}
		return items;
	}

	private static Element read(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** The object elements of the list named listName that is a direct child of parent. */
	private static List<Element> objectsOf(Element parent, String listName) {
		List<Element> objects = new ArrayList<Element>();
		Element list = childElement(parent, "list", listName);
		if (list != null)
			for (Node n = list.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element && ((Element) n).getTagName().equals("object"))
					objects.add((Element) n);
		return objects;
	}

	private static String child(Element parent, String tag, String name) {
		Element e = childElement(parent, tag, name);
		return e == null ? null : e.getTextContent();
	}

	/**
	 * Only direct children are searched and the first match wins, so a deeper element with the
	 * same tag and name is never returned.
	 */
	private static Element childElement(Element parent, String tag, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)
					&& name.equals(((Element) n).getAttribute("name")))
				return (Element) n;
		return null;
	}
}
