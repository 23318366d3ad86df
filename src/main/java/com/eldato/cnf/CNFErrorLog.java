/*
 * Collects binding error messages for the whole process and shows them together in one dialog;
 * every access is synchronized on the shared instance.
 */
package com.eldato.cnf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class CNFErrorLog {
	
	private ArrayList<String> messages = new ArrayList<String>();
	
	public static final CNFErrorLog INSTANCE = new CNFErrorLog();
	
	public synchronized void add(String message) {
		messages.add(message);
	}

	public synchronized void clear() {
		messages = new ArrayList<String>();
	}
	
	/**
	 * Does nothing when no messages are held; after showing them it starts a fresh list so they
	 * are not shown again.
	 */
	public synchronized void report(Context context) {
		if (messages.size() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			
			builder.setMessage(joinMessages());
			
			builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			builder.create();
			builder.show();
			
			messages = new ArrayList<String>();
		}
	}
	
	private String joinMessages() {
		// Each message is followed by a newline, so the dialog shows one error per line.
		StringBuffer buffer = new StringBuffer();
		for (String message : messages) {
			buffer.append(message);
			buffer.append("\n");
		}
		return buffer.toString();
	}
}
