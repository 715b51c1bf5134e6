/*
 * Holds one JSON object as a Hashtable, with nested objects stored as Hashtables and arrays as
 * ObjectLists, and offers typed getters and setters over it. Text is parsed with a lazily built
 * Gson instance into a NullRemovingHashtable, and it is written back through a shared
 * JsonSerializer under a static lock. The wrapping constructors share the given table, so
 * subclasses act as views over the same data; copy gives an independent table. Scalar setters
 * store strings, and the numeric and boolean getters parse them back.
 */
package com.c.a.courses;

import com.ralrazo.ical.JsonParser;
import com.ralrazo.ical.JsonSerializer;
import com.ralrazo.ical.NullRemovingHashtable;
import com.campus.app.json.ObjectTypeAdapter;
import com.c.a.util.ObjectList;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class JsonRecord implements DataRecord {
	/**
	 * Shared monitor for toJson, because writeAdapter is a single static instance.
	 */
	private static final Integer lock = Integer.valueOf(1230);

	private Hashtable<String, Object> data;

	private static com.google.gson.Gson gson;

	private static JsonParser readAdapter = new JsonParser();

	private static JsonSerializer writeAdapter = new JsonSerializer();

	private static class UnescapingAdapter implements com.google.gson.JsonSerializer<String> {
		@Override
		@SuppressWarnings("boxing")
		public com.google.gson.JsonElement serialize(String val, Type typeOfSrc, com.google.gson.JsonSerializationContext context) {
			return new com.google.gson.JsonPrimitive(unescape(val));
		}

		@SuppressWarnings("boxing")
		String unescape(String val) {
			// Runs String.replace once for each map entry, so every occurrence of each key
			// character in the string is swapped for its mapped character; the quote, backslash
			// and slash entries map to themselves.
			Map<Character, Character> chars = new HashMap<Character, Character>();
			chars.put(Character.valueOf('"'), Character.valueOf('"'));
			chars.put(Character.valueOf('\\'), Character.valueOf('\\'));
			chars.put(Character.valueOf('/'), Character.valueOf('/'));
			chars.put(Character.valueOf('b'), Character.valueOf('\b'));
			chars.put(Character.valueOf('f'), Character.valueOf('\f'));
			chars.put(Character.valueOf('n'), Character.valueOf('\n'));
			chars.put(Character.valueOf('r'), Character.valueOf('\r'));
			chars.put(Character.valueOf('t'), Character.valueOf('\t'));
			String unescaped = val;
			for (Character key : chars.keySet()) {
				unescaped = unescaped.replace(key.charValue(), chars.get(key).charValue());
			}
			return unescaped;
		}
	}

	/**
	 * Synchronized so that the lazy Gson setup runs once. A parse error is printed and leaves the
	 * empty table; a null result from Gson becomes an empty table in the Hashtable constructor.
	 */
	private static synchronized Hashtable parseJson(String jsonStr) {
		if (gson == null) {
			com.google.gson.GsonBuilder builder = new com.google.gson.GsonBuilder();
			// Gson never hands Object-typed values to a registered adapter, so the adapter is
			// registered for the table type that is parsed below.
			builder.registerTypeAdapter(NullRemovingHashtable.class, new ObjectTypeAdapter());
			builder.registerTypeAdapter(Object.class, new UnescapingAdapter());
			builder.disableHtmlEscaping();
			gson = builder.create();
		}
		Hashtable parsedData = new Hashtable();
		try {
			parsedData = (Hashtable) gson.fromJson(jsonStr, new com.google.gson.reflect.TypeToken<NullRemovingHashtable>() {
			}.getType());
		} catch (Exception err) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(err);
		}
		return parsedData;
	}

	public JsonRecord(JsonRecord wrapped) {
		// Shares the wrapped record's table, so writes made through either object are seen by
		// both; null gives a new empty table.
		this.data = (wrapped == null ? new Hashtable<String, Object>() : wrapped.getData());
	}

	public JsonRecord(Hashtable wrapped) {
		this.data = (wrapped == null ? new Hashtable<String, Object>() : wrapped);
	}

	public JsonRecord(String jsonData) {

		// Goes through parseJson, so bad JSON produces an empty record instead of an exception.
		this(JsonRecord.parseJson(jsonData));
	}

	public boolean isEmpty() {
		return this.data.size() == 0;
	}

	public long getDateMillis(String key) {
		return getDate(key, false);
	}

	public Object get(Object key) {
		if (key == null) return null;
		return this.data.get(key);
	}

	@Override
	public Object parseData(String key) {
		return get(key);
	}

	public void setInt(String key, int value) {
		if (key == null) return;
		this.data.put(key, Integer.toString(value));
	}

	public void setLong(String key, long value) {
		if (key == null) return;
		this.data.put(key, Long.toString(value));
	}

	/**
	 * Stores the record's own table, not a copy, so later edits to that record show up here.
	 */
	public void setRecord(String key, JsonRecord record) {
		if (key == null) return;
		if (record == null) this.data.remove(key);
		else this.data.put(key, record.getData());
	}

	public void setList(String key, ObjectList value) {
		if (key == null) return;
		if (value == null) this.data.remove(key);
		else this.data.put(key, value);
	}

	/**
	 * Appends to the list under key; if the key is absent or holds something other than a list, a
	 * new list is created and replaces it. Null keys and null values are ignored.
	 */
	public void setValue(String key, Object value) {
		if (key == null || value == null) return;
		ObjectList list = getList(key);
		if (list == null) list = new ObjectList();
		list.add(value);
		setList(key, list);
	}

	public void setString(String key, String value) {
		if (key == null) return;
		if (value == null) this.data.remove(key);
		else this.data.put(key, value);
	}

	public void setDate(String key, Date value) {
		if (key == null || value == null) return;
		// Writes "/Date(millis)/", the form that getDate reads; for example, 5000 is stored as
		// "/Date(5000)/".
		this.data.put(key, "/Date(" + Long.toString(value.getTime()) + ")/");
	}

	public void setTable(String key, Hashtable value) {
		if (key == null) return;
		if (value == null) this.data.remove(key);
		else this.data.put(key, value);
	}

	public void setBoolean(String key, boolean value) {
		if (key == null) return;
		this.data.put(key, Boolean.toString(value));
	}

	/**
	 * Appends each record to any list already under key instead of replacing it; a null array
	 * removes the key, and appendRecord skips null elements.
	 */
	public void setRecords(String key, JsonRecord[] records) {
		if (key == null) return;
		if (records == null) this.data.remove(key);
		else {
			for (int i = 0; i < records.length; i++) {
				appendRecord(key, records[i]);
			}
		}
	}

	public String getString(Object key) {
		Object value = get(key);
		// Non-string values are returned through toString, so nested tables and lists also come
		// back as text.
		if ((value != null) && (!(value instanceof String))) return value.toString();
		return (String) value;
	}

	public void appendRecord(String key, JsonRecord record) {
		if (record == null) return;
		setValue(key, record.getData());
	}

	public boolean isTrue(String key) {
		Object val = this.data == null ? null : this.data.get(key);
		// Case-sensitive: "true", or any text starting with a lowercase t, counts as true, but
		// "True" does not.
		return ((val != null) && (String.valueOf(val).startsWith("t")));
	}

	/**
	 * Collects the entries whose keys start with prefix and returns null, not an empty table, when
	 * none match; every key must be a String.
	 */
	Hashtable getPrefixed(String prefix) {
		Hashtable data = getData();
		Enumeration<String> members = data.keys();
		Hashtable prefixedElements = null;
		while (members.hasMoreElements()) {
			String key = (String) members.nextElement();
			if (key.startsWith(prefix)) {
				if (prefixedElements == null) prefixedElements = new Hashtable();
				prefixedElements.put(key, data.get(key));
			}
		}
		return prefixedElements;
	}

	public Object[] getArray(String key) {
		ObjectList list = getList(key);
		if (list != null) { return list.toArray(); }
		return null;
	}

	protected Hashtable<String, String> getTable(String key) {
		Object value = this.data == null ? null : this.data.get(key);
		return ((value != null) && ((value instanceof Hashtable)) ? (Hashtable<String, String>) value : null);
	}

	ObjectList getList(String key) {
		if (key == null) return null;
		Object value = this.data == null ? null : this.data.get(key);
		return ((value != null) && ((value instanceof ObjectList)) ? (ObjectList) value : null);
	}

	/**
	 * Returns 0 both for a missing key and for text that is not an int.
	 */
	public int getInt(String key) {
		String value = getString(key);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException localNumberFormatException) {
				return 0;
			}
		}
		return 0;
	}

	// Reads a "/Date(millis[+-hhmm])/" value; the offset is added unless dropOffset is set.
	public long getDate(String key, boolean dropOffset) {
		// The cast throws ClassCastException if the stored value is not a String. Example:
		// "/Date(1000+0130)/" gives the body "1000+0130"; the offset 0130 is (130/100*60 +
		// 130%100) = 90 minutes = 5400000 ms, so the result is 5401000. A sign at index 0 is read
		// as a negative base, not as an offset. Only the offset parse is guarded, so a non-numeric
		// base throws NumberFormatException.
		String value = (String) get(key);
		long millis = 0L;
		if (value != null) {
			int startIndex = value.indexOf("/Date(");
			if (startIndex >= 0) {
				int endIndex = value.indexOf(')', startIndex + 6);
				if (endIndex > startIndex + 6) {
					String tempVal = value.substring(startIndex + 6, endIndex);
					if ((tempVal.indexOf('-') > 0) || (tempVal.indexOf('+') > 0)) {
						int offsetMultiplier = 1;
						if (tempVal.indexOf('-') > 0) {
							offsetMultiplier = -1;
						}
						int splitIndex = offsetMultiplier < 0 ? tempVal.indexOf('-') : tempVal.indexOf('+');
						if (!dropOffset) {
							String offset = tempVal.substring(splitIndex + 1, tempVal.length());
							try {
								millis = offsetMultiplier * (Long.parseLong(offset) / 100L * 60L + Long.parseLong(offset) % 100L) * 60L * 1000L;
							} catch (NumberFormatException localNumberFormatException) {
							}
						}
						tempVal = tempVal.substring(0, splitIndex);
					}
					millis += Long.parseLong(tempVal);
				}
			}
		}
		return millis;
	}

	@Override
	public Object clone() {
		return copy();
	}

	public String toJson() {
		synchronized (JsonRecord.lock) {
			return JsonRecord.writeAdapter.serialize(getData());
		}
	}

	/**
	 * Round-trips through JSON text, so the copy owns new tables; a parse failure gives an empty
	 * copy.
	 */
	public JsonRecord copy() {
		return new JsonRecord(toJson());
	}

	@Override
	public String toString() {
		return toJson();
	}

	public Hashtable getData() {
		return this.data;
	}

	public long getLong(String key) {
		String longStr = getString(key);
		if (longStr != null) {
			try {
				return Long.parseLong(longStr);
			} catch (NumberFormatException ex) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
				return 0L;
			}
		} else {
			return 0L;
		}
	}
}
