package com.ralrazo.ical;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.c.a.courses.Feed;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FeedParserTest {

    @Test
    public void rssItemsBecomeEntries() {
        // RSS 2.0 without a namespace; the Atom feed below declares its namespace.
        Feed.FeedEntry[] entries = parse("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
                + "<link>http://example.edu/</link><item><title>One</title><link>http://example.edu/one</link>"
                + "<pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate></item></channel></rss>");
        assertEquals(1, entries.length);
        assertEquals("One", entries[0].getTitle());
        assertEquals("http://example.edu/one", entries[0].getLink());
        // This is the pubDate as epoch milliseconds, so the GMT zone in the text is honoured.
        assertEquals(1704189600000L, entries[0].getPublished());
    }

    @Test
    public void atomEntriesBecomeEntriesWithResolvedLinks() {
        Feed.FeedEntry[] entries = parse("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>Blog</title>"
                + "<link href=\"http://example.edu/blog/\"/><entry><title>Two</title><link rel=\"alternate\" href=\"posts/2\"/>"
                + "<updated>2024-01-03T08:30:00Z</updated></entry></feed>");
        assertEquals(1, entries.length);
        // The entry's relative href is resolved against the feed's own link element.
        assertEquals("http://example.edu/blog/posts/2", entries[0].getLink());
        // Each link keeps its attributes, including rel.
        assertEquals("alternate", entries[0].getLinks()[0].get("rel"));
        // The Atom updated time, in UTC, as epoch milliseconds.
        assertEquals(1704270600000L, entries[0].getUpdated());
    }

    private static Feed.FeedEntry[] parse(String xml) {
        return Feed.wrap(new FeedParser().parse(new ByteArrayInputStream(xml.getBytes()))).getEntries();
    }
}
