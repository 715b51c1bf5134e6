/*
 * Keeps an in-memory map of hidden chat channels, keyed by subscription key and seeded from a
 * PropertyStore table on first use. Reads and edits go through loadChannels under a shared lock.
 * Edits stay in memory until syncToStore writes the whole map back to the same table.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.JsonRecord;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stores information about hidden chat channels.
 */
public class HiddenChannelCache {
	private static Map<String, PushSubscription> channels; 
	private static final Object lock = new Object();
	
	/**
	 * Builds an unchanged subscription whose id and key are both the chat id and whose title is
	 * the item's name.
	 */
	public static PushSubscription toDirectoryItem(ChatItem chatItem) {
		PushSubscription diritem = new PushSubscription(null);
		
		String id = chatItem.getChatId();
		
		diritem.setString("title", chatItem.getName());
		diritem.setString("id", id);
		diritem.setString("key", id);		
		
		diritem.setString("isPushActive", "true");		
		diritem.setString("isActive", "true");	
				
		diritem.setHasChanged(false);
		
		return diritem;
	}
	
	/**
	 * Returns a new list, so callers can change it without altering the cached map.
	 */
	public static List<PushSubscription> getItems() {
		List<PushSubscription> items = new ArrayList<PushSubscription>();
		
		synchronized(lock) {
			items.addAll(loadChannels().values());
		}
		
		return items;
	}
	
	/**
	 * A null subscription or key is ignored; an entry with the same key is replaced.
	 */
	public static void saveChannel(PushSubscription subscription) {
		if(subscription == null || subscription.getKey() == null) {
			return;
		}
		
		synchronized(lock) {
			loadChannels().put(subscription.getKey(), subscription);
		}
	}
	
	/**
	 * Get the hidden channels' titles by key.
	 */
	public static Map<String, String> getChannelNames() {
		// TreeMap keeps the result sorted by key, and getItems supplies a snapshot taken under the
		// lock.
		Map<String, String> channels = new TreeMap<String, String>();
		List<PushSubscription> items = getItems();
		for(PushSubscription ps : items) {
			channels.put(ps.getKey(), ps.getTitle());
		}
		return channels;
	}
	
	/**
	 * Remove a channel from the hidden channels.
	 * 
	 * @param subscription
	 */
	public static void removeChannel(PushSubscription subscription) {
		if(subscription == null || subscription.getKey() == null) {
			return;
		}
		
		synchronized(lock) {
			loadChannels().remove(subscription.getKey());
		}
	}
	
	/**
	 * Writes the current map object, cast to Hashtable, under the configured table name; nothing
	 * is saved before this runs.
	 */
	public static void syncToStore() {
		PropertyStore.getInstance().setTable(CommonUtil.appendConfigName("com.dublabs.chat.hidden.channel.actions"), (Hashtable) channels);
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, PushSubscription> loadChannels() {
		boolean firstLoad = channels == null;
		if(firstLoad) {
			channels = new Hashtable<String, PushSubscription>();
		}
		
		// The store is read only when the map is first created, so removing the last channel
		// leaves the map empty.
		if(firstLoad) {
			Map<String, Object> storedSubscriptions = (Map<String, Object>) PropertyStore
					.getInstance()
					.getTable(CommonUtil.appendConfigName("com.dublabs.chat.hidden.channel.actions"));
			if(storedSubscriptions != null) {
				// Stored values that are Hashtables are replaced in place by subscriptions
				// wrapping a JsonRecord, and other values are copied over unchanged; replacing a
				// value under an existing key leaves the iterated key set as it is.
				for(String key : storedSubscriptions.keySet()) {
					Object obj = storedSubscriptions.get(key);
					if(obj instanceof Hashtable ) {
						storedSubscriptions
						.put(
								(String) key,
								new PushSubscription(
										new JsonRecord(
												(Hashtable<String, Object>) obj)));
					}
				}
				channels.putAll((Map) storedSubscriptions);
			}
		}
		
		return channels;
	}
}
