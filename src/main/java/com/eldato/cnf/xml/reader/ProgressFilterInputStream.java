/*
 * Wraps an input stream and reports a progress fraction to an optional listener on each bulk read.
 * When the stream closes, the number of bulk reads made on a source is stored in a static map
 * shared by all instances. That count becomes the step count of the next parse of the same source
 * name, which defaults to 50.
 */
package com.eldato.cnf.xml.reader;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ProgressFilterInputStream extends FilterInputStream{

	private static final HashMap<String, Integer> savedProgress = new HashMap<String, Integer>();

	private String sourceName;
	private XMLParseProgressListener listener;
	private int readCount;
	private float total = 50;
	private float step;
	private boolean ascending = true;

	public ProgressFilterInputStream(InputStream in, XMLParseProgressListener listener, String sourceName) {
		super(in);
		total = lookupSavedProgress(sourceName);
		this.listener = listener;
		this.sourceName = sourceName;
	}

	@Override
	public void close() throws IOException {
		// the read count of this source is the progress total of its next parse
		savedProgress.put(sourceName, readCount);
		if(listener != null)
			listener.onXMLParseClose();
		super.close();
	}
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		advanceProgress();
		return super.read(b, off, len);
	}

	private float lookupSavedProgress(String sourceName2) {
		return savedProgress.containsKey(sourceName2) ? savedProgress.get(sourceName2) : 50;
	}

	/**
	 * step climbs from 0 to total and then falls back again. With total 50, reads 1, 50 and 51
	 * report 0.02, 1.0 and 0.98.
	 */
	private void advanceProgress() {
		readCount++;
		if(ascending)
			step++;
		else
			step--;
		if(step == total || step == 0)
			ascending = !ascending;

		float progress = step/total;

		if(listener != null)
			listener.onXMLParseProgress(progress);
	}

}
