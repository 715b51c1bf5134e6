/*
 * Anything that can render itself as request body text.
 */
package com.campus.app.request;

public interface Payload {

	public String serialize();
	
}
