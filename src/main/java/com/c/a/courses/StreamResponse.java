/*
 * Holds a status code, a message and an input stream; the constructor sets only the first two,
 * leaving stream null.
 */
package com.c.a.courses;

import java.io.InputStream;

public class StreamResponse {

	public int statusCode;
	public InputStream stream;
	public String message;
	
	public StreamResponse(int statusCode, String message){
		this.statusCode = statusCode;
		this.message = message;
	}
	
}
