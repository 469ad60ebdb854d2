/*
 * Prints exception stack traces only while debugEnabled is true, which starts false.
 */
package com.galbevel.log;

/**
 * Logging wrapper
 * 
 */
public final class DebugLog {

	private static boolean debugEnabled = false;

	public static void logException(Exception exception) {
		
		if (debugEnabled) {
			exception.printStackTrace();
		}
	}
	
	
	
}
