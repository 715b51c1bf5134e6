/*
 * Marker type accepted by the wrap methods; it requires only toString.
 */
package com.c.a.courses;

public interface Payload	{
	@Override
	public String toString();
}
