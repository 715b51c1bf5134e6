package com.renrilor.south.florida.mobile.campuslife.directory.courses;

import android.text.TextUtils;
import android.util.Patterns;

import com.c.a.courses.JsonRecord;
import com.c.a.courses.Payload;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Decodes the raw payload of the notification-list request into individual
 * notification records, reading either the "items" array or the
 * "NotificationList" array, and accepting alternative field names.
 */
public class NotificationList extends JsonRecord {
	public static class Notification extends JsonRecord {
		/** Action codes matched by {@link #isListedAction()}. */
		private static List<String> actionCodes = Arrays.asList(new String[] { "an", "as", "g", "di", "dr", }); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		public Notification(Hashtable jso) {
			super(jso);
		}

		public String getMessageId() {
			return getString("messageId"); //$NON-NLS-1$
		}

		public void setSelected(boolean selected) {
			setBoolean("selected", selected); //$NON-NLS-1$
		}

		public String getThreadId() {
			return getString("threadId"); //$NON-NLS-1$
		}

		public void setVisibility(boolean visibility) {
			setBoolean("visibility", visibility); //$NON-NLS-1$
		}

		public String getAction() {
			// A missing action reads as "n".
			return (null == getString("action")) ? "n" : getString("action"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		public String getTitle() {
			// Falls back to "Description" when "title" is absent, and may still return null.
			return getString((null != getString("title")) ? "title" : "Description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/**
		 * @return the unique key for this notification, or an empty string if
		 * neither "unique" nor "NotificationKey" is present
		 */
		public String getUniqueKey() {
			if (null != getString("unique")) { //$NON-NLS-1$
				return getString("unique"); //$NON-NLS-1$
			} else if (null != getString("NotificationKey")) { //$NON-NLS-1$
				return getString("NotificationKey"); //$NON-NLS-1$
			} else {
				return ""; //$NON-NLS-1$
			}
		}

		public String getCourseId() {
			return getString("courseId"); //$NON-NLS-1$
		}

		/** @return the course's display name */
		public String getCourseName() {
			return getString("courseName"); //$NON-NLS-1$
		}

		@Deprecated
		public String getDescription() {
			return getString((null != getString("Description")) ? "Description" : "title"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/** @return the body text of this notification, from either of its two field names */
		public String getDescriptionDetails() {
			// The fallback key is lowercase "description", which differs from the "Description"
			// key used by getTitle.
			return getString((null != getString("DescriptionDetails")) ? "DescriptionDetails" : "description"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/** @return the optional hyperlink attached to this notification */
		public String getLink() {
			return getString((null != getString("link")) ? "link" : "Hyperlink"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

		/** @return the label to display for {@link #getLink()}'s hyperlink */
		public String getLinkLabel() {
			return getString("linkLabel"); //$NON-NLS-1$
		}

		/** @return when this notification's content starts, or failing that, when the record itself was last updated */
		public long getStartTime() {
			// A zero StartDate counts as missing, and the "updated" field is used instead. Both
			// missing gives 0.
			if (getDateMillis("StartDate") != 0) { //$NON-NLS-1$
				return getDateMillis("StartDate"); //$NON-NLS-1$
			} else {
				return getLong("updated"); //$NON-NLS-1$
			}
		}

		/** @return when this record was last updated, falling back to the start date */
		public long getUpdatedTime() {
			// The mirror of getStartTime: a zero "updated" counts as missing.
			if (getLong("updated") == 0) { //$NON-NLS-1$
				return getDateMillis("StartDate"); //$NON-NLS-1$
			} else {
				return getLong("updated"); //$NON-NLS-1$
			}
		}

		public boolean isSelected() {
			// Anything other than "true" in any case, including a missing value, reads as false.
			return Boolean.parseBoolean(getString("selected")); //$NON-NLS-1$
		}

		/** Flips this notification's selected flag */
		public void toggleSelected() {
			setSelected(!Boolean.parseBoolean(getString("selected"))); //$NON-NLS-1$
		}

		public long getDueDate() {
			return getLong("dueDate"); //$NON-NLS-1$
		}

		public boolean isVisible() {
			// A missing field means visible; only an explicit false hides the row.
			return ((null == parseData("visibility")) || isTrue("visibility")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		/** @return true if the notification carries a hyperlink that is a well-formed URL */
		public boolean hasWebUrl() {
			// Both a non-empty link and a full match of Android's WEB_URL pattern are required.
			return (!TextUtils.isEmpty(getLink()) && Patterns.WEB_URL.matcher(getLink()).matches());
		}

		/** @return true if the notification carries a label to display for its hyperlink */
		public boolean hasLinkLabel() {
			return !TextUtils.isEmpty(getLinkLabel());
		}

		/** @return true if this notification's action is one of the listed action codes */
		public boolean isListedAction() {
			boolean result = false;
			for (String action : actionCodes) {
				// Keeps looping after a match, but the result is the same; a null action never
				// matches.
				result |= action.equalsIgnoreCase(getAction());
			}
			return result;
		}

		/** @return true if this notification's action is "em" */
		public boolean isEmailAction() {
			return "em".equalsIgnoreCase(getAction()); //$NON-NLS-1$
		}
	}

	/**
	 * @param raw the raw payload for this request
	 */
	public NotificationList(JsonRecord raw) {
		super(raw);
	}

	/**
	 * @param raw a payload, which may be null or of the wrong type
	 * @return the wrapped notification list, or null if the payload is not a JSO
	 */
	public static NotificationList wrap(Payload raw) {
		return (raw instanceof JsonRecord) ? new NotificationList((JsonRecord) raw) : null;
	}

	/**
	 * @return the notifications parsed from the raw payload; never null, possibly empty
	 */
	public Notification[] getItems() {
		Notification[] result = new Notification[0];
		if (getData() != null) {
			// "items" takes priority. "NotificationList" is read only when "items" is absent, not
			// when it is empty.
			Object[] tmp = getArray("items"); //$NON-NLS-1$
			if (tmp != null) {
				result = new Notification[tmp.length];
				for (int i = 0; i < tmp.length; i++) {
					// Each element must be a Hashtable or the cast throws.
					result[i] = new Notification((Hashtable) tmp[i]);
				}
			} else {
				// Fallback list; every row gets the "n" action.
				tmp = getArray("NotificationList"); //$NON-NLS-1$
				if (tmp != null) {
					result = new Notification[tmp.length];
					for (int i = 0; i < tmp.length; i++) {
						result[i] = new Notification((Hashtable) tmp[i]);
						// Overwrites any action in the source, so these rows never match
						// isListedAction or isEmailAction.
						result[i].setString("action", "n"); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		}
		return result;
	}
}
