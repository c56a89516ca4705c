/*
 * SAX callback that turns an RSS document into a list of RssItem objects. startElement opens an
 * item or marks which child element is being read, characters appends text to that field of the
 * open item, and endElement clears the flag or adds the finished item to the list. Elements are
 * matched by qualified name, so prefixed names such as media:title are not picked up.
 */
package uk.org.galrivio.rss;

import com.google.common.base.Strings;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RssHandler extends DefaultHandler {
    /**
     * Returned by getItems as is, in document order.
     */
    private List<RssItem> items = new ArrayList<>();
    /**
     * Null outside an item, so the text of channel-level title or description is dropped.
     */
    private RssItem currentItem;
    private boolean inTitle, inLink, inPubDate, inDescription;

    public List<RssItem> getItems() {
        return items;
    }

    // Never fetch external entities referenced by a feed.
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if ("item".equals(qName)) {
            this.currentItem = new RssItem();
        } else if ("title".equals(qName)) {
            inTitle = true;
        } else if ("link".equals(qName)) {
            inLink = true;
        } else if ("pubDate".equals(qName)) {
            inPubDate = true;
        } else if ("description".equals(qName)) {
            inDescription = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if ("item".equals(qName)) {
            // An item with no recognised children is still added, with all fields null.
            this.items.add(this.currentItem);
            currentItem = null;
        } else if ("title".equals(qName)) {
            inTitle = false;
        } else if ("link".equals(qName)) {
            inLink = false;
        } else if ("pubDate".equals(qName)) {
            inPubDate = false;
        } else if ("description".equals(qName)) {
            inDescription = false;
        }
    }

    /**
     * If flags overlap, the first of title, link, pubDate and description wins.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // SAX may deliver one element's text in several chunks, for example around an entity, so
        // each chunk is appended to what the element already holds.
        if (inTitle) {
            if (currentItem != null) {
                currentItem.setTitle(Strings.nullToEmpty(currentItem.getTitle()) + new String(ch, start, length));
            }
        } else if (inLink) {
            if (currentItem != null) {
                currentItem.setLink(Strings.nullToEmpty(currentItem.getLink()) + new String(ch, start, length));
            }
        } else if (inPubDate) {
            if (currentItem != null) {
                currentItem.setPubDate(Strings.nullToEmpty(currentItem.getPubDate()) + new String(ch, start, length));
            }
        } else if (inDescription) {
            if (currentItem != null) {
                currentItem.setDescription(Strings.nullToEmpty(currentItem.getDescription()) + new String(ch, start, length));
            }
        }
    }
}
