/*
 * Parses a whole RSS document with the platform DOM parser. Helpers read one entry's child text or
 * url attribute. RssService calls items once per fetch, then text and url for each entry.
 */
package pope.francis.news.dubapps;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads an RSS feed's items.
 */
final class RssFeed {
    private RssFeed() {
    }

    /** The channel's item elements; throws when the document is not RSS. */
    static List<Element> items(InputStream in) throws Exception {
        // Only the first channel is read, and getElementsByTagName searches all its descendants,
        // not just its direct children.
        Element channel = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                .getElementsByTagName("channel").item(0);
        // item(0) is null when the document has no channel element; the exception lets the caller
        // end the fetch.
        if (channel == null) {
            throw new IllegalArgumentException("not an RSS feed");
        }
        NodeList entries = channel.getElementsByTagName("item");
        List<Element> items = new ArrayList<>();
        for (int i = 0; i < entries.getLength(); i++) {
            items.add((Element) entries.item(i));
        }
        return items;
    }

    /** The text of the entry's first element of that tag, or null. */
    static String text(Element entry, String tag) {
        // The factory is not namespace-aware by default, so prefixed names such as content:encoded
        // match by their literal prefixed name.
        NodeList found = entry.getElementsByTagName(tag);
        // getTextContent includes the text of nested elements; a tag that is present but empty
        // gives "" rather than null.
        return found.getLength() > 0 ? found.item(0).getTextContent().trim() : null;
    }

    /** The url attribute of the entry's first element of that tag, or null. */
    static String url(Element entry, String tag) {
        Element found = (Element) entry.getElementsByTagName(tag).item(0);
        // getAttribute gives "" when the element has no url attribute, so only a missing element
        // gives null.
        return found != null ? found.getAttribute("url") : null;
    }
}
