package com.renrilor.south.florida.mobile.campuslife.chat.support;

import com.renrilor.south.florida.mobile.campuslife.chat.list.ChatItem;

import java.util.Comparator;

/**
 * Ordering for ChatItem lists: ascending type, then label, then newest timestamp first, then name.
 */
public class ChannelComparators {

	/**
	 * Sort by type first. Then by label, then by most recently updated. Then sort by name.
	 */
	public static class ChannelComparator implements Comparator {

		public int compareChannels(ChatItem c1, ChatItem c2) {
			int result;

			//compare types
			String c1Type = c1.getType() != null ? c1.getType() : "0000";
			// A null type becomes "0000", which sorts before most type strings.
			String c2Type = c2.getType() != null ? c2.getType() : "0000";

			result = c1Type.compareToIgnoreCase(c2Type);

			if(result == 0) {
				//compare labels
				String c1Label = c1.getLabel() != null ? c1.getLabel().toLowerCase() : "ZZZZ"; 
				// A null label becomes "zzzz" after case folding, so unlabeled channels sort after
				// most labeled ones.
				String c2Label = c2.getLabel() != null ? c2.getLabel().toLowerCase() : "ZZZZ";

				result = c1Label.compareToIgnoreCase(c2Label);

				if(result == 0) {
					//compare most recent updated time
					final long v1 = c1.getTimestamp();
					final long v2 = c2.getTimestamp();
					// The comparison is written out rather than subtracted, which avoids
					// long-to-int overflow; a larger (newer) timestamp sorts first.
					result = ((v1 == v2) ? 0 : ((v1 > v2) ? -1 : 1));

					if(result==0) {
						//compare channel name
						String c1Name = c1.getName() != null ? c1.getName().toLowerCase() : "0000";
						String c2Name = c2.getName() != null ? c2.getName().toLowerCase() : "0000";

						result = c1Name.compareToIgnoreCase(c2Name);
					}
				}
			}

			return result;
		}

		@Override
		public int compare(Object o1, Object o2) {
			// Any argument that is not a ChatItem throws ClassCastException.
			return compareChannels((ChatItem)o1, (ChatItem)o2);
		}
	}
	
}
