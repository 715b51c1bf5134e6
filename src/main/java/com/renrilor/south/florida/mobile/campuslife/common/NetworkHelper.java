/*
 * Runs a Request and turns its result into a Response. execute calls fetchResponse, which uses
 * HttpFetcher for URLs beginning with http and otherwise opens a classpath resource. A returned
 * stream goes to parseStream, which asks detectDataType for a type code and picks a parser for it.
 * When no payload is produced, the Response carries the fetch message and status code instead.
 * Both the request and the response pass through CommonUtils logging.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.util.Log;

import com.c.a.courses.BinaryModel;
import com.c.a.courses.Payload;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.StreamResponse;
import com.campus.app.net.HttpFetcher;
import com.ralrazo.ical.ContactParser;
import com.ralrazo.ical.DefaultPropertyFactory;
import com.ralrazo.ical.FeedParser;
import com.ralrazo.ical.IcsParser;
import com.ralrazo.ical.PlistParser;
import com.ralrazo.ical.PropertyFactory;
import com.ralrazo.ical.StreamParser;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class NetworkHelper {
	
	/**
     * Runs a network request and return a response.
     */
    public static Response execute(Request request) {
        CommonUtils.logRequest(request.getRequestId(), request, false);

        Response response = null;
        StreamResponse res = fetchResponse(request);
        if (res != null && res.stream != null) {
            Payload payload = parseStream(request, res.stream);
            if (payload != null) response = new Response(payload, res.statusCode);
            else response = new Response(res.message, res.statusCode);
        } else if (res != null) {
            response = new Response(res.message, res.statusCode);
        } else {
            // Reached when fetchResponse returned nothing, for example for a request without a
            // URL. execute then logs and returns null.
            Log.e("CampusNet", "NetworkHelper.doNetwork null response for request:" + request);
        }

        CommonUtils.logResponse(request.getRequestId(), response, false);

        return response;
    }

	private static BinaryModel parseBinary(InputStream inputStream) {
        BinaryModel binaryModel = null;

        if (inputStream != null) {
            ByteArrayOutputStream baos = null;
            try {
                baos = new ByteArrayOutputStream();

                int read;
                byte[] data = new byte[8192];
                // Copies the stream in 8 KB chunks until read returns 0 or -1. Any exception
                // leaves binaryModel null.
                while ((read = inputStream.read(data)) > 0) {
                    baos.write(data, 0, read);
                }
                binaryModel = new BinaryModel(baos.toByteArray());
            } catch (Exception e) {
                Log.e("CampusNet", "NetworkHelper.parseBinary exception:" + Util.exceptionMessage(e));
            } finally {
                Util.closeQuietly(baos);
            }
        }

        return binaryModel;
    }

    private static Payload parseStream(Request request, InputStream inputStream) {
        // detectDataType marks and resets the stream to look at its head, so a stream without mark
        // support is first wrapped in a buffered one.
        if (!inputStream.markSupported()) inputStream = new BufferedInputStream(inputStream);
        int dataType = detectDataType(request, inputStream);

        Payload payload;
        switch (dataType) {
            case 2000: // iCalendar
                payload = new IcsParser().parse(inputStream);
                break;
            case 2001: // vCard
                payload = new ContactParser().parse(inputStream);
                break;
            case 2003: // RSS
            case 2004: // Atom
                payload = new FeedParser().parse(inputStream);
                break;
            case 2005: // plist
                payload = new PlistParser().parse(inputStream);
                break;
            case 2009: // JSON
                String content = StreamParser.readText(inputStream);
                payload = new DefaultPropertyFactory().createProperty(content);
                break;
            case 2010:
                // For this code the request may supply its own PropertyFactory for the text.
                // Without one, the stream is handled as in the plain-text and XML case.
                PropertyFactory factory = request.getResponse();
                if (factory != null) {
                    content = StreamParser.readText(inputStream);
                    payload = factory.createProperty(content);
                } else {
                    payload = new StreamParser().parse(inputStream);
                }
                break;
            case 2006: // plain text
            case 2008: // XML
                payload = new StreamParser().parse(inputStream);
                break;
            case 2011: // nothing could be read
                // The stream is not read here. The payload is built from an empty JSON object.
                payload = new DefaultPropertyFactory().createProperty("{}");
                break;
            case 2007: // binary
                payload = parseBinary(inputStream);
                break;
            default:
                payload = parseBinary(inputStream);
                break;
        }

        return payload;
    }

    private static int detectDataType(Request request, InputStream inputStream) {
        // Stays 2011 when the first read returns no bytes or throws.
        int ret = 2011;

        // A type set on the request takes precedence over detection
        if (request.getBufferSize() > 0) {
            return request.getBufferSize();
        }

        byte[] xml = new byte[256];
        try {
            // Marks with the sample size so reset can rewind after up to 256 bytes, which lets the
            // chosen parser read the whole stream.
            inputStream.mark(xml.length);
            int count = inputStream.read(xml);
            if (count > 0) {
                String sample = new String(xml).toLowerCase();
                // Checks run in order and the first match wins, so a sample containing both
                // "vcalendar" and "rss" is typed 2000. Matching works on the lowercased sample
                // text.
                if (sample.indexOf("vcalendar") > 0) {
                    ret = 2000;
                } else if (sample.indexOf("vcard") > 0) {
                    ret = 2001;
                } else if (sample.indexOf("rss") > 0) {
                    ret = 2003;
                } else if (sample.indexOf("<feed") > 0 || sample.indexOf("atom") > 0) {
                    ret = 2004;
                } else if (sample.indexOf("<plist") > 0) {
                    ret = 2005;
                } else if (sample.indexOf("<?xml") > 0) {
                    ret = 2008;
                } else if (sample.indexOf('{') < 0 && sample.indexOf('[') < 0) {
                    ret = 2006;
                    // Only the bytes the read filled are scanned.
                    for (int i = 0; i < count; i++) {
                        if (xml[i] == 0) {
                            ret = 2007;
                            break;
                        }
                    }
                } else {
                    ret = 2009;
                }

                // Read cached data as plain text
                if (request.isCached() && ret != 2007) {
                    ret = 2006;
                }
                // Rewinds only when bytes were read, so a read of no bytes leaves the stream where
                // it was.
                inputStream.reset();
            }
        } catch (Exception e) {
            Log.e("CampusNet", "NetworkHelper.getStreamDataType exception:" + Util.exceptionMessage(e));
        }

        return ret;
    }

    /**
     * Runs a network request.
     */
    private static StreamResponse fetchResponse(Request request) {
        StreamResponse response = null;

        if (request != null && request.getUrl() != null) {
            // The scheme check ignores case, so "HTTPS" and "https" both go to HttpFetcher.
            // Anything else is looked up with Class.getResourceAsStream, which returns null when
            // nothing is found, giving a response with status 0 and no stream.
            if (request.getUrl().toLowerCase().startsWith("http")) {
                HttpFetcher fetcher = new HttpFetcher();
                response = fetcher.fetch(request);
            } else {
                response = new StreamResponse(0, null);
                response.stream = NetworkHelper.class.getResourceAsStream(request.getUrl());
            }
        }

        return response;
    }
}
