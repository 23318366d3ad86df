/*
 * Keeps one process-wide log level, set through a static setter.
 */
package com.eldato.model;

public class ClientConfig
{
	private static int logLevel;
	
	public final static void setLogLevel(int pLevel)
	{
		logLevel = pLevel;
	}
}
