package com.ralrazo.ical;

import com.c.a.courses.Payload;
import com.c.a.courses.TextModel;
import com.c.a.util.CommonUtils;

import java.io.InputStream;

/**
 * Reads a response body as text.
 */
public class StreamParser {

    /** The whole stream as UTF-8 text, null when it cannot be read. */
    public static String readText(InputStream stream) {
        StringBuffer text = CommonUtils.readAllToBuffer(stream);
        return text == null ? null : text.toString();
    }

    /** The whole stream as a TextModel, null when it cannot be read. */
    public Payload parse(InputStream stream) {
        String text = readText(stream);
        // Empty text still gives a TextModel; only a failed read gives null.
        return text == null ? null : new TextModel(text);
    }
}
