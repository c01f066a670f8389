/*
 * Forwards each call to the android.util.Log method of the same letter, passing tag and message
 * unchanged; the leveled overloads drop their int and so behave like the two-argument ones.
 */
package com.fenvidex.businesscardreader;

/**
 * Writes the app's log lines through android.util.Log. The int is the caller's detail level
 * (1 errors, 3 status, 5 to 9 chatty); no threshold is set, so every line is written.
 */
public class Log 
{
	public static void e(String tag, String msg) 
	{
		android.util.Log.e(tag, msg);
	}
	
	public static void e(String tag, String msg, int level) 
	{
		android.util.Log.e(tag, msg);
	}
	
	public static void d(String tag, String msg) 
	{
		android.util.Log.d(tag, msg);
	}
	
	public static void d(String tag, String msg, int level) 
	{
		android.util.Log.d(tag, msg);
	}
	
	/**
	 * Only a leveled form of i exists, so info lines always pass a level.
	 */
	public static void i(String tag, String msg, int level) 
	{
		android.util.Log.i(tag, msg);
	}
}
