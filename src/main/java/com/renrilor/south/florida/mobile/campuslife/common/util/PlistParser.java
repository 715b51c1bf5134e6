package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * JSON parser for plist.
 */
public class PlistParser {

	/**
	 * Parse xml content to JSONObject
	 * @param json_xml  plist xml content
	 * @return json object
	 */
	public static JSONObject parseJson(String json_xml){

    	// A null string yields null rather than an exception, matching the null results of the
    	// document path.
    	if(json_xml == null)
    		return null;
    	
    	// Encoding as UTF-8 lets the XML parser read the bytes the same way on every device,
    	// whatever the platform default charset is.
    	byte[] xmlBytes = json_xml.getBytes(Charset.forName("utf-8"));
		return parseBytes(xmlBytes);
	}

	/**
	 * Parse document to JSONObject
	 * @param document plist document in xml format
	 * @return json object
	 */
	public static JSONObject parseDocument(Document document) {
		
		if(document == null)
			return null;
		
        // The document element is taken as the plist root, so a leading comment or doctype node
        // is passed over.
        Node plist = document.getDocumentElement();
        NodeList childNodes = plist.getChildNodes();
        
        // Returns the first non-text child of the root; any later siblings are ignored, and a root
        // with only text children gives null.
        for(int i = 0; i < childNodes.getLength(); i++) {
        	
        	Node node = childNodes.item(i);
        	if(node.getNodeType() == Node.TEXT_NODE)	//skip free text, such as line feeds
        		continue;
        	
        	Object nodeObj = parseNode(node);
        	// The cast assumes the top-level value is a dict; an array or string at the top throws
        	// ClassCastException here.
        	return (JSONObject)nodeObj;
        }
		
		return null;
	}
	
	/**
	 * Parse xml bytes to JSONObject
	 * @param xmlBytes  xml bytes
	 * @return JSONObject
	 */
	public static JSONObject parseBytes(byte[] xmlBytes) {
		Document doc = buildDocument(xmlBytes);
		return parseDocument(doc);
	}
	
	/**
	 * Build document from xml bytes.
	 * @param xmlBytes xml bytes
	 * @return  Document
	 */
	private static Document buildDocument(byte[] xmlBytes) {
		
		if(xmlBytes == null)
			return null;
		
		ByteArrayInputStream inputStream = null;
		
		try {
			inputStream = new ByteArrayInputStream(xmlBytes);
			
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(false);
			// Turning off external entities keeps the parser from fetching outside resources named
			// in the input; parsers lacking the feature keep going without it.
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(inputStream);
            return doc;
		}
		catch (Exception ex) {
			// Any parse failure is logged and turned into a null document, which parseDocument in
			// turn maps to a null result.
			Log.w("CampusApp", "PlistHelper.getDocument exception: " + 
						ex.getClass() + ", message:" + ex.getMessage());
        }
		finally {			
			try {
				if(inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return null;
	}
	
	/**
	 * Parse xml node to its JSON value.
	 * @param currentNode Current xml node
	 * @return  JSONObject, JSONArray, String, Integer or Boolean; the node itself for other node names
	 */
	private static Object parseNode(final Node currentNode) {
        
    	// Unknown element names fall through and return the DOM node itself, so callers can
    	// receive a Node inside the JSON tree.
    	Object result = currentNode;
    	
    	String currentNodeName = currentNode.getNodeName();
    	
    	// Switch on kind of node based on name.
    	if ("dict".equals(currentNodeName)) {	// Handle key/value dictionary.
    		
    		// Retrieve list of child nodes.
    		JSONObject jsonObj = new JSONObject();
    		NodeList nodeList = currentNode.getChildNodes();
    		
    		// Loop through nodes.
    		for (int i = 0; i < nodeList.getLength(); i++) {
    			
    			// Handle only "key" nodes.
    			final Node node = nodeList.item(i);
    			// Children other than key elements are skipped here; their values are consumed by
    			// the inner loop that follows each key.
    			if ("key".equals(node.getNodeName())) {
    				
    				// Get key and it's value.
    				final String key = node.getTextContent();
    				
	                // Skip text nodes and process "real" node
	                while (nodeList.item(++i).getNodeType() == Node.TEXT_NODE) {
	                }
	                
	    			// A key with no following element runs the index past the list end, and item()
	    			// then returns null, which fails on the type check above.
	    			final Object value = parseNode(nodeList.item(i));

	    			try {
	    				// A later duplicate key overwrites the earlier value.
	    				jsonObj.put(key, value);
	    			} catch (JSONException e) {
	    				e.printStackTrace();
	    			}
    			}
    		}
    		result = jsonObj;
    	} 
    	else if ("array".equals(currentNodeName)) {
    	
    		// Handle array
    		JSONArray jsonArray = new JSONArray();
    		
    		// Loop through values.
    		NodeList nodeList = currentNode.getChildNodes();
    		for (int i = 0; i < nodeList.getLength(); i++) {
    			
    			final Node node = nodeList.item(i);
                // Whitespace between elements arrives as text nodes and must not become array
                // entries.
                if (node.getNodeType() != Node.TEXT_NODE) {
                	jsonArray.put(parseNode(node));
                }
    		}
    		result = jsonArray;
    	} 
    	else if ("string".equals(currentNodeName)) {
    		// String
    		result = currentNode.getTextContent();
    	} 
    	else if ("integer".equals(currentNodeName)) {
    		// Integer
    		result = Integer.parseInt(currentNode.getTextContent());        		
    	} 
    	else if ("true".equals(currentNodeName)) {
    		// Boolean true
    		result = true;
    	}
    	else if ("false".equals(currentNodeName)) {
    		// Boolean false
    		result = false;
    	}

    	return result;
	}

}
