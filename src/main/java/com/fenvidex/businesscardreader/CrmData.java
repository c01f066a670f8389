/*
 * Holds one static flag that the app sets directly or reads through isDebugMode; RestClientTest
 * turns it on and resets it afterwards.
 */
package com.fenvidex.businesscardreader;

/**
 * App-wide CRM settings.
 */
public class CrmData 
{
	/**
	 * Set by the app; false by default.
	 */
	public static boolean debugMode = false;
	
	/**
	 * When true, RestClient logs the params of POST, PUT and POST_JSON.
	 */
	public static boolean isDebugMode() 
	{
		return debugMode;
	}
}
