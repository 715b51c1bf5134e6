package com.c.a.courses;

import com.campus.sdk.AppConfig;

/**
 * Lazy singleton with no locking; its setters write straight into the global AppConfig statics, so
 * every instance shares one state.
 */
public class AppSettings implements Payload	{
	public static int firstCode = 450;
	/**
	 * Computed once when the class loads; changing firstCode later does not move secondCode.
	 */
	public static int secondCode = firstCode+1;
	
	private static AppSettings instance;
	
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
		com.campus.sdk.AppConfig.debug = debug;
	}
	
	public void setToken(String tkn)	{
		com.campus.sdk.AppConfig.token = tkn;
	}
	
	public void setSession(String sess)	{
		com.campus.sdk.AppConfig.session = sess;
	}
	
	public void setKey(String key)	{
		com.campus.sdk.AppConfig.key = key;
	}
	
	public void setSecret(String secret)	{
		com.campus.sdk.AppConfig.secret = secret;
	}
	
	public void setFolder(String folder)	{
		com.campus.sdk.AppConfig.folder = folder;
	}
	
	public void setJid(String jid)	{
		com.campus.sdk.AppConfig.jid = jid;
	}
	
	@Override
	public String toString()	{
		return com.campus.sdk.AppConfig.debug + ", " + 
				com.campus.sdk.AppConfig.host + ", " + 
				com.campus.sdk.AppConfig.baseUrl;
	}
}
