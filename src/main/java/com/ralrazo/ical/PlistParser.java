package com.ralrazo.ical;

import android.util.Log;

import com.c.a.courses.PlistDict;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Reads a property list (plist XML) into a PlistDict over its top-level dict.
 */
public class PlistParser {

    /**
     * Returns null when the stream is null or is not well-formed XML. The plist DTD named in the
     * DOCTYPE is not fetched.
     */
    public PlistDict parse(InputStream stream) {
        if (stream == null) return null;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The document is not validated against the plist DTD.
            factory.setValidating(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Every external entity, including the DTD named in the DOCTYPE, resolves to empty
            // text. Parsing therefore makes no network request and does not fail offline.
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document document = builder.parse(stream);
            return new PlistDict(document.getDocumentElement());
        } catch (Exception e) {
            Log.e("CampusNet", "PlistParser.parse exception:" + e);
            return null;
        }
    }
}
