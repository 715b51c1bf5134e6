/*
 * Reads a directory search response whose result list may sit under a camel-case or a capitalized
 * key, turning each element into a DirectoryEntry. Its name getters try the camel-case field first
 * and the capitalized one only when that is null, and getDisplayName builds a label from whichever
 * name fields are present.
 */
package com.c.a.courses;

import java.util.Hashtable;

import com.c.a.util.CommonUtils;

public class DirectoryResults extends JsonRecord	{	
	public DirectoryResults(JsonRecord record) {
		super(record);
	}

	public static DirectoryResults wrap(Payload data)	{
		if(data instanceof JsonRecord)	{
			return new DirectoryResults((JsonRecord)data);
		}else	{
			return null;
		}
	}
	
	public static class DirectoryEntry extends EntryTypes.EntryBase	{
		public DirectoryEntry(Hashtable entryData) {
			super(entryData);
		}
		
		public String getLastName()	{
			String lastname = getString("lastName");
			if(lastname == null)	{
				lastname = getString("LastName");
			}
			return lastname;
		}
		
		public String getFirstName()	{
			String firstname = getString("firstName");
			if(firstname == null)	{
				firstname = getString("FirstName");
			}
			return firstname;
		}
				
		public String getPreferredName()	{
			String preferred = getString("preferredName");
			if(preferred == null)	{
				preferred = getString("PreferredName");
			}
			return preferred;
		}
		
		public String getUserName()	{
			String username = getString("userName");
			if(username == null)	{
				username = getString("UserName");
			}
			return username;
		}

        /**
         * Falls through displayName, FullName and the preferred name, taking the first that
         * isBlank does not reject; failing all three it joins first and last name with a space, so
         * only a first name "A" gives "A " and neither name gives " ".
         */
        public String getDisplayName(){
            String displayName = getString("displayName");
            if(CommonUtils.isBlank(displayName)){
                displayName = getString("FullName");
                if (CommonUtils.isBlank(displayName)){
                    displayName = getPreferredName();
                    if(CommonUtils.isBlank(displayName)){
                        String firstName = getFirstName();
                        String lastName = getLastName();
                        displayName = (firstName==null?"":firstName) + " " + (lastName == null?"":lastName);
                    }
                }
            }

            return displayName;
        }
	}
	
	public DirectoryEntry[] getDirectoryEntries()	{
		DirectoryEntry[] result = new DirectoryEntry[0];
		if(getData() != null)	{
			Object[] prodArr = getArray("directoryResultsList");
			// Tried only when the camel-case list is absent; each element must be a Hashtable or
			// the cast throws.
			if(prodArr == null)	{
				prodArr = getArray("DirectoryResultsList");
			}
			if(prodArr != null)	{
				result = new DirectoryEntry[prodArr.length];
				for(int i = 0; i< prodArr.length; i++)	{
					result[i] = new DirectoryEntry((Hashtable)prodArr[i]);
				}
			}
		}		
		return result;	
	}
}
