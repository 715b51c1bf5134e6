/*
 * Keeps the push-enabled chat channels as subscriptions keyed by chat id and mirrors them to a
 * PropertyStore table. loadChannels fills an empty map from the store, or failing that from
 * ChatHelper.channels. replaceChannels then matches the map to a fresh chat list and saves it
 * through syncChannels.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.JsonRecord;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PushChannelCache {
	private static Map<String, PushSubscription> channels; 
	private static final Object lock = new Object();
	
	/**
	 * Unlike the hidden-channel version, this also records the item's timestamp as lastUpdated.
	 */
	private static PushSubscription toDirectoryItem(ChatItem chatItem) {
		PushSubscription diritem = new PushSubscription(null);
		
		String id = chatItem.getChatId();
		
		diritem.setString("title", chatItem.getName());
		diritem.setString("id", id);
		diritem.setString("key", id);		
		
		diritem.setString("isPushActive", "true");		
		diritem.setString("isActive", "true");	
		diritem.setLong("lastUpdated", chatItem.getTimestamp());
				
		diritem.setHasChanged(false);
		
		return diritem;
	}
	
	public static List<PushSubscription> getItems() {
		List<PushSubscription> items = new ArrayList<PushSubscription>();
		
		synchronized(lock) {
			items.addAll(loadChannels().values());
		}
		
		return items;
	}
	
	public static void saveChannel(PushSubscription subscription) {
		if(subscription == null || subscription.getKey() == null) {
			return;
		}
		
		synchronized(lock) {
			loadChannels().put(subscription.getKey(), subscription);
		}
	}
	
	/**
	 * Example: with a cached {a, b} and a list [a, c], the result is {a, c}; a keeps its existing
	 * subscription, c gets a new one and b is dropped. Items without a chat entity are skipped,
	 * and a null list changes nothing.
	 */
	public static void replaceChannels(List<ChatItem> chatitems) {
		if(chatitems == null) {
			return;
		}
		
		synchronized(lock) {
			if(channels == null) {
				channels = new Hashtable<String, PushSubscription>();
			}
			loadChannels();
			
			Map<String, PushSubscription> latestsubscriptions = new Hashtable<String, PushSubscription>();
			for(ChatItem item : chatitems) {
				if(item.hasChatEntity()) {
					latestsubscriptions.put(
							item.getChatId(),
							channels.containsKey(item.getChatId()) ? channels.get(item.getChatId()) : PushChannelCache.toDirectoryItem(item));
				}
			}
			
			channels.clear();
			channels.putAll(latestsubscriptions);
		}
		// Saving runs after the lock is released and writes the map object itself.
		syncChannels();
	}
	
	public static void syncChannels() {
		PropertyStore.getInstance().setTable(CommonUtil.appendConfigName("com.dublabs.chat.push.actions"), (Hashtable) channels);
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, PushSubscription> loadChannels() {
		if(channels == null) {
			channels = new Hashtable<String, PushSubscription>();
		}
		
		// The store is read whenever the map is empty, not only when it is first created, so a map
		// that has been emptied is refilled on the next call.
		if(channels.isEmpty()) {
			Map<String, Object> storedSubscriptions = (Map<String, Object>) PropertyStore
					.getInstance()
					.getTable(CommonUtil.appendConfigName("com.dublabs.chat.push.actions"));
			if(storedSubscriptions != null) {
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
			
			// Falls back to the live chat list only when the store gave nothing, keeping just the
			// items that have a chat entity.
			if(channels.isEmpty() && !ChatHelper.channels.isEmpty()) {
				for(ChatItem chatitem : ChatHelper.channels) {
					if(chatitem.hasChatEntity()) {
						channels.put(
								chatitem.getChatId(),
								PushChannelCache.toDirectoryItem(chatitem));
					}
				}
			}
		}
		
		return channels;
	}
}
