/*
 * Holds a single error in static fields that set overwrites together, so a reader always sees the
 * five values of the latest call; RestClientTest clears it before a failing request.
 */
package com.fenvidex.businesscardreader;

/**
 * Keeps the last error reported by a task, where the app can read it.
 */
public class ErrorLog 
{
	/**
	 * REST_CLIENT is the only task kind, and the one RestClientTest expects after a failed
	 * request.
	 */
	public enum TypeTask { REST_CLIENT }
	
	public static int lastCode;
	public static String lastMessage;
	public static String lastDetails;
	public static boolean lastFlag;
	public static TypeTask lastTask;
	
	/**
	 * Records one error, replacing the one before.
	 */
	public static void set(int code, String message, String details, boolean flag, TypeTask task) 
	{
		lastCode = code;
		lastMessage = message;
		lastDetails = details;
		lastFlag = flag;
		lastTask = task;
	}
}
