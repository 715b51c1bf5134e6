/*
 * Loads chat theme settings from the app's raw resource named "chat" into the shared
 * ChatHelper.userNames map, and turns chosen entries into Android color ints. loadChatProperties
 * has to run first; until it does, or when a key is absent, each getter returns Integer.MAX_VALUE.
 * Each getter reads one key, turns its hex string into "#RRGGBB" and parses it with
 * Color.parseColor.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;

import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Colors are read as RRGGBB or AARRGGBB (the alpha part is dropped).
 * Integer.MAX_VALUE means the color is not set or has another length.
 */
public class ChatThemeColors {
	/**
	 * A failure while loading is printed and swallowed; copying starts only after Properties.load
	 * returns, so a failed load adds nothing, while a successful one replaces values already
	 * stored under the same keys.
	 */
	public static void loadChatProperties(Context context) {
		try {

			String appName = "chat";
			/**
			 * Load the chat properties from the raw resource.
			 */
			Resources res = context.getResources();
			// getIdentifier returns 0 when no such resource exists, so this check skips loading
			// instead of opening an invalid id.
			int id = res.getIdentifier("raw/" + appName, null, context.getPackageName());
			if (id > 0) {
				InputStream config = res.openRawResource(id);
				Properties props = new Properties();
				props.load(config);

				// Populate the table
				Enumeration<?> e = props.propertyNames();
				while(e.hasMoreElements()) {
					String key = (String)e.nextElement();
					// Keys and values stay strings here; conversion to colors happens only in the
					// getters.
					ChatHelper.userNames.put(key, props.getProperty(key));
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Example: "FF0000" becomes "#FF0000", and "80FF0000" also becomes "#FF0000", so both give
	 * opaque red 0xFFFF0000. Any other length returns Integer.MAX_VALUE, and a right-length string
	 * that is not hex makes Color.parseColor throw IllegalArgumentException.
	 */
	public static int getOutgoingBubbleBackground(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelOutgoingMessagesBubbleBackground");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				// substring(2) drops the first two characters, which are the alpha pair in
				// AARRGGBB.
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			// A parsed color always has alpha 0xFF, so as an int it is negative and can never
			// equal the positive Integer.MAX_VALUE sentinel.
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * A stored value that already starts with "#", such as "#FFFFFF", has length 7 and so returns
	 * Integer.MAX_VALUE.
	 */
	public static int getOutgoingBubbleText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelOutgoingMessagesBubbleText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Lowercase hex such as "ff00ff" is accepted, since only the length is checked before parsing.
	 */
	public static int getOutgoingMsgText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelOutgoingMessagesMsgText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * An empty value has length 0 and returns Integer.MAX_VALUE without parsing.
	 */
	public static int getOutgoingBubbleBottomText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelOutgoingMessagesBubbleBottomText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Reads the same key as getOutgoingBubbleBottomText, so the two always return the same value.
	 */
	public static int getOutgoingBubbleBottomTextCopy(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelOutgoingMessagesBubbleBottomText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * The incoming getters mirror the outgoing ones, each reading its own Incoming key.
	 */
	public static int getIncomingBubbleBackground(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelIncomingMessagesBubbleBackground");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	public static int getIncomingBubbleText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelIncomingMessagesBubbleText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	public static int getIncomingMsgText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelIncomingMessagesMsgText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	public static int getIncomingBubbleBottomText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelIncomingMessagesBubbleBottomText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Reads the same key as getIncomingBubbleBottomText and returns the same value.
	 */
	public static int getIncomingBubbleBottomTextCopy(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelIncomingMessagesBubbleBottomText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Login colors share the same properties map, so they are also unset until loadChatProperties
	 * has run.
	 */
	public static int getLoginSelectPhotoButtonText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("LoginSelectPhotoButtonText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	public static int getLoginStartChattingButtonText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("LoginStartChattingButtonText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	public static int getLoginStartChattingButtonBackground(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("LoginStartChattingButtonBackground");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Reads the same key as getLoginStartChattingButtonBackground and returns the same value.
	 */
	public static int getLoginStartChattingButtonBackgroundCopy(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("LoginStartChattingButtonBackground");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Example: "1A2B3C4D" keeps only "2B3C4D", giving 0xFF2B3C4D.
	 */
	public static int getOutgoingMessagesText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelOutgoingMessagesText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
	
	/**
	 * Reads ChannelIncomingMessagesText, a different key from ChannelIncomingMessagesMsgText used
	 * by getIncomingMsgText.
	 */
	public static int getIncomingMessagesText(Context context) {
		int result = Integer.MAX_VALUE;
		String color = ChatHelper.userNames.get("ChannelIncomingMessagesText");
		if(color != null) {
			if(color.length() == 6) {
				color = "#" + color;
			}
			else if(color.length() == 8) {
				color = "#" + color.substring(2);
			}
			else {
				return result;
			}
			result = Color.parseColor(color);
		}
		return result;
	}
}
