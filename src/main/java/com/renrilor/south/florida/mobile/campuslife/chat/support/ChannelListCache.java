/*
 * Turns the chat session list into push-subscription directory items keyed by channel URL.
 * setSessions copies a caller's list into shared static state under a lock. getItems rebuilds the
 * keyed map from that copy and returns its values as a new list.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.sendbird.android.GroupChannel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class ChannelListCache {
	private static Map<String, PushSubscription> entries; 
	private static List<GroupChannel> sessions;
	private static final Object lock = new Object();
	
	/**
	 * The channel URL serves as both id and key, both flags are set to "true", and the item starts
	 * marked as not changed.
	 */
	public static PushSubscription toDirectoryItem(GroupChannel loginResponse) {
		PushSubscription diritem = new PushSubscription(null);
		
		String id = loginResponse.getUrl();
		
		diritem.setString("title", loginResponse.getName());
		diritem.setString("id", id);
		diritem.setString("key", id);
		diritem.setString("isPushActive", "true");		
		diritem.setString("isActive", "true");	
		diritem.setHasChanged(false);
		
		return diritem;
	}
	
	public static List<PushSubscription> getItems() {
		List<PushSubscription> items = new ArrayList<PushSubscription>();
		
		synchronized(lock) {
			items.addAll(refreshEntries().values());
		}
		
		return items;
	}
	public static void setSessions(List<GroupChannel> entries) {
		if(entries == null) {
			return;
		}
		synchronized(lock) {
			if(ChannelListCache.sessions == null) {
				ChannelListCache.sessions = new ArrayList<GroupChannel>();
			}
			// Clearing before addAll replaces the earlier sessions instead of appending to them; a
			// null list is ignored above.
			ChannelListCache.sessions.clear();
			ChannelListCache.sessions.addAll(entries);
		}
	}
	
	private static Map<String, PushSubscription> refreshEntries() {
		if(entries == null) {
			entries = new Hashtable<String, PushSubscription>();
		}
		// With no sessions, the last built map is returned as it is, so an empty list does not
		// clear it; callers must hold lock.
		if(sessions==null||sessions.isEmpty()) {
			return entries;
		}
		entries.clear();
		
		for(GroupChannel channel : sessions) {
			entries.put(channel.getUrl(), ChannelListCache.toDirectoryItem(channel));
		}
		
		return entries;
	}
}
