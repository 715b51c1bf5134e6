package com.ralrazo.ical;

import android.util.Log;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.Payload;
import com.c.a.courses.VCard;
import com.c.a.util.ObjectList;

import ezvcard.io.text.VCardParseException;
import ezvcard.io.text.VCardRawLine;
import ezvcard.io.text.VCardRawReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reads a list of vCards (2.1, 3.0 or 4.0, through ez-vcard's line reader) into a VCard record:
 * "entries" holds one table per card, keyed by the property name with its parameters as written
 * ("TEL;TYPE=WORK;TYPE=VOICE", "ADR;TYPE=HOME", "GEO", "N", ...) and holding the raw value
 * (structured values keep their ';' separators and escapes, which VCardEntry resolves).
 */
public class ContactParser {

    public Payload parse(InputStream stream) {
        ObjectList entries = new ObjectList();
        if (stream != null) {
            VCardRawReader reader = new VCardRawReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            try {
                Hashtable<String, String> card = null;
                VCardRawLine line;
                while ((line = readLine(reader)) != null) {
                    // vCard property names are case-insensitive, so they are compared upper-cased.
                    String name = line.getName().toUpperCase();
                    if ("BEGIN".equals(name) && "VCARD".equalsIgnoreCase(line.getValue())) {
                        // A second BEGIN before an END starts a new table, and the unfinished card
                        // is dropped.
                        card = new Hashtable<String, String>();
                    } else if ("END".equals(name) && "VCARD".equalsIgnoreCase(line.getValue())) {
                        // An END with no open card adds nothing.
                        if (card != null) entries.add(card);
                        card = null;
                    } else if (card != null && line.getValue() != null) {
                        // A repeated property with the same parameters keeps only its last value.
                        // For example, two plain "EMAIL" lines leave one entry.
                        card.put(propertyKey(name, line), line.getValue());
                    }
                }
            } catch (Exception e) {
                Log.e("CampusNet", "ContactParser.parse exception:" + e);
            }
        }
        // The record always holds "entries", which is empty when the stream is null or unreadable.
        Hashtable<String, Object> data = new Hashtable<String, Object>();
        data.put("entries", entries);
        return new VCard(new JsonRecord(data));
    }

    /** The next line, skipping lines that are not "name[;params]:value". */
    private static VCardRawLine readLine(VCardRawReader reader) throws IOException {
        // After a malformed line is logged, reading resumes with the next line. The loop ends when
        // readLine returns null at end of input.
        while (true) {
            try {
                return reader.readLine();
            } catch (VCardParseException e) {
                Log.w("CampusNet", "ContactParser skipped line " + e.getLineNumber() + ": " + e.getLine());
            }
        }
    }

    /** "NAME;PARAM=value;..." in the order read; a parameter without a name is written bare. */
    private static String propertyKey(String name, VCardRawLine line) {
        StringBuilder key = new StringBuilder(name);
        for (Map.Entry<String, List<String>> param : line.getParameters()) {
            for (String value : param.getValue()) {
                key.append(';');
                // A vCard 2.1 line "TEL;WORK:..." has a nameless parameter and gives the key
                // "TEL;WORK".
                if (param.getKey() != null) key.append(param.getKey()).append('=');
                key.append(value);
            }
        }
        return key.toString();
    }
}
