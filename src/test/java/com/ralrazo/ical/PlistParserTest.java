package com.ralrazo.ical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.c.a.courses.PlistDict;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlistParserTest {

    @Test
    public void plistReadsAsDictsAndArrays() {
        // The document carries a DOCTYPE line, which the parser reads past.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\""
                + " \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n<plist version=\"1.0\">\n<dict>\n"
                + " <key>title</key> <string>Campus</string>\n <key>enabled</key> <true/>\n"
                + " <key>NewsModule</key> <dict><key>url</key><string>http://example.edu/rss</string></dict>\n"
                + " <key>tabs</key> <array><dict><key>name</key><string>A</string></dict>"
                + "<dict><key>name</key><string>B</string></dict></array>\n</dict>\n</plist>\n";
        PlistDict dict = new PlistParser().parse(new ByteArrayInputStream(xml.getBytes()));

        // Keys come back in document order.
        assertArrayEquals(new String[] {"title", "enabled", "NewsModule", "tabs"}, dict.getKeys());
        assertEquals("Campus", dict.getString("title"));
        // A <true/> element reads as the text "true".
        assertEquals("true", dict.getString("enabled"));
        assertEquals("http://example.edu/rss", dict.getDict("NewsModule").getString("url"));
        // An array of dicts reads as a PlistDict array, in order.
        PlistDict[] tabs = dict.getDictArray("tabs");
        assertEquals(2, tabs.length);
        assertEquals("B", tabs[1].getString("name"));
    }
}
