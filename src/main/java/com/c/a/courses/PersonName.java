/*
 * Reads a person's name parts from a record and joins them for display; toString and equals both
 * go through getFormatted.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;
import java.util.Hashtable;

public class PersonName extends JsonRecord {
	
	public static String nameKey = "name";

	public PersonName(Hashtable data) {
		super(data);
	}
	
	public String getPrefix(){
		return getString("prefix");
	}
	
	public String getFirstName(){
		return getString(AppConfig.firstNameKey);
	}
	
	public String getLastName(){
		return getString(AppConfig.lastNameKey);
	}
	
	public String getFormatted(){
		// A stored "formatted" value wins. Otherwise the parts are joined with single spaces, so
		// prefix "Dr", first "Ann" and last "Lee" give "Dr Ann Lee", while a null prefix gives
		// "Ann Lee".
		String formatted = getString("formatted");
		if (formatted != null) return formatted;
		String prefix = getPrefix();
		String firstName = getFirstName();
		String lastName = getLastName();
		if (lastName == null)lastName = "";
		else if (firstName != null){
			lastName = " "+lastName;
		}
		if (firstName == null) firstName = "";
		else if (prefix != null){
			firstName = " "+firstName;
		}
		if (prefix == null) prefix = "";
		return prefix+firstName+lastName;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two names match when their formatted text is equal, ignoring case.
		if (obj!= null && obj instanceof PersonName){
			return obj.toString().equalsIgnoreCase(toString());
		}
		return false;
	}
	
	@Override
	public String toString() {
		return getFormatted();
	}
}
