/*
 * Pushes connection and session settings into the static fields of com.campus.app.AppConfig
 * through one lazily created instance, so each setter changes process-wide state rather than
 * anything stored on this object; toString reads some of those fields back.
 */
package com.c.a.courses;

import com.campus.app.AppConfig;

public class AppSettings implements Payload	{
	public static int firstCode = 450;
	/**
	 * Computed once when the class initializes, giving 451; assigning firstCode later does not
	 * change it.
	 */
	public static int secondCode = firstCode+1;
	
	public static int eventsWindowDays, eventsWindowSize;
	
	private static AppSettings instance;
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static AppSettings getInstance()	{
		if(instance == null)	{
			instance = new AppSettings();
		}
		return instance;
	}
		
	public void setHost(String host)	{
		AppConfig.host = host;
	}
	
	public void setDebug(boolean debug)	{
		com.campus.app.AppConfig.debug = debug;
	}
	
	public void setToken(String tkn)	{
		com.campus.app.AppConfig.token = tkn;
	}
	
	public void setSession(String sess)	{
		com.campus.app.AppConfig.session = sess;
	}
	
	public void setKey(String key)	{
		com.campus.app.AppConfig.key = key;
	}
	
	public void setSecret(String secret)	{
		com.campus.app.AppConfig.secret = secret;
	}
	
	public void setFolder(String folder)	{
		com.campus.app.AppConfig.folder = folder;
	}
	
	public void setAppKey(String appKey)	{
		AppConfig.apiKey = appKey;
	}
	
	public void setJid(String jid)	{
		com.campus.app.AppConfig.jid = jid;
	}
	
	@Override
	public String toString()	{
		return com.campus.app.AppConfig.debug + ", " + 
				com.campus.app.AppConfig.host + ", " + 
				com.campus.app.AppConfig.baseUrl;
	}
}
