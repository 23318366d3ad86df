package com.eldato.android;

/**
 * Keeps every default of CvFactoryBase; no hook is overridden.
 */
public class CvFactoryImpl extends CvFactoryBase {

	public CvFactoryImpl() {
		super();
	}
}
