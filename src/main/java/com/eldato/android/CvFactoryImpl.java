package com.eldato.android;

/**
 * Keeps every default of FlavorProvider; no hook is overridden.
 */
public class CvFactoryImpl extends FlavorProvider {

	public CvFactoryImpl() {
		super();
	}
}
