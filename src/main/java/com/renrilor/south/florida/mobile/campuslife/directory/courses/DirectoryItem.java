package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.Payload;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;

import java.util.Hashtable;

/**
 * Wraps a directory-module record as stored in the payload store, providing
 * typed access to the fields the directory screen reads and updates.
 */
public class DirectoryItem extends JsonRecord {
	/**
	 * Copies only the listed keys into a fresh record. Any other key in the payload, "notifCount"
	 * among them, is dropped, so getNotifCount reads the default for wrapped records.
	 */
	private static JsonRecord toStoredRecord(JsonRecord directoryJson) {
		JsonRecord record = new JsonRecord((Hashtable) null);
		record.setString("title", directoryJson.getString("title")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("key", directoryJson.getString("key")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("isImageDownloaded", directoryJson.getString("isImageDownloaded")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("position", directoryJson.getString("position")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("isVisible", directoryJson.getString("isVisible")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("isMobReadyStateEnabled", directoryJson.getString("isMobReadyStateEnabled")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("category", directoryJson.getString("category")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("hasChanged", directoryJson.getString("hasChanged")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("imageUrl", directoryJson.getString("imageUrl")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("url", directoryJson.getString("url")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("private", directoryJson.getString("private")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("drawableId", directoryJson.getString("drawableId")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("moduleKey", directoryJson.getString("moduleKey")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("moduleName", directoryJson.getString("moduleName")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("useChromeTab", directoryJson.getString("useChromeTab")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("isHomeScreen", directoryJson.getString("isHomeScreen")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("useNativeBrowser", directoryJson.getString("useNativeBrowser")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("tracker", directoryJson.getString("tracker")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("optionBoolean", directoryJson.getString("optionBoolean")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("showBadge", directoryJson.getString("showBadge")); //$NON-NLS-1$ //$NON-NLS-2$
		record.setString("webMethod", directoryJson.getString("webMethod")); //$NON-NLS-1$ //$NON-NLS-2$
		return record;
	}

	/**
	 * @param raw the raw payload stored for this request
	 */
	public DirectoryItem(JsonRecord raw) {
		super(raw);
	}

	/**
	 * Field names in this mapping differ from the keys they fill: for example, name goes to
	 * "title" and titleBar goes to "key". Every value is stored as a string, and numbers and
	 * booleans go through toString.
	 */
	public DirectoryItem(LaunchConfig sb) {
		super((JsonRecord) null);

		setString("title",                sb.name); 
		setString("key",                  sb.titleBar); 
		setString("isImageDownloaded",    "false"); 
		// For example, a requestCode of 3 is stored as "3", and getPosition reads it back with
		// getInt.
		setString("position",             Integer.toString(sb.requestCode)); 
		setString("isVisible",            Boolean.toString(sb.modal)); 
		setString("isMobReadyStateEnabled", Boolean.toString(sb.fullScreen)); 
		setString("category",             sb.footer); 
		setString("hasChanged",           "false"); 
		setString("imageUrl",             sb.subtitle); 
		setString("url",                  sb.group); 
		setString("private",              Boolean.toString(sb.enabled)); 
		setString("drawableId",           Integer.toString(sb.colorIndex) ); 
		setString("moduleKey",            sb.summary); 
		setString("moduleName",           sb.detail); 
		setString("useChromeTab",         Boolean.toString(sb.noAnimation)); 
		setString("isHomeScreen",         Boolean.toString(sb.visible)); 
		setString("useNativeBrowser",     Boolean.toString(sb.showBack)); 
		setString("tracker",              sb.iconUrl); 
		setString("optionBoolean",        Boolean.toString(sb.showMenu)); 
		setString("showBadge",            Boolean.toString(sb.dismissible)); 
		setString("webMethod",            sb.note); 
		// Only this constructor sets "notifCount". Records built by wrap lack it.
		setString("notifCount",           Integer.toString(sb.priority));
	}

	/**
	 * @param raw a payload, which may be null or of the wrong type
	 * @return the wrapped directory item, or null if the payload is not a JSO
	 */
	public static DirectoryItem wrap(Payload raw) {
		// The record is rebuilt by toStoredRecord before wrapping rather than used as given.
		return (raw instanceof JsonRecord) ? new DirectoryItem(toStoredRecord((JsonRecord) raw)) : null;
	}

	/**
	 * Looks up the directory module with the given key in the stored
	 * module list, and reports whether that module is currently visible.
	 *
	 * @param moduleKey the key of the directory module to look up
	 * @return true if the module is known and currently visible, false otherwise
	 */
	public static boolean isModuleVisible(String moduleKey) {
		DirectoryItem item = ModuleLists.findModule(moduleKey);
		// An unknown key gives false rather than an exception.
		return (null != item) && item.isVisible();
	}

	/** @return the web method this module calls */
	public String getWebMethod() {
		return getString("webMethod"); //$NON-NLS-1$
	}

	/** @param position the new display position */
	public void setPosition(int position) {
		// Written with setInt, while the constructor stores the position as a string; getPosition
		// reads both.
		setInt("position", position); //$NON-NLS-1$
	}

	/** @param visible the new visibility */
	public void setVisible(boolean visible) {
		// Stored as the string "true" or "false" so that isTrue reads it back the same way as
		// constructor-built records.
		setString("isVisible", String.valueOf(visible)); //$NON-NLS-1$
	}

	/** @param count the new notification count */
	public void setNotifCount(int count) {
		setInt("notifCount", count); //$NON-NLS-1$
	}

	/** @param downloaded whether the module image has been downloaded */
	public void setImageDownloaded(boolean downloaded) {
		setString("isImageDownloaded", String.valueOf(downloaded)); //$NON-NLS-1$
	}

	/** @return whether this module's notification badge is shown */
	public boolean isShowBadge() {
		return isTrue("showBadge"); //$NON-NLS-1$
	}

	/** @param changed whether the module has changed */
	public void setHasChanged(boolean changed) {
		setBoolean("hasChanged", changed); //$NON-NLS-1$
	}

	/** @return the optionBoolean field */
	public boolean isOptionBoolean() {
		return isTrue("optionBoolean"); //$NON-NLS-1$
	}

	/** @return the isHomeScreen flag */
	public boolean isHomeScreen() {
		return isTrue("isHomeScreen"); //$NON-NLS-1$
	}

	/** @return whether this module launches in the native browser */
	public boolean isUseNativeBrowser() {
		return isTrue("useNativeBrowser"); //$NON-NLS-1$
	}

	/** @return the tracker name */
	public String getTracker() {
		return getString("tracker"); //$NON-NLS-1$
	}

	/** @return the title */
	public String getTitle() {
		return getString("title"); //$NON-NLS-1$
	}

	/** @return the key */
	public String getKey() {
		return getString("key"); //$NON-NLS-1$
	}

	/** @return the category */
	public String getCategory() {
		return getString("category"); //$NON-NLS-1$
	}

	/** @return the display position */
	public int getPosition() {
		return getInt( "position"); //$NON-NLS-1$
	}

	/** @return the launch URL */
	public String getUrl() {
		return getString("url"); //$NON-NLS-1$
	}

	/** @return the private flag */
	public String getPrivate() {
		// Returned as the raw string rather than parsed to a boolean.
		return getString("private"); //$NON-NLS-1$
	}

	/** @return the notification count */
	public int getNotifCount() {
		return getInt("notifCount"); //$NON-NLS-1$
	}

	/** @return the drawable resource id */
	public int getDrawableId() {
		// Parsed from the string the constructor stored, e.g. "7" from colorIndex 7.
		return getInt("drawableId"); //$NON-NLS-1$
	}

	/** @return the module name */
	public String getModuleName() {
		return getString("moduleName"); //$NON-NLS-1$
	}

	/** @return the module key */
	public String getModuleKey() {
		return getString("moduleKey"); //$NON-NLS-1$
	}

	/** @return whether this module is visible */
	public boolean isVisible() {
		return isTrue("isVisible"); //$NON-NLS-1$
	}

	/** @return whether this module is enabled for mobile ready state */
	public boolean isMobReadyStateEnabled() {
		return isTrue("isMobReadyStateEnabled"); //$NON-NLS-1$
	}

	/** @return whether this module's image has been downloaded */
	public boolean isImageDownloaded() {
		return isTrue("isImageDownloaded"); //$NON-NLS-1$
	}

	/** @return whether this module uses Chrome Custom Tabs */
	public boolean isUseChromeTab() {
		return isTrue("useChromeTab"); //$NON-NLS-1$
	}

	/** @return whether this module has changed */
	public boolean isHasChanged() {
		return isTrue("hasChanged"); //$NON-NLS-1$
	}

	/** @return the module image URL */
	public String getImageUrl() {
		return getString("imageUrl"); //$NON-NLS-1$
	}
}
