/*
 * Minimal console logger that writes prefixed lines to standard output.
 */
package com.eldato.cnf.spec;

public class Logger {
	
	/**
	 * Shared mutable switch that silences only debug output; it starts on.
	 */
	public static boolean debugOn = true;

    public final static void debug(String lineItem) {
    	if(debugOn) {
    		System.out.println("DEBUG: "+lineItem);
    	}
    }
    
    public final static void error(String lineItem) {
    	System.out.println("ERROR: "+lineItem);
    }
    
    public final static void info(String lineItem) {
    	System.out.println("INFO: "+lineItem);
    	
    }
    
    public final static void warning(String lineItem) {
    	System.out.println("WARNING: "+lineItem);
    	
    }
    
    public final static void todo(String lineItem) {
    	System.out.println("TODO: "+lineItem);
    	
    }
   
}
