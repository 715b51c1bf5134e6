/*
 * Converts an RSS or Atom XML feed into one JSON string and wraps it as a Feed payload. parse
 * resets the per-call state, parseStream buffers the input and SAX-parses it with this object as
 * handler, and the callbacks write into one JSONStringer. startDocument opens the root object,
 * each item or entry opens an object inside an "entries" array started on first use, and every
 * other element's trimmed text is written under its own name when it ends. Link hrefs seen before
 * the first entry become a base prepended to relative links inside entries. All parse state lives
 * in fields, so one instance handles one parse at a time.
 */
package com.ralrazo.ical;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.Feed;
import com.c.a.courses.Payload;
import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class FeedParser extends DefaultHandler implements
		PropertyFactory {

	/**
	 * Tag names are matched case-insensitively against each element's local name, so prefixed
	 * elements match too.
	 */
	private static String rssTag = "rss";
	private static String feedTag = "feed";
	private static String itemTag = "item";
	private static String entryTag = "entry";
	private static String channelTag = "channel";
	private static String enclosureTag = "enclosure";
	private static String linkTag = "link";
	/**
	 * Character data of the current element, cleared at every start tag, so a parent ends up
	 * holding only the text that follows its last child.
	 */
	private StringBuffer text;
	private JSONStringer builder;
	/**
	 * Namespace URI to prefix, filled by startPrefixMapping and used to write an extra prefix:name
	 * key.
	 */
	private Hashtable namespaces;
	/**
	 * Last link seen before the first entry, prepended to relative links inside entries.
	 */
	private String baseUrl;
	/**
	 * Links of the current level, reset at each item or entry start and rewritten in full under
	 * "links" whenever one is added.
	 */
	private JSONArray linksArray;
	/**
	 * Element names already written in the current entry, so the first occurrence of each wins.
	 */
	private List<String> seenElements;
	/**
	 * Value of the current element's url attribute, used as its value when the element has no
	 * text.
	 */
	private String pendingUrl;

	/**
	 * Set once the "entries" array is open; endDocument must then close it, and it also stops
	 * baseUrl from changing.
	 */
	private boolean entriesStarted;

	private void parseStream(InputStream is) {
		String temp;

		try {
			byte[] buf = readAll(is);
			if (buf == null)
				return;

			// Decoding, trimming and re-encoding drops surrounding whitespace, since an XML
			// declaration must come first; the input is read as UTF-8.
			temp = new String(buf, Charset.forName("UTF-8"));
			temp = temp.trim();

			ByteArrayInputStream bais = new ByteArrayInputStream(temp.getBytes(Charset.forName("UTF-8")));
			try {
				SAXParserFactory saxPF = SAXParserFactory.newInstance();
				// Namespace awareness makes the element name argument a local name and triggers
				// startPrefixMapping.
				saxPF.setFeature("http://xml.org/sax/features/namespaces", true);
				// do not load external entities where the parser supports these features
				try {
					saxPF.setFeature("http://xml.org/sax/features/external-general-entities", false);
					saxPF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {
				}
				saxPF.setValidating(false);
				SAXParser saxParser2 = saxPF.newSAXParser();

				saxParser2.parse(bais, this);
			} finally {
				Util.closeQuietly(bais);
			}

		} catch (Exception e) {
			// Any failure is printed and swallowed, and parse then wraps whatever the builder
			// holds.
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Reads the whole stream in 8 KB chunks; returns null for a null stream or on an IOException,
	 * and leaves the input stream open.
	 */
	private static byte[] readAll(InputStream is)
	  {
	    ByteArrayOutputStream out = null;
	    
	    if (is == null)
	      return null;
	    
	    try {
	      out = new ByteArrayOutputStream(8192);
	      byte[] buf = new byte[8192];
	      while(true)
	      {
	        int sz = is.read(buf);
	        if (sz < 0)
	          break;
	        out.write(buf, 0, sz);
	      }
	      return(out.toByteArray());
	      
	    } catch (IOException e) {
	      ThrowableExtension.printStackTrace(e);
	    } finally {
	      Util.closeQuietly(out);
	    }
	    
	    return(null);
	  }

	// method to convert xml to json format
	public Payload parse(InputStream jsonInput) {
		// Null input gives null. Otherwise every field is reset, because handler state would carry
		// over from the previous call.
		if (null != jsonInput) {
			namespaces = new Hashtable();
			builder = new JSONStringer();
			seenElements = new ArrayList<String>();
			entriesStarted = false;
			baseUrl = null;
			linksArray = null;
			parseStream(jsonInput);
			Payload payLoad = new Feed(new JsonRecord(builder.toString()));
			builder = null;
			namespaces = null;
			seenElements = null;
			return payLoad;
		}

		return null;
	}

	@Override
	public Payload createProperty(String url) {
		return null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one element's text in several pieces, so the pieces are appended.
		text.append(ch, start, length);
	}

	@Override
	public void endDocument() {
		try {
			// The array is closed before the root object, the reverse of the order in which they
			// were opened.
			if (this.entriesStarted) {
				builder.endArray();
			}
			builder.endObject();
		} catch (JSONException e) {
			DateParser.logError(e.getMessage());
		}
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		if (!itemTag.equalsIgnoreCase(name)
				&& !entryTag.equalsIgnoreCase(name)) {

			// A link with no text keeps the value that startElement took from its href.
			if (linkTag.equalsIgnoreCase(name) && text.length() == 0)
				return;

			// For example, an empty thumbnail element with url="a.jpg" is written as
			// "thumbnail":"a.jpg".
			if (text.length() == 0 && pendingUrl != null
					&& pendingUrl.length() > 0)
				text.append(pendingUrl);

			if (!rssTag.equalsIgnoreCase(name)
					&& !feedTag.equalsIgnoreCase(name)
					&& !channelTag.equalsIgnoreCase(name)) {

				// Before entries, a link's text becomes baseUrl; inside entries, relative text
				// such as "/p/1" becomes baseUrl + "/p/1" with no separator added.
				if (linkTag.equalsIgnoreCase(name) && text.length() > 0) {
					if (!this.entriesStarted) {
						this.baseUrl = text.toString().trim();
					} else if (text.toString().trim().indexOf("://") < 0
							&& baseUrl != null) {
						text.insert(0, baseUrl);
					}
				}

				// it could be an element from a namespace
				String namespace = (String) this.namespaces.get(uri);
				// Namespaced elements are written twice, once as prefix:name and once under the
				// plain name; an empty prefix gives only the plain key.
				if (namespace != null && namespace.length() > 0) {
					String value = namespace + ":" + name;
					try {
						this.builder.key(value).value(text.toString().trim());
					} catch (JSONException e) {
						DateParser.logError(e.getMessage());
					}
				}

				try {
					if (this.entriesStarted) {
						// don't add duplicate entries for same content
						if (!seenElements.contains(name)) {
							this.builder.key(name).value(text.toString().trim());
							seenElements.add(name);
						}
					} else {
						this.builder.key(name).value(text.toString().trim());
					}
				} catch (JSONException e) {
					DateParser.logError(e.getMessage());
				}
			} else {
				// it could be an element from a namespace
				String namespace = (String) this.namespaces.get(uri);
				if (namespace != null && namespace.length() > 0) {
					String value = namespace + ":" + name;
					try {
						this.builder.key(value).value(text.toString().trim());
					} catch (JSONException e) {
						DateParser.logError(e.getMessage());
					}
				}

				try {
					// A container writes its own name with its trimmed text, usually the empty
					// string, since its text holds only what follows its last child.
					this.builder.key(name).value(text.toString().trim());
				} catch (JSONException e) {
					DateParser.logError(e.getMessage());
				}
			}
		} else {
			try {
				this.builder.endObject();
			} catch (JSONException e) {
				DateParser.logError(e.getMessage());
			}
		}
	}

	@Override
	public void startDocument() {
		this.text = new StringBuffer();
		try {
			this.builder.object();
		} catch (JSONException e) {
			DateParser.logError(e.getMessage());
		}
	}

	@Override
	public void startElement(String namespaceURL, String elementName,
			String qname, Attributes attr) {
		int n = attr.getLength();
		int i = 0;
		String value;
		// Text and pendingUrl are per element, so stale values from a sibling cannot leak in.
		this.text.setLength(0);
		this.pendingUrl = null;

		if (!itemTag.equalsIgnoreCase(elementName) && !entryTag.equalsIgnoreCase(elementName)) {
			// Enclosure attributes become enclosureUrl and enclosureType keys of the current
			// object at once; the element's text is still written under "enclosure" when it ends.
			if (enclosureTag.equalsIgnoreCase(elementName)) // handles <enclosure
															// url="photo1?fb_src=c"
															// type="image/jpeg"/>
			{
				for (i = 0; i < n; i++) {
					value = attr.getValue(i);

					if ("url".equalsIgnoreCase(attr.getLocalName(i))) {
						if (value != null) {
							try {
								this.builder.key("enclosureUrl").value(value);
							} catch (JSONException e) {
								DateParser.logError(e.getMessage());
							}
						}
					} else if (AppConfig.TYPE.equalsIgnoreCase(attr
							.getLocalName(i))) {
						if (value != null) {
							try {
								this.builder.key("enclosureType").value(value);

							} catch (JSONException e) {
								DateParser.logError(e.getMessage());
							}
						}
					}
				}
			} else if (linkTag.equalsIgnoreCase(elementName)) // gathers multiple
																// links into
																// one
			{
				String rel = null;
				String link = null;
				String type = null;
				for (i = 0; i < n; i++) {
					if ("href".equalsIgnoreCase(attr.getLocalName(i))) {
						link = attr.getValue(i);
					} else if ("rel".equalsIgnoreCase(attr.getLocalName(i))) {
						rel = attr.getValue(i);
					} else if (AppConfig.TYPE.equalsIgnoreCase(attr
							.getLocalName(i))) {
						type = attr.getValue(i);
					}
				}

				// add this link to a links array, in json format
				if (link != null && !"self".equalsIgnoreCase(rel)) {
					if (!this.entriesStarted) {
						this.baseUrl = link;
					} else if (link.indexOf("://") < 0 && baseUrl != null) {
						link = baseUrl + link;
					}

					try {
						// Each added link rewrites "link" and "links" in the current object, so
						// the third link writes the "links" key a third time, with all three
						// links.
						this.builder.key(linkTag).value(link);
						if (linksArray == null) {
							linksArray = new JSONArray();
						}
						// Values are escaped before being embedded in the JSON literal; a missing
						// rel or type becomes the string "null" through String.valueOf.
						linksArray.put(new JSONObject("{\"link\":\""
								+ jsonEscape(link) + "\",\"rel\":\"" + jsonEscape(String.valueOf(rel)) + "\",\"type\":\""
								+ jsonEscape(String.valueOf(type)) + "\"}"));

						this.builder.key("links").value(
										linksArray);
					} catch (JSONException e) {
						DateParser.logError(e.getMessage());
					}

				}
			} else // this is target of content of some kind
			{
				// For any other element, only a url attribute is kept, as pendingUrl.
				for (i = 0; i < n; i++) {
					value = attr.getValue(i);

					if ("url".equalsIgnoreCase(attr.getLocalName(i))) {
						if (value != null) {
							pendingUrl = value;
						}
					}
				}
			}
		} else {
			try {
				// The first item or entry opens the "entries" array in the root object; later ones
				// add objects to it.
				if (!this.entriesStarted) {
					this.builder.key("entries").array();
					this.entriesStarted = true;
				}
				this.builder.object();

				// Duplicate detection restarts with each entry.
				seenElements.clear();

			} catch (JSONException e) {
				DateParser.logError(e.getMessage());
			}

			// get rid of links at the previous level
			linksArray = null;
		}
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) {
		// Keyed by URI, so a later prefix for the same URI replaces the earlier one.
		this.namespaces.put(uri, prefix);
	}

	private static String jsonEscape(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '"' || c == '\\' || c == '/') {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
