/*
 * Holds one feed entry's title, link, description and publication date as raw strings; pubDate is
 * not parsed, and each field stays null until text for it is set.
 */
package uk.org.galrivio.rss;

public class RssItem {
    private String title;
    private String link;
    private String description;
    private String pubDate;

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return this.link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setPubDate(String date) {
        this.pubDate = date;
    }

    public String getPubDate() {
        return this.pubDate;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        // Returns null when the item had no title.
        return this.title;
    }
}
