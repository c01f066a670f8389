package com.fenvidex.businesscardreader;

/**
 * App-wide switches.
 */
public class GlobalVariables 
{
	/**
	 * When the app sets it, RestClient logs the query string of each GET.
	 */
	public static boolean testMode = false;
}
