/*
 * Turns vCard data held in a JsonRecord "entries" array into VCardEntry views, where each property
 * is stored under its name plus any parameters, for example "TEL;TYPE=CELL". Most text getters
 * return the stored text with outer semicolons trimmed, while phones, emails and addresses gather
 * every key with a given prefix and hand them to builders that write JSON with a JSONStringer,
 * parse it back into a JsonRecord and wrap it. The builders take types from the text after '=' in
 * each parameter, skip ENCODING parameters, type parameterless keys as "OTHER", and log JSON
 * errors through DateParser.logError and carry on.
 */
package com.c.a.courses;

import java.util.Enumeration;
import java.util.Hashtable;

import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;

public class VCard extends JsonRecord {
	public VCard(JsonRecord record)	{
		super(record);
	}
	
	public static VCard wrap(Payload data)	{
		if(data instanceof JsonRecord)	{
			return new VCard((JsonRecord)data);
		}else	{
			return null;
		}
	}

	public static class VCardEntry extends JsonRecord	{
		public VCardEntry(Hashtable entryData) {
			super(entryData);
		}

		/**
		 * Returns the value of the first key that starts with the prefix, so "URL" also matches
		 * "URL;TYPE=WORK"; Hashtable enumeration order is unspecified, so with several matches
		 * which one wins is not fixed.
		 */
		public String parseData(String key)	{
			Hashtable data = getData();
			Enumeration allKeys = data.keys();
			while(allKeys.hasMoreElements())	{
				String current = (String)allKeys.nextElement();
				if(current.startsWith(key))	{
					return (String)data.get(current);
				}
			}
			return null;
		}

		/**
		 * Name can be in form of ";;;;" so remove all
		 * extra info
		 */
		public String getName() {
			// For example ";;X;;" yields "X", while inner separators stay, so "A;B;;" yields
			// "A;B".
			return stripSemicolons(getString("N"));
		}

		/**
		 * Stored under "IconID", the key getIconId reads.
		 */
		public void setIconId(int index)	{
			setInt("IconID", index);
		}

		public String getFormattedName() {
			return stripSemicolons(getString("FN"));
		}

		public String getNote() {
			return stripSemicolons(getString("NOTE"));
		}

		public String getUrl() {
			return parseData("URL");
		}

        public String getGeo() {
            // Returned raw, without the semicolon trimming the other text getters apply.
            return getString("GEO");
        }

        public String getCategories() {
            return stripSemicolons(getString("CATEGORIES"));
        }

        public String getRole() {
            return stripSemicolons(getString("ROLE"));
        }

		public PhoneNumbers getTelephones() {
            // getPrefixed collects the "TEL" properties; when it yields null, buildPhones returns
            // null too.
            return buildPhones(getPrefixed("TEL"));
		}

		public EmailList getEmails() {
            return buildEmails(getPrefixed("EMAIL"));
		}

		public Addresses getAddresses() {
            return buildAddresses(getPrefixed("ADR"));
		}

		public int getIconId()	{
			return getInt("IconID");
		}
	}

    private static void writeAddress(org.json.JSONStringer json, String[] addrVals) {
        // Fewer than seven components are joined with single spaces into one streetAddress,
        // without unescaping, so ["1 Main", "Town"] becomes "1 Main Town".
        if (addrVals.length < 7) {

            StringBuffer streetAddrSB = new StringBuffer(addrVals[0]);

            for (int i = 1; i < addrVals.length; i++) {
                streetAddrSB.append(' ');
                streetAddrSB.append(addrVals[i]);
            }

            try {
                json.key("streetAddress").value(streetAddrSB.toString());
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
        } else {
            // With seven or more, the first seven map by position to three address lines,
            // locality, region, postal code and country; empty ones are left out, only the address
            // lines are unescaped, and extra components are ignored. Keys go into whatever object
            // the caller has open, so the caller must open and close it.
            try {
                if (addrVals[0].length() > 0) {
                    json.key("address1").value(CommonUtils.unescape(addrVals[0]));
                }
                if (addrVals[1].length() > 0) {
                    json.key("address2").value(CommonUtils.unescape(addrVals[1]));
                }
                if (addrVals[2].length() > 0) {
                    json.key("address3").value(CommonUtils.unescape(addrVals[2]));
                }
                if (addrVals[3].length() > 0) {
                    json.key("locality").value(addrVals[3]);
                }
                if (addrVals[4].length() > 0) {
                    json.key("region").value(addrVals[4]);
                }
                if (addrVals[5].length() > 0) {
                    json.key("postalCode").value(addrVals[5]);
                }
                if (addrVals[6].length() > 0) {
                    json.key("country").value(addrVals[6]);
                }
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
        }
    }

    private static PhoneNumbers buildPhones(Hashtable phonesIcal4j){
        if(phonesIcal4j != null) {
            org.json.JSONStringer json = new org.json.JSONStringer();
            try {
                // Opens the outer object and its array; endArray and endObject after the loop
                // close them.
                json.object().key(PhoneNumbers.PHONE_NUMBERS_KEY).array();
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
            Enumeration phoneKeys = phonesIcal4j.keys();
            while (phoneKeys.hasMoreElements()) {
                String nextKey = (String) phoneKeys.nextElement();
                String nextVal = (String) phonesIcal4j.get(nextKey);

                try {
                    // A key with no parameters, just "TEL", becomes one entry typed "OTHER".
                    if(nextKey.indexOf(';')<0){
                        //no tags, set as other
                        json.object().key(AppConfig.TYPE_KEY).value("OTHER").key(AppConfig.VALUE_KEY).value(nextVal).endObject();
                    }else{
                        // Piece 0 is the property name and is skipped. Each later piece without
                        // ENCODING keeps the text after '=', drops VOICE from comma lists and
                        // drops a bare VOICE, and the rest are joined by spaces:
                        // "TEL;TYPE=CELL,VOICE;PREF" gives type "CELL PREF", while "TEL;VOICE"
                        // gives an empty type.
                        String tagStr[] = CommonUtils.splitOn(nextKey, ';');
                        // If the split yields one piece, no entry is written for that number.
                        if (tagStr.length > 1) {
                            StringBuffer numberTypes = new StringBuffer();
                            for (int i = 1; i < tagStr.length; i++) {
                                if (tagStr[i].indexOf("ENCODING") < 0) {
                                    int index = tagStr[i].indexOf('=');
                                    if (index > 0) {
                                        String typeStr = tagStr[i].substring(index + 1);
                                        if (typeStr.indexOf(',') < 0) {
                                            tagStr[i] = typeStr;
                                        } else {
                                            String[] typeSplit = CommonUtils.splitOn(typeStr, ',');
                                            StringBuffer tempStr = new StringBuffer();
                                            for (int u = 0; u < typeSplit.length; u++) {
                                                if (!typeSplit[u].equalsIgnoreCase("voice")) {

                                                    tempStr.append(" " + typeSplit[u]);
                                                }
                                                // Rewritten on each pass, so after the loop it holds
                                                // the non-VOICE parts joined by spaces.
                                                tagStr[i] = tempStr.toString().trim();
                                            }
                                        }
                                    }
                                    if (!tagStr[i].equalsIgnoreCase("voice")) {
                                        numberTypes.append(" " + tagStr[i]);
                                    }
                                }
                            }
                            json.object().
                                    key(AppConfig.TYPE_KEY).value(numberTypes.toString().trim()).
                                    key(AppConfig.VALUE_KEY).value(nextVal).endObject();
                        }
                    }
                } catch (org.json.JSONException e) {
                    DateParser.logError(e.getMessage());
                }
            }
            try {
                json.endArray().endObject();
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
            // The JSON text is parsed back through JsonRecord's String constructor before
            // wrapping.
            return new PhoneNumbers(new JsonRecord(json.toString()));
        }else{
            return null;
        }
    }

    /**
     * Null input gives null; otherwise it builds an object whose "emails" array is the key
     * EmailList reads by default.
     */
    private static EmailList buildEmails(Hashtable emailIcal4j) {
        if (emailIcal4j != null) {
            org.json.JSONStringer json = new org.json.JSONStringer();
            try {
                json.object().key("emails").array();
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
            Enumeration emailKeys = emailIcal4j.keys();
            while (emailKeys.hasMoreElements()) {
                String nextKey = (String) emailKeys.nextElement();
                String nextVal = (String) emailIcal4j.get(nextKey);

                try {
                    if(nextKey.indexOf(';')<0){
                        json.object().key(AppConfig.TYPE_KEY).value("OTHER").key(AppConfig.VALUE_KEY).value(nextVal).endObject();

                    }else{
                        String keyTags[] = CommonUtils.splitOn(nextKey, ';');
                        if (keyTags.length > 1) {
                            // Unlike phones, each parameter piece writes its own object with the
                            // same address, so "EMAIL;TYPE=WORK;PREF" gives two entries typed
                            // "WORK" and "PREF"; VOICE is not filtered here.
                            for (int i = 1; i < keyTags.length; i++) {
                                if (keyTags[i].indexOf("ENCODING") < 0) {
                                    int index = keyTags[i].indexOf('=');
                                    // The text after '=' is used only when '=' is neither first
                                    // nor last, so "TYPE=" stays whole as the type.
                                    if (index > 0 && index < keyTags[i].length() - 1) {
                                        keyTags[i] = keyTags[i].substring(index + 1);
                                    }
                                    json.object().key(AppConfig.TYPE_KEY).value(keyTags[i]).key(AppConfig.VALUE_KEY).value(nextVal).endObject();
                                }
                            }
                        }
                    }
                } catch (org.json.JSONException e) {
                    DateParser.logError(e.getMessage());
                }
            }
            try {
                json.endArray().endObject();
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
            return new EmailList(new JsonRecord(json.toString()));
        } else {
            return null;
        }
    }

    /**
     * Each address key opens one object. With several parameters, their types are joined with
     * spaces and TYPE and the address fields are written once into that object.
     */
    private static Addresses buildAddresses(Hashtable addrIcal4j) {
        if (addrIcal4j != null) {
            org.json.JSONStringer json = new org.json.JSONStringer();

            try {
                json.object().key(Addresses.ADDRESSES_KEY).array();
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }

            Enumeration addressKeys = addrIcal4j.keys();
            while (addressKeys.hasMoreElements()) {
                String nextKey = (String) addressKeys.nextElement();
                String nextVal = (String)addrIcal4j.get(nextKey);
                // The ADR value is split on ';' into positional components for writeAddress.
                String addrValues[] = CommonUtils.splitOn(nextVal, ';');
                try {
                    // Opened before the type checks, so a key whose pieces are all ENCODING, or
                    // that splits into one piece, still adds an empty object.
                    json.object();
                    if(nextKey.indexOf(';')<0){
                        //no tags, set as other
                        json.key(AppConfig.TYPE_KEY).value("OTHER");
                        writeAddress(json, addrValues);
                    }else{
                        String keyTags[] = CommonUtils.splitOn(nextKey, ';');
                        if (keyTags.length > 1) {
                            StringBuffer addrTypes = new StringBuffer();
                            for (int i = 1; i < keyTags.length; i++) {
                                if (keyTags[i].indexOf("ENCODING") < 0) {
                                    int index = keyTags[i].indexOf('=');
                                    // Any text after '=' is taken, so "TYPE=HOME" adds "HOME" and
                                    // "TYPE=" contributes only a space that the later trim
                                    // removes.
                                    if (index > 0) {
                                        keyTags[i] = keyTags[i].substring(index + 1);
                                    }
                                    addrTypes.append(" " + keyTags[i]);
                                }
                            }
                            if (addrTypes.length() > 0) {
                                json.key(AppConfig.TYPE_KEY).value(addrTypes.toString().trim());
                                writeAddress(json, addrValues);
                            }
                        }
                    }
                    json.endObject();
                } catch (org.json.JSONException e) {
                    DateParser.logError(e.getMessage());
                }
            }

            try {
                json.endArray().endObject();
            } catch (org.json.JSONException e) {
                DateParser.logError(e.getMessage());
            }
            return new Addresses(new JsonRecord(json.toString()));
        } else {
            return null;
        }
    }

    /**
     * Trims whitespace, removes leading then trailing runs of ';', then unescapes; null comes back
     * as null. Whitespace between semicolons survives, so "; A ;" leaves " A " for the unescape
     * step.
     */
    private static String stripSemicolons(String data) {
        if (data != null) {
            data = data.trim();

            if (data.length() > 0) {
                // A value made only of semicolons is emptied here, and the unescape step below is
                // then skipped.
                while (data.length() > 0 && data.charAt(0) == ';') {
                    data = data.substring(1, data.length());
                }
            } else {
                return data;
            }
            if (data.length() > 0) {
                // Reached only when a non-';' character remains at the front, so this loop cannot
                // empty the string.
                while (data.charAt(data.length() - 1) == ';') {
                    data = data.substring(0, data.length() - 1);
                }
                data = CommonUtils.unescape(data);
            }
        }
        return data;
    }

	public VCardEntry[] getEntries()	{
		// Zero-length array when the data or "entries" is missing; each element must be a
		// Hashtable.
		VCardEntry[] result = new VCardEntry[0];
		if(getData() != null)	{
			Object[] prodArr = getArray("entries");
			if(prodArr != null)	{
				result = new VCardEntry[prodArr.length];
				for(int i = 0; i< prodArr.length; i++)	{
					result[i] = new VCardEntry((Hashtable) prodArr[i]);
				}
			}
		}
		return result;
	}
}
