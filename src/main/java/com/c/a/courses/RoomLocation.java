/*
 * Read-only view over a room record that returns the building id, building name, location name and
 * room id as strings.
 */
package com.c.a.courses;

import java.util.Hashtable;

public class RoomLocation extends JsonRecord {

	
	public RoomLocation(Hashtable data) {
		super(data);
	}
	
	public String getBuildingId() {
		return getString("BuildingId");
	}
	
	public String getBuildingName() {
		return getString("BuildingName");
	}
	
	public String getLocationName() {
		return getString("LocationName");
	}
	
	public String getRoomId() {
		return getString("RoomId");
	}
}
