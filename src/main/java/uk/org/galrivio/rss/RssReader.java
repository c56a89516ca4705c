/*
 * Each fetchItems call builds a fresh SAX parser and RssHandler, streams the file from FileManager
 * through the handler and returns the items it collected; parser, configuration and I/O errors
 * reach the caller unchanged.
 */
package uk.org.galrivio.rss;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import uk.org.galrivio.player.FileManager;
import uk.org.galrivio.player.Player;

/**
 * Loads the feed file fileName through the player's FileManager and parses it as RSS.
 */
public class RssReader {
    private String fileName;
    private Player player;

    public RssReader(Player player, String fileName) {
        this.player = player;
        this.fileName = fileName;
    }

    public List<RssItem> fetchItems() throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        SAXParser saxParser = saxParserFactory.newSAXParser();

        RssHandler handler = new RssHandler();
        // The default factory is not namespace aware, so the handler sees raw qualified names.
        saxParser.parse(FileManager.getInstance(player).openFile(player, fileName), handler);

        return handler.getItems();
    }
}
