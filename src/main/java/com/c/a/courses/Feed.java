/*
 * Wraps a parsed feed record and turns its "entries" list into FeedEntry views, each reading one
 * entry table. FeedEntry resolves fields through fallback keys, such as description, then content,
 * then summary, and parses the update and publish times once, caching the result on the entry.
 * getTimestamp and getContent add a second level of fallback on top of these getters.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import java.util.Hashtable;

public class Feed extends JsonRecord {
	
	@SuppressWarnings("unused")
	public static class FeedEntry extends JsonRecord {

		public FeedEntry(Hashtable data) {
			super(data);
		}
		
		public void setLink(String raw) {
			setString("link", raw);
		}
		
		public String getDescription() {
			String description = getString("description");
			if (description == null) description = getString("content");
			if (description == null) description = getString("summary");
			return description;
		}
		
		public String getEnclosureUrl(){
			return getString("enclosureUrl");
		}

		public String getEnclosureType(){
			return getString("enclosureType");
		}

		
		/**
		 * -1 marks the time as not yet parsed; after the first read, later changes to the
		 * "updated" or "lastBuildDate" keys are not seen by this entry.
		 */
		private long updatedCache = -1L;
		public long getUpdated() {
			if (updatedCache < 0) {
				String ts = getString("updated");
				if (ts == null) ts = getString("lastBuildDate");
				updatedCache = DateParser.parseMillis(ts);
			}
			// Times under AppConfig.minValidTime become 0, so 0 means the entry has no usable
			// update time.
			if (updatedCache < AppConfig.minValidTime) updatedCache = 0;;
			return updatedCache;
		}
		
		public long getTimestamp() {
			long ts = getUpdated();
			// A zero update time, whether missing or below AppConfig.minValidTime, falls back to
			// the publish time, which may itself be 0.
			if (ts == 0) ts = getPublished();
			return ts;
		}
		
		public String getContent() {
			String val = getTitle();
			if (val == null) val = getDescription();
			return val;
		}
		
		public String getLink() {
			return getString("link");
		}
		
		public String getTitle() {
			return getString(AppConfig.titleKey);
		}
		
		public String getId() {
			// An "id" key wins over "guid"; the result is null when neither is set.
			String id = getString("id");
			if (id == null) id = getString("guid");
			return id;
		}
		
		/**
		 * Uses the guid when it is not blank, otherwise the link, or the title when neither is set.
		 */
		public String getBestLink() {
			String best = null;
			if (CommonUtils.isBlank(getGuid())){
				best = CommonUtils.isBlank(getLink()) ? getTitle() : getLink();
			}else{
				best = getGuid();
			}
			return best;
		}
		
		public String getGuid() {
			return getString("guid");
		}
		
		public String getCategory() {
			return getString("category");
		}
		
		/**
		 * Returns an empty array when "links" is absent or is not a list; each element must be a
		 * Hashtable, or the cast throws ClassCastException.
		 */
		public Hashtable[] getLinks() {
			ObjectList list = getList("links");
			Hashtable[] linkList = new Hashtable[0];
			if (list != null) {
				linkList = new Hashtable[list.size()];
				for (int i = 0; i < list.size(); i++) {
					linkList[i] = (Hashtable)list.get(i);
				}
			}
			return linkList;
		}
		
		/**
		 * Cached the same way as updatedCache, read from "published" or else "pubDate", with the
		 * same clamp to 0.
		 */
		private long publishedCache = -1L;
		public long getPublished() {
			if (publishedCache < 0) {
				String ts = getString("published");
				if (ts == null) ts = getString("pubDate");
				publishedCache = DateParser.parseMillis(ts);
			}
			if (publishedCache < AppConfig.minValidTime) publishedCache = 0;
			return publishedCache;
		}
		
		public String getUniqueId(){
			return getString("uniqueId");
		}
	}
	
	public Feed(JsonRecord data) {
		super(data);
	}

	public static Feed wrap(Payload payload) {
		Feed wrapped = null;
		if (payload instanceof JsonRecord) {
			wrapped = new Feed((JsonRecord)payload);
		}
		return wrapped;
	}
	public FeedEntry[] getEntries() {
		FeedEntry[] entries = new FeedEntry[0];
		Hashtable data = getData();
		if (data != null) {
			Object[] peeps = getArray("entries");
			if (peeps != null) {
				entries = new FeedEntry[peeps.length];
				for (int i = 0; i < peeps.length; i++) {
					entries[i] = new FeedEntry((Hashtable)peeps[i]);
				}
			}
		}
		return entries;
	}
}
